/*
 * Base class for the reminder editors. A static factory builds the concrete editor together with
 * its argument bundle. When the fragment is destroyed, it saves through the subclass's saveData
 * unless saving was cancelled first.
 */
package com.galsara.apps.remind.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class EditorFragment extends Fragment {
    public final static int EDITOR_TYPE_MIND = 1;
    public final static int EDITOR_TYPE_PATTERN = 2;

    protected static final String ARG_OBJECT_ID = "arg_object_id";
    protected static final String ARG_TRANSITION_VIEWS = "transition_views";

    private boolean mNeedSaveOnFinish = true;

    /**
     * Any type other than EDITOR_TYPE_PATTERN yields a mind editor. Extras are merged after the
     * object id, so an extras entry keyed ARG_OBJECT_ID replaces it, and the transition view names
     * are written last.
     */
    public static EditorFragment newInstance(int editorType, long objectId, Bundle extras, String[] transitionViews) {
        Bundle args = new Bundle();
        args.putLong(ARG_OBJECT_ID, objectId);
        EditorFragment res;
        if(editorType == EDITOR_TYPE_PATTERN) res = new PatternEditorFragment();
        else res = new MindEditorFragment();
        if(extras != null) args.putAll(extras);
        args.putStringArray(ARG_TRANSITION_VIEWS, transitionViews);
        res.setArguments(args);
        return res;
    }

    public abstract String getCaption(Context ctx);

    public abstract void saveData(Context ctx);

    public void cancelSaveOnFinish() {
        mNeedSaveOnFinish = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nothing is saved once cancelSaveOnFinish has run, or when no activity is attached to
        // supply the context.
        if(mNeedSaveOnFinish && getActivity() != null) saveData(getActivity());
    }
}
