/*
 * Settings screen: titles the toolbar, enables the base class's back button, and shows a
 * PreferencesFragment in prefs_wrapper.
 */
package com.galsara.apps.remind.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.galsara.apps.remind.R;
import com.galsara.apps.remind.ui.activities.base.BaseFragmentActivity;
import com.galsara.apps.remind.ui.fragments.PreferencesFragment;

public class SettingsActivity extends BaseFragmentActivity {
    @Override
    public int getPrimaryColor() {
        return getResources().getColor(R.color.prefs_main);
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_settings);
        Toolbar tb = (Toolbar) findViewById(R.id.tbMain);
        // The null check lets a layout without tbMain still load.
        if (tb != null) {
            tb.setTitle(R.string.action_bar_prefs);
        }
        setupBackButton();
        Fragment prefs = new PreferencesFragment();
        // Replaced on every onCreate, so a restored copy is swapped for a fresh one; a plain
        // commit is used here.
        getSupportFragmentManager().beginTransaction().replace(R.id.prefs_wrapper, prefs).commit();
    }
}
