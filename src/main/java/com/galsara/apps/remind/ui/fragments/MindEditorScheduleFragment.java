/*
 * Shared base for the schedule editor fragments; it holds the Mind they edit, which setMind must
 * supply before their views are bound.
 */
package com.galsara.apps.remind.ui.fragments;

import android.support.v4.app.Fragment;

import com.galsara.apps.remind.mindobjects.Mind;

public abstract class MindEditorScheduleFragment extends Fragment {

    protected Mind mMind;

    public void setMind(Mind mind) {
        mMind = mind;
    }

}
