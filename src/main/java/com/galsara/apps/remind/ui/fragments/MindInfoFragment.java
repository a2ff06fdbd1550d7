/*
 * Shows the details of one mind, loaded from the database by the id in the fragment's arguments.
 * It displays the title, next and last trigger times, a repeat summary, a live countdown and the
 * alert pattern, with buttons to toggle activation, edit, or show the pattern description. refresh
 * reloads the mind and calls fillInfo, which fills the views and starts a countdown that reposts
 * itself every second. The countdown redraws everything when the last trigger time changes.
 * onResume refreshes and listens for the mind-update broadcast, and onPause stops listening.
 */
package com.galsara.apps.remind.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.mindobjects.Pattern;
import com.galsara.apps.remind.ui.activities.base.BaseListActivity;

import java.util.Calendar;
import java.util.Date;

public class MindInfoFragment extends Fragment {

    protected static final String ARG_MIND_ID = "mind_id";

    private Mind mMind;

    /**
     * Stores the id in the arguments, which refresh reads on every reload. A fragment built with
     * the plain constructor has no arguments for refresh to read.
     */
    public static MindInfoFragment newInstance(long mindId) {
        final Bundle args = new Bundle();
        args.putLong(MindInfoFragment.ARG_MIND_ID, mindId);
        final MindInfoFragment res = new MindInfoFragment();
        res.setArguments(args);
        return res;
    }

    /**
     * Registered in onResume; each mind-update broadcast reloads the mind from the database and
     * redraws.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fr_mind_info, container, false);

        res.findViewById(R.id.enable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles activation and saves it through a writable database, then closes the
                // activity, even when no mind is loaded.
                if (getActivity() != null) {
                    if (mMind != null) {
                        if (mMind.isActive())
                            mMind.deactivateAndSaveState(getActivity(), DatabaseHelper.getInstance(getActivity()).getWritableDatabase());
                        else
                            mMind.activateAndSaveState(getActivity(), DatabaseHelper.getInstance(getActivity()).getWritableDatabase(), false);
                    }
                    getActivity().finish();
                }
            }
        });

        res.findViewById(R.id.bEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // Starts the mind editor for this mind's id and finishes this screen.
                    startActivity(BaseListActivity.getActivityIntentForEdit(getActivity(), EditorFragment.EDITOR_TYPE_MIND, mMind.getId()));
                    getActivity().finish();
                }
            }
        });

        res.findViewById(R.id.rlPatternData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // The pattern's description parts are joined with <br>, so Html.fromHtml puts
                    // each part on its own line in the toast.
                    Toast.makeText(getActivity(), Html.fromHtml(mMind.getPattern(getActivity()).getFullStringDescription(getActivity(), "<br>")), Toast.LENGTH_LONG).show();
                }
            }
        });

        return res;
    }

    /**
     * Builds the repeat summary. A repeat type of 0 means a single occurrence at the scheduled
     * date and time. Otherwise the type is read as bit flags, and the caption for each set flag is
     * appended in this order: days of week, days of month, every-interval. Several captions can
     * therefore appear together.
     */
    private void updateRepeatValue(TextView tvRepeatValue) {
        final String[] aDays = getResources().getStringArray(R.array.days_short);
        final String[] aRepeatUnits = getResources().getStringArray(R.array.repeat_units);
        final java.text.DateFormat sdf = android.text.format.DateFormat.
                getDateFormat(getActivity().getApplicationContext());
        final java.text.DateFormat stf = android.text.format.DateFormat.
                getTimeFormat(getActivity().getApplicationContext());

        if (mMind.getRepeatType() == 0) { // ONCE
            final Date d = mMind.getScheduledAt().getTime();
            tvRepeatValue.setText(Html.fromHtml(getString(R.string.alarm_repeat_caption_once,
                    sdf.format(d), stf.format(d))));
        } else {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            if ((mMind.getRepeatType() & Mind.REPEAT_DAY_OF_WEEK) != 0) { // DAYS OF WEEK
                final Date d = mMind.getScheduledAt().getTime();
                sb.append(Html.fromHtml(getString(R.string.alarm_repeat_caption_daysofweek,
                        mMind.getSelDaysArray(aDays), stf.format(d))));
            }
            if ((mMind.getRepeatType() & Mind.REPEAT_DAY_OF_MONTH) != 0) { // DAYS OF MONTH
                final Date d = mMind.getScheduledAt().getTime();
                sb.append(Html.fromHtml(getString(R.string.alarm_repeat_caption_daysofmonth,
                        mMind.getSelDaysOfMonthArray(), stf.format(d))));
            }
            if ((mMind.getRepeatType() & Mind.REPEAT_EVERY) != 0) { // EVERY INTERVAL
                // The space separates the interval caption from any day caption appended before
                // it.
                sb.append(" ");
                final Date d = mMind.getScheduledAt().getTime();
                // An interval of 3 fills the caption with "3", the repeat_units entry at the
                // stored ordinal, and the scheduled date and time.
                sb.append(getString(R.string.alarm_repeat_caption_every,
                        String.valueOf(mMind.getRepeatInterval()), aRepeatUnits[mMind.getRepeatUnitsOrd()],
                        sdf.format(d), stf.format(d)));
                // The sleep window is only described for minute or hour units. This matches the
                // editor, which disables sleep for other units.
                if ((mMind.getRepeatUnits() == Mind.REPEAT_UNITS_MINUTE || mMind.getRepeatUnits() == Mind.REPEAT_UNITS_HOUR) && mMind.getIsSleepTime())
                    sb.append(getString(R.string.alarm_repeat_caption_every_sleep, stf.format(mMind.getSleepTimeFromDate()), stf.format(mMind.getSleepTimeToDate())));
            }
            tvRepeatValue.setText(sb);
        }
    }

    /**
     * Last trigger time, in milliseconds, as last drawn by fillInfo; the countdown compares
     * against it to detect that the mind has fired since.
     */
    private long mLastTriggeredTime;

    /**
     * Runs once a second while counting down. If the mind's last trigger time differs from the one
     * drawn, the whole screen is rebuilt through fillInfo, which restarts the countdown. Otherwise
     * only the remaining time is updated.
     */
    private Runnable mUpdateTimeLeftRunnable = new Runnable() {
        @Override
        public void run() {
            if (getView() != null)
                if (mMind.getLastTriggerTime() != null && mMind.getLastTriggerTime().getTimeInMillis() != mLastTriggeredTime)
                    fillInfo();
                else
                    updateTimeLeft((TextView) getView().findViewById(R.id.tvLeft));
        }
    };

    /**
     * Disabled and dead minds get fixed text, and the countdown stops because only the counting
     * branch reposts the runnable.
     */
    private void updateTimeLeft(TextView tvLeft) {
        if (getView() != null) {
            if (!mMind.isActive()) {
                tvLeft.setText(getString(R.string.info_disabled));
            } else if (mMind.isDead()) {
                tvLeft.setText(getString(R.string.info_missed));
            } else {
                long millisecondsLeft = mMind.getNextScheduledTime().getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
                // A negative remainder means the next time has passed; it shows as missed and
                // stops the reposting.
                if (millisecondsLeft < 0) {
                    tvLeft.setText(getString(R.string.info_missed));
                } else {
                    // The remainder is split by successive division. For example, 90,061,000 ms
                    // gives 1 day, leaving 3,661,000; that gives 1 hour, leaving 61,000; that
                    // gives 1 minute and 1 second.
                    long days = millisecondsLeft / DateUtils.DAY_IN_MILLIS; // 1 day in ms
                    int iFormatMessage;
                    // With under a day left, the format without days is used, though days (0) is
                    // still passed as the first argument.
                    if (days >= 1) {
                        iFormatMessage = R.string.info_left_days;
                        millisecondsLeft -= days * DateUtils.DAY_IN_MILLIS;
                    } else
                        iFormatMessage = R.string.info_left;
                    long hours = millisecondsLeft / DateUtils.HOUR_IN_MILLIS; // 1 hour in ms
                    millisecondsLeft -= hours * DateUtils.HOUR_IN_MILLIS;
                    long minutes = millisecondsLeft / DateUtils.MINUTE_IN_MILLIS; // 1 minute in ms
                    millisecondsLeft -= minutes * DateUtils.MINUTE_IN_MILLIS;
                    long seconds = millisecondsLeft / DateUtils.SECOND_IN_MILLIS; // 1 second in ms
                    tvLeft.setText(getString(iFormatMessage, days, hours, minutes, seconds));
                    // Reposts itself one second later; refresh removes any pending post first, so
                    // reloads do not stack two countdown loops.
                    getView().postDelayed(mUpdateTimeLeftRunnable, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    }

    /**
     * Fills every view from the loaded mind and starts the countdown through updateTimeLeft. It
     * returns early when the fragment has no view or is detached from its activity.
     */
    private void fillInfo() {
        final View v = getView();
        if (v == null || getActivity() == null)
            return;

        if (TextUtils.isEmpty(mMind.getName()))
            getActivity().setTitle(getString(R.string.unnamed_mind));
        else
            getActivity().setTitle(mMind.getName());

        final java.text.DateFormat sdf = android.text.format.DateFormat.
                getDateFormat(getActivity().getApplicationContext());
        final java.text.DateFormat stf = android.text.format.DateFormat.
                getTimeFormat(getActivity().getApplicationContext());

        // A next time is shown only for an active mind that is not dead; every other case shows
        // the none text.
        if (!mMind.isDead() && mMind.isActive()) {
            // Just next scheduled

            ((TextView) v.findViewById(R.id.tvNext)).setText(
                    Html.fromHtml(getString(R.string.info_next,
                            sdf.format(mMind.getNextScheduledTime().getTime()) + " " + stf.format(mMind.getNextScheduledTime().getTime()))));
        } else {
            // No next time for a dead or disabled mind

            ((TextView) v.findViewById(R.id.tvNext)).setText(
                    Html.fromHtml(getString(R.string.info_next,
                            getString(R.string.next_none))));
        }

        // Records the trigger time drawn here, so the countdown runnable can tell when a newer
        // trigger has occurred.
        if (mMind.getLastTriggerTime() != null) {
            // Last triggered

            mLastTriggeredTime = mMind.getLastTriggerTime().getTimeInMillis();
            ((TextView) v.findViewById(R.id.tvLast)).setText(
                    Html.fromHtml(getString(R.string.info_last,
                            sdf.format(mMind.getLastTriggerTime().getTime()) + " " + stf.format(mMind.getLastTriggerTime().getTime()))));
        } else {
            // None last triggered or unknown

            ((TextView) v.findViewById(R.id.tvLast)).setText(
                    Html.fromHtml(getString(R.string.info_last,
                            getString(R.string.last_unknown))));
        }

        updateRepeatValue((TextView) v.findViewById(R.id.tvRepeatType));

        updateTimeLeft((TextView) v.findViewById(R.id.tvLeft));

        // -- Pattern START
        final Pattern p = mMind.getPattern(getActivity());
        // - Name START
        final TextView tvTitle = ((TextView) v.findViewById(R.id.tvPatternName));
        if (TextUtils.isEmpty(p.getName()))
            tvTitle.setText(getString(R.string.unnamed_pattern));
        else
            tvTitle.setText(p.getName());
        // - Name END
        // - Description START
        final TextView tvDescriptionCount = (TextView) v.findViewById(R.id.tvPatternDescriptionCount);
        final TextView tvDescriptionInterval = (TextView) v.findViewById(R.id.tvPatternDescriptionInterval);
        tvDescriptionCount.setText(p.getDescriptionCount());
        tvDescriptionInterval.setText(p.getDescriptionInterval());
        int iRes;
        // Each volume type maps to an icon. Any other value falls back to the medium icon.
        switch (p.getVolumeType(getActivity())) {
            case Pattern.VOLUME_TYPE_LOW:
                iRes = R.drawable.ic_pattern_vol_low;
                break;
            case Pattern.VOLUME_TYPE_MID:
                iRes = R.drawable.ic_pattern_vol_mid;
                break;
            case Pattern.VOLUME_TYPE_HIGH:
                iRes = R.drawable.ic_pattern_vol_high;
                break;
            case Pattern.VOLUME_TYPE_INC:
                iRes = R.drawable.ic_pattern_vol_up;
                break;
            case Pattern.VOLUME_TYPE_DEC:
                iRes = R.drawable.ic_pattern_vol_down;
                break;
            default:
                iRes = R.drawable.ic_pattern_vol_mid;
                break;
        }
        // The volume icon is drawn at the right end of the count text.
        tvDescriptionCount.setCompoundDrawablesWithIntrinsicBounds(null, null,
                getResources().getDrawable(iRes), null);
        // - Description END
        // -- Pattern END
        ((TextView) v.findViewById(R.id.enable)).setText(mMind.isActive() ? R.string.disable : R.string.enable);
    }

    /**
     * Cancels the pending countdown post first, then loads a fresh Mind by the argument id. If
     * loading fails, the screen closes instead of drawing.
     */
    private void refresh() {
        if (getActivity() == null || getView() == null)
            return;
        getView().removeCallbacks(mUpdateTimeLeftRunnable); // Stop the pending countdown update
        final long lMindId = getArguments().getLong(ARG_MIND_ID);
        mMind = new Mind();
        final SQLiteDatabase db = DatabaseHelper.getInstance(getActivity()).getWritableDatabase();
        if (mMind.load(lMindId, db))
            fillInfo();
        else
            getActivity().finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered only while resumed, so reloading here picks up any change
        // broadcast while the fragment was paused.
        refresh();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Mind.INTENT_ACTION_AFTER_UPDATE);
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        getActivity().unregisterReceiver(mReceiver);
    }
}
