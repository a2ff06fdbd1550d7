/*
 * Wires sets of number pickers in a layout for editing a time or a date, and reports each edit as
 * a whole Date through OnDateChangeListener. setTimeControl sets up hour and minute pickers and a
 * text view that acts as an AM/PM toggle, whose Boolean tag holds the current half of the day.
 * setDateControl places the day, month and year pickers in the order of the locale's date pattern.
 * Each edit rebuilds a Date from the picker values on top of the initial date, so the fields that
 * are not edited come from that date. A separate view opens the platform picker dialog, and its
 * result is written back into the pickers before the listener fires.
 */
package com.galsara.apps.remind.utils;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galsara.apps.remind.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.simonvt.numberpicker.NumberPicker;

public class DateUiUtils {

    /**
     * Receives the full rebuilt Date after every change made through the pickers or the dialogs.
     */
    public interface OnDateChangeListener {
        void onDateChange(Date newDate);
    }

    /**
     * Chooses which of the three view ids should hold the field by ranking where d, m and y first
     * appear in the lowercased localized date pattern. For example, "MM/dd/yyyy" gives m at 0, d
     * at 3 and y at 6, so month goes to the first input, day to the second and year to the third.
     * An unknown field returns firstInput.
     */
    private static int getDateControlResForField(Context ctx, int field, int firstInput, int secondInput, int thirdInput) {
        int idxD = 1;
        int idxM = 2;
        int idxY = 3;
        try {
            // The cast throws if the platform format is not a SimpleDateFormat, and the catch
            // below then keeps the default day, month, year order.
            String format = ((SimpleDateFormat) DateFormat.getDateFormat(ctx)).toLocalizedPattern();
            format = format.toLowerCase();
            idxD = format.indexOf("d");
            idxM = format.indexOf("m");
            idxY = format.indexOf("y");
        } catch (Exception ex) {
            // if anything, leave default positions arrangement
        }
        // A pattern that lacks any of the three letters falls back to day, month, year order, so
        // each field still maps to a distinct input.
        if (idxD < 0 || idxM < 0 || idxY < 0) {
            idxD = 1;
            idxM = 2;
            idxY = 3;
        }
        // determine the position of the passed field
        if (field == Calendar.YEAR) {
            if (idxY < idxM) {
                if (idxY < idxD) {
                    return firstInput;
                } else {
                    return secondInput;
                }
            } else {
                if (idxY < idxD) {
                    return secondInput;
                } else {
                    return thirdInput;
                }
            }
        } else if (field == Calendar.MONTH) {
            if (idxM < idxY) {
                if (idxM < idxD) {
                    return firstInput;
                } else {
                    return secondInput;
                }
            } else {
                if (idxM < idxD) {
                    return secondInput;
                } else {
                    return thirdInput;
                }
            }
        } else if (field == Calendar.DAY_OF_MONTH) {
            if (idxD < idxY) {
                if (idxD < idxM) {
                    return firstInput;
                } else {
                    return secondInput;
                }
            } else {
                if (idxD < idxM) {
                    return secondInput;
                } else {
                    return thirdInput;
                }
            }
        }
        return firstInput;
    }

    /**
     * In 12-hour mode, the picker's 1–12 value is turned into 0–23 by mapping 12 to 0 and then
     * adding 12 for PM. So 12 AM gives 0, 12 PM gives 12 and 3 PM gives 15. The date comes from
     * sourceDate, and seconds and milliseconds are zeroed.
     */
    private static Date getSetTime(NumberPicker hours, NumberPicker mins, boolean is24, boolean isAm, Date sourceDate) {
        Calendar ret = Calendar.getInstance();
        ret.setTime(sourceDate);
        if (is24) {
            ret.set(Calendar.HOUR_OF_DAY, hours.getValue());
        } else {
            int h = hours.getValue();
            if (h == 12) h = 0;
            if (!isAm) h += 12;
            ret.set(Calendar.HOUR_OF_DAY, h);
        }
        ret.set(Calendar.MINUTE, mins.getValue());
        ret.set(Calendar.SECOND, 0);
        ret.set(Calendar.MILLISECOND, 0);
        return ret.getTime();
    }

    /**
     * All three fields are set before getTime, and Calendar is lenient by default. A day past the
     * month's end therefore rolls into the next month: day 31 with February 2023 yields 3 March.
     */
    private static Date getSetDate(NumberPicker day, NumberPicker month, NumberPicker year, Date sourceDate) {
        Calendar ret = Calendar.getInstance();
        ret.setTime(sourceDate);
        ret.set(Calendar.DAY_OF_MONTH, day.getValue());
        ret.set(Calendar.MONTH, month.getValue());
        ret.set(Calendar.YEAR, year.getValue());
        return ret.getTime();
    }

    /**
     * Hour and minute ranges depend on the device's 12/24-hour setting, read once here. The date
     * part of every reported value comes from initialTime.
     */
    public static void setTimeControl(final View rootView, int hoursInputRes, int minsInputRes, int amPmSwitchRes, int pickerRes, final Date initialTime, final OnDateChangeListener changeListener) {
        final boolean is24 = !DateUtils.isAmPmTimeFormat(rootView.getContext());
        Calendar cal = Calendar.getInstance();
        cal.setTime(initialTime);

        final NumberPicker npHours = (NumberPicker) rootView.findViewById(hoursInputRes);
        npHours.setMaxValue(is24 ? 23 : 12);
        npHours.setMinValue(is24 ? 0 : 1);
        npHours.setFocusable(true);
        npHours.setFormatter(NumberPicker.getTwoDigitFormatter());
        npHours.setFocusableInTouchMode(true);
        npHours.setValue(cal.get(is24 ? Calendar.HOUR_OF_DAY : Calendar.HOUR));

        final NumberPicker npMins = (NumberPicker) rootView.findViewById(minsInputRes);
        npMins.setMaxValue(59);
        npMins.setMinValue(0);
        npMins.setFocusable(true);
        npMins.setFormatter(NumberPicker.getTwoDigitFormatter());
        npMins.setFocusableInTouchMode(true);
        npMins.setValue(cal.get(Calendar.MINUTE));

        final TextView amPm = (TextView) rootView.findViewById(amPmSwitchRes);
        if (is24) {
            amPm.setVisibility(View.GONE);
        } else {
            // The tag is Boolean true for AM, and the listeners below read it back as the current
            // half of the day.
            Boolean am = cal.get(Calendar.AM_PM) == Calendar.AM;
            amPm.setTag(am);
            amPm.setText(am ? R.string.am : R.string.pm);
            amPm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is flipped before getSetTime runs, so the reported time uses the new
                    // half of the day.
                    Boolean am = (Boolean) v.getTag();
                    amPm.setTag(!am);
                    amPm.setText(!am ? R.string.am : R.string.pm);
                    changeListener.onDateChange(getSetTime(npHours, npMins, is24, (boolean) v.getTag(), initialTime));
                }
            });
        }

        npHours.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // In 24-hour mode the tag is never set, so null is treated as AM. getSetTime
                // ignores that flag when is24 is true.
                changeListener.onDateChange(getSetTime(npHours, npMins, is24, amPm.getTag() != null ? (boolean) amPm.getTag() : true, initialTime));
            }
        });
        npMins.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                changeListener.onDateChange(getSetTime(npHours, npMins, is24, amPm.getTag() != null ? (boolean) amPm.getTag() : true, initialTime));
            }
        });

        rootView.findViewById(pickerRes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing tag gives false here, which only happens in 24-hour mode, where the
                // flag is ignored.
                boolean isAm = amPm.getTag() instanceof Boolean && (boolean) amPm.getTag();
                Calendar currentTime = Calendar.getInstance();
                // Today's date is only a base, because the dialog needs just the hour and minute.
                currentTime.setTime(getSetTime(npHours, npMins, is24, isAm, currentTime.getTime()));
                int hour = currentTime.get(Calendar.HOUR_OF_DAY);
                int minute = currentTime.get(Calendar.MINUTE);

                TimePickerDialog timePicker = new TimePickerDialog(rootView.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // A Calendar is used to split the dialog's 0–23 hour into a 12-hour value
                        // and AM/PM. For example, 15 gives HOUR 3 and PM.
                        Calendar set = Calendar.getInstance();
                        set.set(Calendar.HOUR_OF_DAY, selectedHour);
                        npHours.setValue(set.get(is24 ? Calendar.HOUR_OF_DAY : Calendar.HOUR));
                        if (!is24) {
                            Boolean am = set.get(Calendar.AM_PM) == Calendar.AM;
                            amPm.setTag(am);
                            amPm.setText(am ? R.string.am : R.string.pm);
                        }
                        npMins.setValue(selectedMinute);
                        changeListener.onDateChange(getSetTime(npHours, npMins, is24, amPm.getTag() != null ? (boolean) amPm.getTag() : true, initialTime));
                    }
                }, hour, minute, is24);
                timePicker.show();
            }
        });

    }

    private static int getLastDayOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }


    /**
     * The three input ids are given in screen order, and the locale pattern decides which of them
     * holds the day, the month and the year. The time of day in every reported value comes from
     * initialDate.
     */
    public static void setDateControl(final View rootView, int firstInput, int secondInput, int thirdInput, int picker, final Date initialDate, final OnDateChangeListener changeListener) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(initialDate);

        int dayInput = getDateControlResForField(rootView.getContext(), Calendar.DAY_OF_MONTH, firstInput, secondInput, thirdInput);
        int monthInput = getDateControlResForField(rootView.getContext(), Calendar.MONTH, firstInput, secondInput, thirdInput);
        int yearInput = getDateControlResForField(rootView.getContext(), Calendar.YEAR, firstInput, secondInput, thirdInput);

        final NumberPicker npDay = (NumberPicker) rootView.findViewById(dayInput);
        // Displayed values are cleared before the range changes, so a label array left from an
        // earlier setup cannot conflict with the new bounds.
        npDay.setDisplayedValues(null);
        // The day range starts at the length of initialDate's month and is recomputed when the
        // month or year changes.
        npDay.setMaxValue(getLastDayOfMonth(initialDate));
        npDay.setMinValue(1);
        npDay.setFormatter(NumberPicker.getTwoDigitFormatter());
        npDay.setFocusable(true);
        npDay.setFocusableInTouchMode(true);
        npDay.setValue(cal.get(Calendar.DAY_OF_MONTH));

        final NumberPicker npMonth = (NumberPicker) rootView.findViewById(monthInput);
        npMonth.setDisplayedValues(null);
        npMonth.setMaxValue(11);
        npMonth.setMinValue(0);
        // Month names are shown in place of 0–11, which match Calendar.MONTH indexes.
        npMonth.setDisplayedValues(rootView.getContext().getResources().getStringArray(R.array.monthes));
        npMonth.setFocusable(true);
        npMonth.setFocusableInTouchMode(true);
        npMonth.setValue(cal.get(Calendar.MONTH));

        final NumberPicker npYear = (NumberPicker) rootView.findViewById(yearInput);
        npYear.setDisplayedValues(null);
        npYear.setMinValue(1000);
        npYear.setMaxValue(9999);
        npYear.setFocusable(true);
        npYear.setFocusableInTouchMode(true);
        npYear.setValue(cal.get(Calendar.YEAR));

        // A day change cannot alter the month length, so the date is reported without recomputing
        // the range.
        npDay.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                changeListener.onDateChange(getSetDate(npDay, npMonth, npYear, initialDate));
            }
        });

        // Handles month and year changes by recomputing the month's length and clamping the day.
        // For example, with day 31 and a switch to February 2023, getSetDate first rolls over to 3
        // March. The day is then clamped to 28 and the date is rebuilt as 28 February.
        NumberPicker.OnValueChangeListener dateChange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Date newDate = getSetDate(npDay, npMonth, npYear, initialDate);
                // The first of the chosen month is measured, so the day picker's current value
                // cannot roll the month over.
                int maxDate = DateUiUtils.getLastDayOfMonth(new GregorianCalendar(npYear.getValue(), npMonth.getValue(), 1).getTime());
                if (npDay.getValue() > maxDate) {
                    npDay.setValue(maxDate);
                    newDate = DateUiUtils.getSetDate(npDay, npMonth, npYear, initialDate);
                }
                // The maximum is also raised when moving to a longer month, making days up to 31
                // selectable again.
                npDay.setMaxValue(maxDate);
                changeListener.onDateChange(newDate);
            }
        };

        npMonth.setOnValueChangedListener(dateChange);

        npYear.setOnValueChangedListener(dateChange);


        rootView.findViewById(picker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar currentTime = Calendar.getInstance();
                // The current time is only a base, because just the day, month and year are read
                // for the dialog.
                currentTime.setTime(getSetDate(npDay, npMonth, npYear, currentTime.getTime()));
                int day = currentTime.get(Calendar.DAY_OF_MONTH);
                int month = currentTime.get(Calendar.MONTH);
                int year = currentTime.get(Calendar.YEAR);

                DatePickerDialog datePicker = new DatePickerDialog(rootView.getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The maximum is set before the value, so a chosen 31 is not clamped by an
                        // old maximum of 28.
                        npDay.setMaxValue(getLastDayOfMonth(new GregorianCalendar(year, monthOfYear, 1).getTime()));
                        npDay.setValue(dayOfMonth);
                        npMonth.setValue(monthOfYear);
                        npYear.setValue(year);
                        changeListener.onDateChange(getSetDate(npDay, npMonth, npYear, initialDate));
                    }
                }, year, month, day);

                datePicker.show();
            }
        });
    }
}
