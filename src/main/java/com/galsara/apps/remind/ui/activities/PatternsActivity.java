/*
 * Lists patterns: a PatternsListFragment in data_holder, a floating button that opens the pattern
 * editor, and a caption taken from a string resource.
 */
package com.galsara.apps.remind.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.galsara.apps.remind.R;
import com.galsara.apps.remind.ui.activities.base.BaseListActivity;
import com.galsara.apps.remind.ui.fragments.EditorFragment;
import com.galsara.apps.remind.ui.fragments.PatternsListFragment;

public class PatternsActivity extends BaseListActivity {
    @Override
    public int getPrimaryColor() {
        return getResources().getColor(R.color.patterns_main);
    }

    /**
     * Does nothing, so callers of reloadList get no effect on this screen.
     */
    @Override
    public void reloadList() {
    }

    @Override
    protected boolean needsBackToClose() {
        // Returns true, unlike MindsActivity, for the base class's back-to-close flag.
        return true;
    }

    @Override
    protected String getCaption() {
        return getString(R.string.caption_patterns_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_patterns);
        setTitle(R.string.caption_patterns_list);

        findViewById(R.id.floating_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes -1 and null extras, so there is no quick or advanced choice as on the
                // minds screen.
                openEditor(EditorFragment.EDITOR_TYPE_PATTERN, -1, null);
            }
        });

        // Only on a fresh start; after recreation the fragment manager's restored list fragment is
        // kept.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.data_holder, new PatternsListFragment());
            ft.commitAllowingStateLoss();
        }
    }
}
