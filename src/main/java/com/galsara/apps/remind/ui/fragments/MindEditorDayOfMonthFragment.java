/*
 * Shows checkboxes for days 1 to 28 plus a last-day option and keeps them in sync with the mind's
 * day-of-month bit mask. onActivityCreated reads the mask from mMind to set each box's initial
 * state. A single shared listener then flips the matching bit and writes the mask back on every
 * toggle. Each checkbox's tag carries its bit index, which is what links the view to the mask.
 */
package com.galsara.apps.remind.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

import com.galsara.apps.remind.R;

public class MindEditorDayOfMonthFragment extends MindEditorScheduleFragment {
    /**
     * Day d maps to bit d-1; for example, day 5 checks bit 4, value 16. The checked state is set
     * before the listener is attached, so restoring it does not write back to the mind.
     */
    private void setCheckBox(CheckBox cb, int day, OnCheckedChangeListener changeListener) {
        cb.setText(String.valueOf(day));
        cb.setChecked((mMind.getRepeatDaysOfMonth() & (1 << (day - 1))) != 0);
        cb.setTag(day - 1);
        cb.setOnCheckedChangeListener(changeListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_mind_editor_day_of_month, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = getView();
        if(v != null) {
            OnCheckedChangeListener changeListener = new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int currentFlags = mMind.getRepeatDaysOfMonth();
                    // The tag is the bit index stored when the box was built: 0 to 27 for days, or
                    // 31 for the last day. Checking day 5 ORs in 16, and unchecking clears it.
                    int changingFlag = (Integer)buttonView.getTag();
                    if(isChecked) currentFlags |= (1 << changingFlag);
                    else currentFlags &= ~(1 << changingFlag);
                    mMind.setRepeatDaysOfMonth(currentFlags);
                }
            };

            ViewGroup scheduleHolder = (ViewGroup)v.findViewById(R.id.llScheduleHolder);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // i takes 0, 3, ... 27, which gives ten rows: nine full rows ending at day 27, then a
            // final row with day 28 and the widened last-day box in place of the other two.
            for(int i = 0; i < 28; i += 3) {
                View row = inflater.inflate(R.layout.mind_schedule_row, scheduleHolder, false);
                setCheckBox((CheckBox)row.findViewById(R.id.cbItem1), i + 1, changeListener);
                if(i < 27) {
                    setCheckBox((CheckBox)row.findViewById(R.id.cbItem2), i + 2, changeListener);
                    setCheckBox((CheckBox)row.findViewById(R.id.cbItem3), i + 3, changeListener);
                } else {
                    // bit 31 stands for the last day of the month
                    ((LinearLayout.LayoutParams)row.findViewById(R.id.cbItem2).getLayoutParams()).weight = 2;
                    CheckBox cb = (CheckBox)row.findViewById(R.id.cbItem2);
                    cb.setText(getString(R.string.last_day));
                    cb.setTag(31);
                    cb.setOnCheckedChangeListener(changeListener);
                    cb.setChecked((mMind.getRepeatDaysOfMonth() & (1 << 31)) != 0);
                    row.findViewById(R.id.cbItem3).setVisibility(View.GONE);
                }
                scheduleHolder.addView(row);
            }
        }
    }
}
