/*
 * Builds an alert dialog with the app icon, a title, a message and buttons from values stored in
 * the fragment's argument bundle, so instances are meant to come from newInstance. Button clicks
 * are forwarded to listeners held in plain fields, which are set after construction and are not
 * part of the arguments bundle. Each button calls its listener only when one is set, so an unset
 * listener leaves the button doing nothing more than closing the dialog. The negative button is
 * optional and is controlled by the sign of its resource id.
 */
package com.galsara.apps.remind.ui.fragments.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galsara.apps.remind.R;

public class AlertDialogFragment extends DialogFragment {

    private static final String ARG_DIALOG_TITLE_RES = "title";
    private static final String ARG_DIALOG_TEXT = "text";
    private static final String ARG_DIALOG_POSITIVE_BUTTON_RES = "positive";
    private static final String ARG_DIALOG_NEGATIVE_BUTTON_RES = "negative";

    private DialogInterface.OnClickListener mPositiveClickListener;
    private DialogInterface.OnClickListener mNegativeClickListener;

    /**
     * The title and both button labels are string resource ids, while the message is literal text.
     * Pass a negative negativeButtonRes, such as -1, to build the dialog with only a positive
     * button.
     */
    public static AlertDialogFragment newInstance(int titleRes, String text, int positiveButtonRes, int negativeButtonRes) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DIALOG_TITLE_RES, titleRes);
        args.putString(ARG_DIALOG_TEXT, text);
        args.putInt(ARG_DIALOG_POSITIVE_BUTTON_RES, positiveButtonRes);
        args.putInt(ARG_DIALOG_NEGATIVE_BUTTON_RES, negativeButtonRes);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The listener is kept only in this field, not in the arguments, so it must be set on the
     * instance that is actually shown.
     */
    public void setPositiveClickListener(DialogInterface.OnClickListener listener) {
        mPositiveClickListener = listener;
    }

    public void setNegativeClickListener(DialogInterface.OnClickListener listener) {
        mNegativeClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // getArguments is dereferenced directly, so creating the fragment without newInstance
        // leaves no bundle to read from.
        int titleRes = getArguments().getInt(ARG_DIALOG_TITLE_RES);
        String text = getArguments().getString(ARG_DIALOG_TEXT);
        int positiveRes = getArguments().getInt(ARG_DIALOG_POSITIVE_BUTTON_RES);
        int negativeRes = getArguments().getInt(ARG_DIALOG_NEGATIVE_BUTTON_RES);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_launcher)
                .setTitle(titleRes)
                .setMessage(text)
                .setPositiveButton(positiveRes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // A null listener is skipped, so the click only closes the dialog.
                                if (mPositiveClickListener != null)
                                    mPositiveClickListener.onClick(dialog, whichButton);
                            }
                        }
                );
        // Any negative id leaves the negative button out.
        if (negativeRes >= 0) {
            builder.setNegativeButton(negativeRes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (mNegativeClickListener != null)
                                mNegativeClickListener.onClick(dialog, whichButton);
                        }
                    }
            );
        }
        return builder.create();
    }
}
