/*
 * Shows the app's preference screen from an XML resource and keeps the summary line of the
 * volume-respect list preference showing the label of its current value. Once the activity exists,
 * the summary is filled from the stored value. A change listener then refreshes the summary from
 * each new selection before the change is allowed to be saved.
 */
package com.galsara.apps.remind.ui.fragments;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import com.galsara.apps.remind.R;

public class PreferencesFragment extends PreferenceFragmentCompat {

    public static final String RESPECT_VOLUME_PREF = "s_respect_volume";
    public static final String RESPECT_VOLUME_NONE = "none";
    public static final String RESPECT_VOLUME_ALARM = "alarm";
    public static final String RESPECT_VOLUME_NOTIFICATION = "notif";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences are loaded here so that onActivityCreated can later look up the volume
        // preference by its key.
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // nothing to do here by itself - needed to override abstract method
    }

    /**
     * Values and labels are parallel resource arrays, so the matched value's index picks the
     * label. A null newValue means "read what is stored", falling back to "none". If nothing
     * matches, the index stays 0 and the first label is shown.
     */
    private void updateListPreferenceSummary (Preference pref, Object newValue) {
        String[] vals = getResources().getStringArray(R.array.s_respect_volume_values);
        String[] labels = getResources().getStringArray(R.array.s_respect_volume_labels);

        String current;
        if (newValue == null) {
            current = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(RESPECT_VOLUME_PREF, RESPECT_VOLUME_NONE);
        } else {
            current = newValue.toString();
        }
        int index = 0;
        for (int i = 0; i < vals.length; i++) {
            if (vals[i].equals(current)) {
                index = i;
            }
        }
        pref.setSummary(labels[index]);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        updateListPreferenceSummary(findPreference(RESPECT_VOLUME_PREF), null);
        findPreference(RESPECT_VOLUME_PREF).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // getResources and getActivity need an attached fragment, so the summary is left
                // alone once the fragment has been detached.
                if (getActivity() != null)
                    updateListPreferenceSummary(preference, newValue);
                // Returning true lets the new value be written to the shared preferences.
                return true;    // change the pref
            }
        });
    }
}
