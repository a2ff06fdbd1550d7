/*
 * Shows one mind's details in a dialog-styled activity by reading the mind id extra and placing a
 * MindInfoFragment for that id into the layout's wrapper.
 */
package com.galsara.apps.remind.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.galsara.apps.remind.R;
import com.galsara.apps.remind.ui.activities.base.BaseDialogActivity;
import com.galsara.apps.remind.ui.fragments.MindInfoFragment;

public class MindInfoActivity extends BaseDialogActivity {
    public final static String INTENT_EXTRA_MIND_ID = "mind_id";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_mind_info);
        final Bundle extras = getIntent().getExtras();
        // Without the id extra nothing is added and the wrapper stays empty; with it, the fragment
        // is replaced on every onCreate, so a restored copy gives way to a fresh one.
        if (extras != null && extras.containsKey(INTENT_EXTRA_MIND_ID)) {
            MindInfoFragment mif = MindInfoFragment.newInstance(extras.getLong(INTENT_EXTRA_MIND_ID));
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.flInfoFragmentWrapper, mif);
            ft.commitAllowingStateLoss();
        }
    }
}
