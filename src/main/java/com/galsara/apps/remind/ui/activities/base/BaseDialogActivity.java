/*
 * Once the activity is attached to its window, copies the activity title into the window's
 * built-in title text view.
 */
package com.galsara.apps.remind.ui.activities.base;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

public class BaseDialogActivity extends FragmentActivity {

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        TextView tvTitle = (TextView) findViewById(android.R.id.title);
        tvTitle.setText(getTitle().toString());
    }
}
