/*
 * Binds the repeat section of the mind editor to the Mind held by the base class, writing each
 * user change straight back into mMind. onActivityCreated wires the sleep-window time controls,
 * the sleep checkbox, the repeat-unit spinner, the interval picker and the on/off checkbox.
 * setEnabledSleep both stores the sleep flag and toggles the sleep views, so the checkbox and
 * spinner handlers share it. setOn shows or hides the repeat container, animating only when the
 * user toggles it. setMind must be called before onActivityCreated runs, or nothing is wired.
 */
package com.galsara.apps.remind.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.galsara.apps.remind.ExpandCollapseAnim;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.utils.DateUiUtils;

import java.util.Calendar;
import java.util.Date;

import net.simonvt.numberpicker.NumberPicker;

public class MindEditorRepeatFragment extends MindEditorScheduleFragment
{
	/**
	 * Enables or disables each view whose id is passed; every id must exist under root, because
	 * the findViewById result is used directly.
	 */
	private void setMassEnabled(View root, boolean bEnabled, int... iArrIds)
	{
		for (int iCurId : iArrIds)
			root.findViewById(iCurId).setEnabled(bEnabled);
	}

	private void setEnabledSleep(View root, boolean bEnabled)
	{
		// The flag is stored on the mind before the views change, so turning the controls off also
		// turns sleep time off in the mind's data, not just on screen.
		mMind.setIsSleepTime(bEnabled);
		setMassEnabled(root, bEnabled,
				R.id.npSleepMinsSince,
				R.id.npSleepHrsSince,
				R.id.tvSleepAmPmSince,
				R.id.tvSeparatorSince,
				R.id.npSleepMinsTill,
				R.id.npSleepHrsTill,
				R.id.tvSleepAmPmTill,
				R.id.tvSeparatorTill,
				R.id.tvSeparatorSleep,
				R.id.tvSectionSleepDescription,
				R.id.timePickerSince,
				R.id.timePickerTill);
	}

	/**
	 * Does nothing until the fragment has a view. Without animation the height is set directly to
	 * wrap-content or 0. With animation, start and target heights are worked out and
	 * ExpandCollapseAnim runs between them over 200 ms.
	 */
	private void setOn(boolean bIsOn, boolean bAnimated)
	{
		if (getView() != null)
		{
			final View container = getView().findViewById(R.id.repeat_container);
			if (!bAnimated)
				container.getLayoutParams().height = bIsOn ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
			else
			{
				int iTarget;
				int iStart;
				if (bIsOn)
				{
					iStart = 0;
					container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					// To expand, the content's natural height is measured with the current width
					// fixed and the height unbounded; content needing 300 px gives iTarget 300.
					container.measure(View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					iTarget = container.getMeasuredHeight();
				}
				else
				{
					iTarget = 0;
					// Collapsing starts from the current on-screen height and ends at 0.
					iStart = container.getHeight();
				}
				// The height is pinned to the start value so the first frame begins there instead
				// of at wrap-content.
				container.getLayoutParams().height = iStart;
				final ExpandCollapseAnim a = new ExpandCollapseAnim(container, iStart, iTarget);
				a.setDuration(200L);
				container.startAnimation(a);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fr_mind_editor_repeat, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		final View v = getView();
		// Without a view or a mind nothing is bound, so setMind must have been called by this
		// point.
		if (v == null || mMind == null)
			return;
		DateUiUtils.setTimeControl(v, R.id.npSleepHrsSince, R.id.npSleepMinsSince, R.id.tvSleepAmPmSince, R.id.timePickerSince, mMind.getSleepTimeFromDate(), new DateUiUtils.OnDateChangeListener()
		{
			@Override
			public void onDateChange(Date newDate)
			{
				// Only the hour and minute of the picked time are stored; the date part is
				// dropped.
				final Calendar res = Calendar.getInstance();
				res.setTime(newDate);
				mMind.setSleepTimeFrom(res.get(Calendar.HOUR_OF_DAY), res.get(Calendar.MINUTE));
			}
		});
		DateUiUtils.setTimeControl(v, R.id.npSleepHrsTill, R.id.npSleepMinsTill, R.id.tvSleepAmPmTill, R.id.timePickerTill, mMind.getSleepTimeToDate(), new DateUiUtils.OnDateChangeListener()
		{
			@Override
			public void onDateChange(Date newDate)
			{
				final Calendar res = Calendar.getInstance();
				res.setTime(newDate);
				mMind.setSleepTimeTo(res.get(Calendar.HOUR_OF_DAY), res.get(Calendar.MINUTE));
			}
		});

		// SECTION : SLEEP
		v.findViewById(R.id.cbSectionSleep).setVisibility(mMind.isQuick() ? View.GONE : View.VISIBLE);
		// Quick minds hide the whole sleep section: the checkbox, the description and the control
		// group.
		v.findViewById(R.id.tvSectionSleepDescription).setVisibility(mMind.isQuick() ? View.GONE : View.VISIBLE);
		v.findViewById(R.id.sleep_controls_group).setVisibility(mMind.isQuick() ? View.GONE : View.VISIBLE);
		((CheckBox) v.findViewById(R.id.cbSectionSleep)).setChecked(mMind.getIsSleepTime());

		// The mind's stored state is applied before the listener is attached, so this first call
		// does not go through the listener.
		setEnabledSleep(v, mMind.getIsSleepTime());

		((CheckBox) v.findViewById(R.id.cbSectionSleep)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setEnabledSleep(getView(), isChecked);
			}
		});

		// SECTION : REPEAT INTERVAL DESCRIPTION
		// SPINNER : REPEAT UNITS
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, android.R.id.text1, getResources().getStringArray(R.array.repeat_units));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner sRepeatUnits = (Spinner) v.findViewById(R.id.sRepeatUnits);
		sRepeatUnits.setAdapter(adapter);
		// The spinner position is used directly as the repeat-unit ordinal, both here and in
		// onItemSelected, so the order of R.array.repeat_units must match the ordinals Mind uses.
		sRepeatUnits.setSelection(mMind.getRepeatUnitsOrd());
		sRepeatUnits.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				mMind.setRepeatUnitsOrd(position);
				// These units turn sleep time off and lock its checkbox. Choosing another unit
				// unlocks the checkbox and turns sleep back on when it is still checked.
				if (mMind.getRepeatUnits() == Mind.REPEAT_UNITS_DAY || mMind.getRepeatUnits() == Mind.REPEAT_UNITS_MONTH || mMind.getRepeatUnits() == Mind.REPEAT_UNITS_YEAR)
				{
					// Sleep time is not available for these repeat units
					setEnabledSleep(getView(), false);
					// setEnabledSleep has already cleared the flag, and the checkbox is now locked
					// without being unchecked. Its kept checked state is what lets a later unit
					// choice restore sleep.
					getView().findViewById(R.id.cbSectionSleep).setEnabled(false);
				}
				else
				{
					getView().findViewById(R.id.cbSectionSleep).setEnabled(true);
					setEnabledSleep(getView(), ((CheckBox) getView().findViewById(R.id.cbSectionSleep)).isChecked());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// NUM PICKER : REPEAT INTERVAL NUM
		final NumberPicker npRepeat = (NumberPicker) v.findViewById(R.id.npRepeat);
		// The interval can range from 1 to 600 of the chosen unit.
		npRepeat.setMaxValue(600);
		npRepeat.setMinValue(1);
		npRepeat.setFocusable(true);
		npRepeat.setFocusableInTouchMode(true);
		npRepeat.setValue(mMind.getRepeatInterval());
		npRepeat.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				mMind.setRepeatInterval(newVal);
			}
		});

		// Check box to enable/disable interval repeat (repeat type bit 4)
		final CheckBox cbOnOff = (CheckBox) v.findViewById(R.id.cbOnOff);
		// Only the REPEAT_EVERY bit of the repeat type drives this checkbox; the other bits are
		// left untouched.
		cbOnOff.setChecked((mMind.getRepeatType() & Mind.REPEAT_EVERY) != 0);
		// The initial state is applied without animation; the animated path measures against the
		// container's current width.
		setOn(cbOnOff.isChecked(), false);
		cbOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checking ORs the bit in. Unchecking subtracts it only when it is set, so the
				// subtraction never borrows from the other bits.
				if (isChecked)
					mMind.setRepeatType(mMind.getRepeatType() | Mind.REPEAT_EVERY);
				else if ((mMind.getRepeatType() & Mind.REPEAT_EVERY) != 0)
					mMind.setRepeatType(mMind.getRepeatType() - Mind.REPEAT_EVERY);
				setOn(isChecked, true);
			}
		});
	}
}
