/*
 * Shows seven weekday checkboxes, one per entry of the days string array, and keeps them in sync
 * with the mind's weekday bit mask, where bit n matches days[n]. onActivityCreated picks a
 * starting index from the calendar's first day of the week and lays the boxes out in two-column
 * rows. A shared listener flips the tagged bit in the mask whenever a box changes.
 */
package com.galsara.apps.remind.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.galsara.apps.remind.R;

import java.util.Calendar;

public class MindEditorDayOfWeekFragment extends MindEditorScheduleFragment {
    /**
     * The box is checked from the mask before the listener is attached, so setting its initial
     * state does not write back to the mind.
     */
    private void setCheckBox(CheckBox cb, int idx, String[] days, OnCheckedChangeListener changeListener) {
        cb.setText(days[idx]);
        cb.setChecked((mMind.getRepeatDays() & (1 << idx)) != 0);
        cb.setTag(idx);
        cb.setOnCheckedChangeListener(changeListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_mind_editor_day_of_week, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = getView();
        if(v != null) {
            ViewGroup scheduleHolder = (ViewGroup)v.findViewById(R.id.llScheduleHolder);
            String[] days = getResources().getStringArray(R.array.days);

            // start the list with the locale's first day of the week
            int daysOffset;
            // Only a Sunday start gives offset 0. Any other first day gives 1, so the list starts
            // at days[1] and days[0] comes last.
            if(Calendar.getInstance().getFirstDayOfWeek() == Calendar.SUNDAY) daysOffset = 0;
            else daysOffset = 1;

            OnCheckedChangeListener changeListener = new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int currentFlags = mMind.getRepeatDays();
                    int changingFlag = (Integer)buttonView.getTag();
                    if(isChecked) currentFlags |= (1 << changingFlag);
                    else currentFlags &= ~(1 << changingFlag);
                    mMind.setRepeatDays(currentFlags);
                }
            };

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // i runs 0, 2, 4, 6, giving four rows: a single first day, then pairs. With offset 1
            // the indexes are 1 | 2,3 | 4,5 | 6,0; with offset 0 they are 0 | 1,2 | 3,4 | 5,6.
            for(int i = 0; i < 7; i += 2) {
                View row = inflater.inflate(R.layout.mind_schedule_row, scheduleHolder, false);
                if(i != 0) {
                    setCheckBox((CheckBox)row.findViewById(R.id.cbItem1), i - 1 + daysOffset, days, changeListener);
                    int idx = i + daysOffset;
                    // Only the second box can reach 7 (i of 6 plus offset 1), so it wraps to index
                    // 0.
                    if(idx >= 7) idx = 0;
                    setCheckBox((CheckBox)row.findViewById(R.id.cbItem2), idx, days, changeListener);
                } else {
                    setCheckBox((CheckBox)row.findViewById(R.id.cbItem1), daysOffset, days, changeListener);
                    row.findViewById(R.id.cbItem2).setVisibility(View.GONE);
                }
                row.findViewById(R.id.cbItem3).setVisibility(View.GONE);
                scheduleHolder.addView(row);
            }
        }
    }
}
