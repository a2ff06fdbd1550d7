/*
 * Edits one alarm pattern in a form. onActivityCreated either loads the pattern whose id is in the
 * arguments or fills in defaults. setPatternData then copies the pattern's fields into the name
 * field, the seek bars and the interval pickers. Each control's listener writes user changes back
 * into mPattern through the matching *Change helper or interval callback, and the helper also
 * refreshes the label beside that control. The save button and saveData both write mPattern
 * through the shared DatabaseHelper; the button then leaves the screen. onCreateView clears
 * mPattern and only wires listeners, so the form stays empty until onActivityCreated has run.
 */
package com.galsara.apps.remind.ui.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.minimize.com.seek_bar_compat.SeekBarCompat;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.mindobjects.Pattern;
import com.galsara.apps.remind.ui.activities.base.BaseFragmentActivity;
import com.galsara.apps.remind.utils.GraphicsUtils;

import net.simonvt.numberpicker.NumberPicker;

public class PatternEditorFragment extends EditorFragment {

    /**
     * Pattern being edited. It is null from onCreateView until onActivityCreated loads it, which
     * is why the helpers and interval callbacks check it before use.
     */
    private Pattern mPattern;

    @Override
    public String getCaption(Context ctx) {
        return ctx.getString(R.string.caption_editor_pattern);
    }

    /**
     * Receives a total interval in seconds, built from a minutes picker and a ten-second-step
     * picker.
     */
    public interface OnIntervalChangeListener {
        void onIntervalChange(long newInterval);
    }

    /**
     * Splits initialValue (seconds) into whole minutes and a ten-second step index, configures
     * both pickers and reports the combined seconds to changeListener whenever either picker
     * moves. For example, 135 s gives 2 minutes and (135 % 60) / 10 = 1, shown as "10". Seconds
     * below a multiple of ten are dropped, so moving a picker reports 130 and not 135.
     */
    protected void setIntervalControl(View root, int minutesInputRes, int secondsInputRes,
                                      long initialValue, final OnIntervalChangeListener changeListener) {
        // The minutes picker goes to 10, or further when a stored interval is longer, so that
        // interval is shown and kept.
        long initMins = initialValue / 60;
        // Index from 0 to 5, one step per ten seconds.
        long initSecs = (initialValue % 60) / 10;
        final NumberPicker npMins = (NumberPicker) root.findViewById(minutesInputRes);
        npMins.setMaxValue(Math.max(10, (int) initMins));
        npMins.setMinValue(0);
        npMins.setFocusable(true);
        npMins.setFormatter(NumberPicker.getTwoDigitFormatter());
        npMins.setFocusableInTouchMode(true);
        npMins.setValue((int)initMins);

        final NumberPicker npSecs = (NumberPicker) root.findViewById(secondsInputRes);
        npSecs.setMaxValue(5);
        npSecs.setMinValue(0);

        // The labels replace the displayed values 0..5, so the picker reads in tens of seconds
        // while its value stays the index.
        npSecs.setDisplayedValues(new String[] {"00", "10", "20", "30", "40", "50"});
        npSecs.setFocusable(true);
        npSecs.setFormatter(NumberPicker.getTwoDigitFormatter());
        npSecs.setFocusableInTouchMode(true);
        npSecs.setValue((int) initSecs);

        npMins.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Each listener reads both pickers, so the reported total includes the picker that
                // did not move: 3 minutes with index 4 gives 3 * 60 + 4 * 10 = 220 s.
                changeListener.onIntervalChange(npMins.getValue() * 60 + npSecs.getValue() * 10);
            }
        });

        npSecs.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                changeListener.onIntervalChange(npMins.getValue() * 60 + npSecs.getValue() * 10);
            }
        });
    }

    /**
     * Sets a 0..maxValue range and focus behaviour, but no value or listener. For the picker pairs
     * later passed to setIntervalControl, that method sets the ranges again.
     */
    private void initNumberPicker(View root, int res, boolean twoDigit, int maxValue) {
        NumberPicker np = (NumberPicker) root.findViewById(res);
        np.setMaxValue(maxValue);
        np.setMinValue(0);
        np.setFocusable(true);
        if (twoDigit) {
            np.setFormatter(NumberPicker.getTwoDigitFormatter());
        }
        np.setFocusableInTouchMode(true);
    }

    /**
     * The volume delta bar is centred: its midpoint means zero, so the signed delta is progress
     * minus max / 2. With max 14 and progress 10 the delta is +3. The label always updates, and
     * the pattern is written only when the value differs.
     */
    private void volumeDeltaChange(SeekBar seekBar, int progress) {
        if (getView() != null && mPattern != null) {
            int delta = progress - (seekBar.getMax() / 2);
            TextView tvDelta = (TextView) getView().findViewById(R.id.tvSectionAVolumeDelta);
            tvDelta.setText(getString(R.string.pattern_a_volume_delta, delta));
            if (delta != mPattern.getVolumeDelta()) {
                mPattern.setVolumeDelta(delta);
            }
        }
    }

    /**
     * Progress is the absolute alarm volume, shown and stored unchanged.
     */
    private void volumeChange(SeekBar seekBar, int progress) {
        if (getView() != null && mPattern != null) {
            TextView tvVolume = (TextView) getView().findViewById(R.id.tvSectionAVolume);
            tvVolume.setText(getString(R.string.pattern_a_volume, progress));
            if (progress != mPattern.getInitialVolume()) {
                mPattern.setInitialVolume(progress);
            }
        }
    }

    /**
     * Centred bar in ten-second steps. With max 20 and progress 7 the delta is (7 - 10) * 10 = -30
     * s.
     */
    private void intervalDeltaChange(SeekBar seekBar, int progress) {
        if (getView() != null && mPattern != null) {
            int delta = (progress - (seekBar.getMax() / 2)) * 10;
            TextView tvDelta = (TextView) getView().findViewById(R.id.tvSectionAIntervalDelta);
            tvDelta.setText(getString(R.string.pattern_a_interval_delta, delta));
            if (delta != mPattern.getIntervalDelta()) {
                mPattern.setIntervalDelta(delta);
            }
        }
    }

    /**
     * Progress is the pre-alarm count itself, with no offset.
     */
    private void prealarmsCountChange(SeekBar seekBar, int progress) {
        if (getView() != null && mPattern != null) {
            TextView tvPaCount = (TextView) getView().findViewById(R.id.tvSectionPaCount);
            tvPaCount.setText(getString(R.string.pattern_pa_count, progress));
            if (progress != mPattern.getPrealarmCount()) {
                mPattern.setPrealarmCount(progress);
            }
        }
    }

    /**
     * The last bar position means no limit. It is stored as alarm count 0 and labelled with the
     * infinite string. Every other position is offset by one, so progress 0 is one alarm. With max
     * 9, progress 4 stores 5 and progress 9 stores 0.
     */
    private void alarmsCountChange(SeekBar seekBar, int progress) {
        if (getView() != null && mPattern != null) {
            String aCount;
            if (progress == seekBar.getMax()) {
                aCount = getString(R.string.pattern_a_count_infinite);
                if (mPattern.getAlarmCount() != 0) {
                    mPattern.setAlarmCount(0);
                }
            } else {
                aCount = String.valueOf(progress + 1);
                if (mPattern.getAlarmCount() != progress + 1) {
                    mPattern.setAlarmCount(progress + 1);
                }
            }
            TextView tvACount = (TextView) getView().findViewById(R.id.tvSectionACount);
            tvACount.setText(" " + aCount);
        }
    }

    /**
     * Builds the views and attaches listeners only. Values are filled later by setPatternData,
     * once onActivityCreated has loaded the pattern.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPattern = null;
        View res = inflater.inflate(R.layout.fr_pattern_editor, container, false);

        // Only the first transition name is used, and it goes to the name field so a
        // shared-element transition can land on it.
        if (getArguments().containsKey(ARG_TRANSITION_VIEWS)) {
            String transitionViews[] = getArguments().getStringArray(ARG_TRANSITION_VIEWS);
            if (transitionViews != null && transitionViews.length > 0) {
                ViewCompat.setTransitionName(res.findViewById(R.id.tvPatternName), transitionViews[0]);
            }
        }

        initNumberPicker(res, R.id.npAIntervalMins, false, 5);
        initNumberPicker(res, R.id.npAIntervalSecs, true, 59);
        initNumberPicker(res, R.id.npPaIntervalMins, false, 60);
        initNumberPicker(res, R.id.npPaIntervalSecs, true, 59);

        ((TextView)res.findViewById(R.id.tvPatternName)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The name is written only when it differs, so setText with the loaded name in
            // setPatternData leaves the pattern unchanged.
            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals(mPattern.getName())) {
                    mPattern.setName(s.toString());
                }
            }
        });

        ((SeekBar)res.findViewById(R.id.sbPaCount)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags pass here. The setProgress calls in setPatternData are filtered
                // out, so setPatternData calls the same helpers itself to update the labels.
                if (fromUser) {
                    prealarmsCountChange(seekBar, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ((SeekBar)res.findViewById(R.id.sbACount)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    alarmsCountChange(seekBar, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ((SeekBar)res.findViewById(R.id.sbAIntervalDelta)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    intervalDeltaChange(seekBar, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ((SeekBar)res.findViewById(R.id.sbAVolume)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    volumeChange(seekBar, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ((SeekBar)res.findViewById(R.id.sbAVolumeDelta)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    volumeDeltaChange(seekBar, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The save button's tint uses the normal colour for the default state and the active
        // colour for the other two states.
        Resources resources = inflater.getContext().getResources();
        AppCompatButton saveButton = (AppCompatButton) res.findViewById(R.id.bSave);
        saveButton.setSupportBackgroundTintList(GraphicsUtils.createColorStates(resources.getColor(R.color.patterns_button_normal),
                resources.getColor(R.color.patterns_button_active), resources.getColor(R.color.patterns_button_active)));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an attached activity there is no context for the database or for
                // navigation, so the click does nothing.
                if (getActivity() != null) {
                    SQLiteDatabase db = DatabaseHelper.getInstance(getActivity()).getWritableDatabase();
                    // The button saves unconditionally, unlike saveData, which checks isChanged
                    // first.
                    mPattern.save(getActivity(), db);
                    // Pops this editor off the back stack when there is one. Otherwise the editor
                    // is the activity's root screen, so the activity is finished.
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        getActivity().finish();
                    }
                }
            }
        });
        return res;
    }

    /**
     * Writes the pattern only if it reports changes. The database comes from ctx, but save is
     * given getActivity() as its context.
     */
    @Override
    public void saveData(Context ctx) {
        if (mPattern.isChanged()) {
            SQLiteDatabase db = DatabaseHelper.getInstance(ctx).getWritableDatabase();
            mPattern.save(getActivity(), db);
        }
    }

    /**
     * The track background and the progress use the same colour, and the thumb gets the colour
     * passed in, which here is the activity's primary colour.
     */
    private void updateSeekBarStyle(SeekBarCompat sb, int thumbColor, int progressColor) {
        if (getActivity() != null) {
            sb.setProgressBackgroundColor(progressColor);
            sb.setProgressColor(progressColor);
            sb.setThumbColor(thumbColor);
        }
    }

    /**
     * Runs only when the view, the activity and the pattern all exist. For each field it sets the
     * control and then calls the matching helper, because setProgress does not reach the user-only
     * listeners. Calling the helper with the value just loaded refreshes the label without
     * changing the pattern.
     */
    private void setPatternData() {
        if (getView() != null && getActivity() != null && mPattern != null) {
            View v = getView();
            BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
            int activeColor = activity.getPrimaryColor();
            int inactiveColor = activity.getResources().getColor(R.color.ia_edit_text);
            int progressColor = activity.getResources().getColor(R.color.progress_bar_progress);
            AppCompatEditText et = (AppCompatEditText)v.findViewById(R.id.tvPatternName);
            et.setText(mPattern.getName());
            et.setSupportBackgroundTintList(GraphicsUtils.createColorStates(inactiveColor, activeColor,
                    activeColor, activeColor));

            SeekBarCompat prealarmCountBar = (SeekBarCompat) v.findViewById(R.id.sbPaCount);
            updateSeekBarStyle(prealarmCountBar, activeColor, progressColor);
            prealarmCountBar.setProgress(mPattern.getPrealarmCount());
            prealarmsCountChange(prealarmCountBar, mPattern.getPrealarmCount());

            // The pre-alarm interval callback writes a new interval only when it differs from the
            // stored one.
            setIntervalControl(v, R.id.npPaIntervalMins, R.id.npPaIntervalSecs, mPattern.getPrealarmInterval(),
                    new OnIntervalChangeListener() {
                        @Override
                        public void onIntervalChange(long newInterval) {
                            if (mPattern != null) {
                                if (newInterval != mPattern.getPrealarmInterval()) {
                                    mPattern.setPrealarmInterval(newInterval);
                                }
                            }
                        }
                    });

            SeekBarCompat alarmCountBar = (SeekBarCompat) v.findViewById(R.id.sbACount);
            updateSeekBarStyle(alarmCountBar, activeColor, progressColor);
            // Reverses the mapping in alarmsCountChange: count 0 (unlimited) goes to the last
            // position, and count n goes to position n - 1.
            int alarmsCount;
            if (mPattern.getAlarmCount() == 0) {
                alarmsCount = alarmCountBar.getMax();
            } else {
                alarmsCount = mPattern.getAlarmCount() - 1;
            }

            alarmCountBar.setProgress(alarmsCount);
            alarmsCountChange(alarmCountBar, alarmsCount);

            setIntervalControl(v, R.id.npAIntervalMins, R.id.npAIntervalSecs, mPattern.getInitialInterval(),
                new OnIntervalChangeListener() {
                    @Override
                    public void onIntervalChange(long newInterval) {
                        if (mPattern != null) {
                            if (newInterval != mPattern.getInitialInterval()) {
                                mPattern.setInitialInterval(newInterval);
                            }
                        }
                    }
                });

            SeekBarCompat intervalDeltaBar = (SeekBarCompat) v.findViewById(R.id.sbAIntervalDelta);
            updateSeekBarStyle(intervalDeltaBar, activeColor, progressColor);
            // Reverses intervalDeltaChange: the delta in seconds divided by 10 is added to the
            // midpoint. With max 20, -30 s gives position 7. Integer division drops any part below
            // ten seconds.
            intervalDeltaBar.setProgress((intervalDeltaBar.getMax() / 2) + (int)(mPattern.getIntervalDelta() / 10));
            intervalDeltaChange(intervalDeltaBar, (intervalDeltaBar.getMax() / 2) + (int)(mPattern.getIntervalDelta() / 10));

            // Both volume bars are scaled to the alarm stream's maximum volume on this device.
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

            SeekBarCompat volumeBar = (SeekBarCompat) v.findViewById(R.id.sbAVolume);
            updateSeekBarStyle(volumeBar, activeColor, progressColor);
            // The maximum is set before the progress, because SeekBar clamps progress to its
            // current maximum.
            volumeBar.setMax(maxVolume);
            volumeBar.setProgress(mPattern.getInitialVolume());
            volumeChange(volumeBar, mPattern.getInitialVolume());

            SeekBarCompat volumeDeltaBar = (SeekBarCompat) v.findViewById(R.id.sbAVolumeDelta);
            updateSeekBarStyle(volumeDeltaBar, activeColor, progressColor);
            // The delta bar spans -maxVolume..+maxVolume around its midpoint. With maxVolume 7 the
            // bar runs 0..14, and a delta of -2 sits at 5.
            volumeDeltaBar.setMax(maxVolume * 2);
            volumeDeltaBar.setProgress((volumeDeltaBar.getMax() / 2) + mPattern.getVolumeDelta());
            volumeDeltaChange(volumeDeltaBar, (volumeDeltaBar.getMax() / 2) + mPattern.getVolumeDelta());
        }
    }

    /**
     * A missing or negative id starts a new pattern from defaults; otherwise the pattern is loaded
     * by id. The form is filled after either branch.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPattern = new Pattern();
        SQLiteDatabase db = DatabaseHelper.getInstance(getActivity()).getWritableDatabase();
        // -1 stands for "no stored pattern" when the arguments carry no id.
        long patternId = -1;
        if (getArguments() != null) {
            patternId = getArguments().getLong(ARG_OBJECT_ID, -1);
        }
        if (patternId < 0) {
            mPattern.initDefaults(getActivity());
        } else {
            mPattern.load(patternId, db);
        }
        setPatternData();
    }
}
