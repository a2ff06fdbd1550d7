/*
 * Preference screen that wraps the window's existing content in the toolbar_content layout, so a
 * tbMain toolbar colored prefs_main sits above the preferences. Subclasses can add a back button
 * that acts like the system back key.
 */
package com.galsara.apps.remind.ui.activities.base;

import android.annotation.TargetApi;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsara.apps.remind.R;

public class BasePreferenceActivity extends PreferenceActivity {

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Returns early when tbMain already exists, so wrapping happens once. The decor's first
        // child is detached, placed inside flContent of the inflated layout, and the wrapper is
        // put back at index 0. Any exception is swallowed and the title is still cleared.
        try {
            if (findViewById(R.id.tbMain) != null) {
                return;
            }
            final ViewGroup decor = (ViewGroup)getWindow().getDecorView();
            ViewGroup parent = (ViewGroup) decor.getChildAt(0);
            decor.removeView(parent);
            View v = LayoutInflater.from(this).inflate(R.layout.toolbar_content, parent, false);

            final ViewGroup contentHolder = (ViewGroup) v.findViewById(R.id.flContent);
            contentHolder.addView(parent);
            decor.addView(v, 0);
            Toolbar tb = (Toolbar) v.findViewById(R.id.tbMain);
            tb.setBackgroundColor(getResources().getColor(R.color.prefs_main));
            tb.setTitleTextColor(getResources().getColor(R.color.main_font));
            decor.setBackgroundColor(getResources().getColor(R.color.prefs_main));
        } catch (Exception e) {
        }
        setTitle("");
    }

    protected void setupBackButton() {
        final Toolbar tb = (Toolbar) findViewById(R.id.tbMain);
        if (tb != null) {
            tb.setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
            tb.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BasePreferenceActivity.this.onBackPressed();
                }
            });
        }
    }
}
