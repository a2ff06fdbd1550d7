/*
 * Edits one Mind record. onResume either reuses the Mind being edited or loads or creates one,
 * loads patterns into the spinner, then calls setMindData to push the Mind's fields into the views
 * and child fragments. Listeners on the name field, pattern spinner, time and date controls,
 * schedule tabs and sound dialog write changes straight back into the shared mMind. Save and
 * saveData persist it through the writable database from DatabaseHelper. The custom sound path
 * needs onActivityCreated to have run first: it requests a storage permission, then starts the
 * ringtone picker with request code 1, whose result comes back in onActivityResult.
 */
package com.galsara.apps.remind.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.mindobjects.Patterns;
import com.galsara.apps.remind.ui.activities.PatternsActivity;
import com.galsara.apps.remind.ui.activities.base.BaseListActivity;
import com.galsara.apps.remind.ui.adapters.PatternsDropdownAdapter;
import com.galsara.apps.remind.utils.DateUiUtils;
import com.galsara.common.RuntimePermissionsDelegate;

import java.util.Calendar;
import java.util.Date;

/**
 * The edited Mind stays in mMind across pause and resume, but onResume keeps it only while
 * isChanged reports unsaved edits.
 */
public class MindEditorFragment extends EditorFragment {

    /**
     * Argument key read in onResume; when it is absent, a newly created Mind defaults to quick
     * (true).
     */
    public static final String EXTRA_MIND_QUICK = "mind_quick";
    /**
     * Tag of the active schedule child fragment in flPatternType, so changeScheduleTab can find it
     * again and remove it.
     */
    private static final String REPEAT_DAYS_FRAGMENT = "repeat_days";

    /**
     * Null until onResume sets it; replaced by a fresh instance on each resume unless it holds
     * unsaved changes.
     */
    private Mind mMind;
    /**
     * Rebuilt on each onResume and used to turn a pattern id into a spinner position.
     */
    private Patterns mPatterns;

    /**
     * Created in onActivityCreated; the custom sound option relies on it, so that option needs the
     * activity to have been created.
     */
    private RuntimePermissionsDelegate mPermissionsDelegate;

    @Override
    public String getCaption(Context context) {
        return context.getString(R.string.caption_editor_alarm);
    }

    /**
     * Maps a tab button id to its schedule child fragment; any other id gives null, and
     * changeScheduleTab then selects the tab without adding a fragment. Both fragments get the
     * shared mMind, so their edits go directly into the Mind being edited.
     */
    private MindEditorScheduleFragment createScheduleFragment(int callerButtonId) {
        MindEditorScheduleFragment res;

        switch (callerButtonId) {
            case R.id.bTypeDayOfWeek:
                res = new MindEditorDayOfWeekFragment();

                break;
            case R.id.bTypeDayOfMonth:
                res = new MindEditorDayOfMonthFragment();

                break;
            default:
                return null;
        }

        res.setMind(mMind);

        return res;
    }

    /**
     * With userClick false, as from setMindData, the repeat type is left alone and only the tab
     * state and child fragment follow it. With userClick true, the type is reset first and the
     * clicked tab's bit is added. Example: the type has REPEAT_EVERY and REPEAT_DAY_OF_WEEK set
     * and the month tab is clicked, so the type becomes REPEAT_EVERY, then REPEAT_EVERY |
     * REPEAT_DAY_OF_MONTH.
     */
    private void changeScheduleTab(int tabResId, boolean userClick) {
        View v;
        ViewGroup p;

        v = getView();

        // Called from clicks and from setMindData; without a view or activity there is nothing to
        // look up or animate.
        if (v == null || getActivity() == null) {
            return;
        }

        p = (ViewGroup)v.findViewById(R.id.llTypesTabs);
        v = v.findViewById(tabResId);

        if (userClick) {
            // Sets the type to REPEAT_EVERY when any of its bits were set, otherwise to 0, so the
            // previous tab's bit does not linger next to the new one.
            if ((mMind.getRepeatType() & Mind.REPEAT_EVERY) != 0) {
                mMind.setRepeatType(Mind.REPEAT_EVERY);
            } else {
                mMind.setRepeatType(0);
            }
        }

        // A second click on the selected tab deselects it; because the type was already reset
        // above, the Mind keeps no day-based repeat bit.
        if (userClick && v.isSelected()) {
            v.setSelected(false);

            final Fragment f = getChildFragmentManager().findFragmentByTag(REPEAT_DAYS_FRAGMENT);
            if (f != null) {
                if (f.getView() != null) {
                    // The fragment is removed only when the collapse animation ends, so its view
                    // stays visible while it animates; the callback can arrive late, hence
                    // commitAllowingStateLoss.
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_collapse);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                            ft.remove(f);
                            ft.commitAllowingStateLoss();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    f.getView().startAnimation(animation);
                } else {
                    // The fragment has no view to animate, so it is removed at once.
                    FragmentTransaction ft;

                    ft = getChildFragmentManager().beginTransaction();
                    ft.remove(f);
                    ft.commitAllowingStateLoss();
                }
            }
        } else {
            // Clears every sibling tab so only the clicked one shows as selected.
            for (int i = 0; i < p.getChildCount(); i++) {
                p.getChildAt(i).setSelected(false);
            }

            v.setSelected(true);

            final MindEditorScheduleFragment currentScheduleFragment = createScheduleFragment(tabResId);
            if (currentScheduleFragment != null) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_expand, R.anim.fragment_collapse);
                // Replacing under the same tag drops any earlier schedule fragment, so this
                // container holds one schedule fragment at a time.
                ft.replace(R.id.flPatternType, currentScheduleFragment, REPEAT_DAYS_FRAGMENT);
                ft.commitAllowingStateLoss();
            }

            // Only user clicks write the bit; when called from setMindData, the stored type
            // already contains it.
            if (userClick) {
                if (tabResId == R.id.bTypeDayOfWeek) {
                    mMind.setRepeatType(mMind.getRepeatType() | Mind.REPEAT_DAY_OF_WEEK);
                }

                if (tabResId == R.id.bTypeDayOfMonth) {
                    mMind.setRepeatType(mMind.getRepeatType() | Mind.REPEAT_DAY_OF_MONTH);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the ringtone picker started in onPermissionGranted. A null picked URI
        // leaves the sound unchanged, but the label is still refreshed.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            if (uri != null) {
                mMind.setSound(uri.toString());
            }

            updateSoundName();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout and wires listeners; the fields are filled later in onResume
        // through setMindData, because mMind may not exist yet.
        View res = inflater.inflate(R.layout.fr_mind_editor, container, false);

        // The name field takes the first entry of ARG_TRANSITION_VIEWS as its shared-element
        // transition name.
        if (getArguments().containsKey(ARG_TRANSITION_VIEWS)) {
            String[] transitionViews = getArguments().getStringArray(ARG_TRANSITION_VIEWS);
            if (transitionViews != null && transitionViews.length > 0) {
                ViewCompat.setTransitionName(res.findViewById(R.id.tvMindName), transitionViews[0]);
            }
        }

        View.OnClickListener changeScheduleClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mMind is set in onResume, so clicks that arrive before it is set are ignored.
                if (mMind == null) {
                    return;
                }

                changeScheduleTab(v.getId(), true);
            }
        };

        res.findViewById(R.id.bTypeDayOfWeek).setOnClickListener(changeScheduleClick);
        res.findViewById(R.id.bTypeDayOfMonth).setOnClickListener(changeScheduleClick);

        ((TextView)res.findViewById(R.id.tvMindName)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mMind != null) {
                    // setText in setMindData also fires this watcher; the equality check skips
                    // setName when the text already matches the Mind's name.
                    if (!s.toString().equals(mMind.getName())) {
                        mMind.setName(s.toString());
                    }
                }
            }
        });

        res.findViewById(R.id.bChooseSound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // The list comes from R.array.sound_options. Positions 0 to 2 select the three
                    // built-in sound constants, in the same order updateSoundName uses for their
                    // labels. Any later position goes through the storage permission check, and
                    // the ringtone picker opens only after the permission is granted.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                            R.style.MainTheme_Light));
                    builder.setAdapter(
                            new ArrayAdapter<>(
                                    new ContextThemeWrapper(getActivity(),
                                        R.style.MainTheme_Light
                                    ),
                                    android.R.layout.simple_dropdown_item_1line,
                                    getResources().getStringArray(R.array.sound_options)
                            ),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        mMind.setSound(Mind.SOUND_DEFAULT_OLD);

                                        updateSoundName();
                                    } else if (which == 1) {
                                        mMind.setSound(Mind.SOUND_DEFAULT_NEW);

                                        updateSoundName();
                                    } else if (which == 2) {
                                        mMind.setSound(Mind.SOUND_DEFAULT_SYSTEM);

                                        updateSoundName();
                                    } else {
                                        // The picked sound comes back through onPermissionGranted,
                                        // then the picker, then onActivityResult.
                                        mPermissionsDelegate.checkPermissions(true);
                                    }
                                }
                            });

                    builder.create().show();
                }
            }
        });

        res.findViewById(R.id.bSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike saveData, this writes even when isChanged is false. It then leaves the
                // editor, popping the back stack if it has entries and otherwise finishing the
                // activity.
                if (getActivity() != null) {
                    SQLiteDatabase db = DatabaseHelper.getInstance(getActivity()).getWritableDatabase();
                    mMind.save(getActivity(), db, false);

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

    @Override
    public void saveData(Context ctx) {
        // Skips the write when no Mind is loaded or it reports no changes.
        if (mMind != null && mMind.isChanged()) {
            SQLiteDatabase db = DatabaseHelper.getInstance(ctx).getWritableDatabase();

            mMind.save(ctx, db, false);
        }
    }

    /**
     * Chooses the label from getOwnSound. An empty or null value, or SOUND_DEFAULT_OLD, shows
     * sounds[0]; SOUND_DEFAULT_NEW shows sounds[1]; SOUND_DEFAULT_SYSTEM shows sounds[2]. Anything
     * else is treated as a picked URI string and shown through mind_sound_custom.
     */
    private void updateSoundName() {
        View v = getView();

        if (v != null && mMind != null) {
            String[] sounds = getResources().getStringArray(R.array.sound_options);

            if (TextUtils.isEmpty(mMind.getOwnSound()) ||
                mMind.getOwnSound().equals(Mind.SOUND_DEFAULT_OLD)
            ) {
                ((TextView)v.findViewById(R.id.tvSectionSoundName))
                        .setText(getString(R.string.mind_sound_name, sounds[0]));
            } else if (mMind.getOwnSound().equals(Mind.SOUND_DEFAULT_NEW)) {
                ((TextView)v.findViewById(R.id.tvSectionSoundName))
                        .setText(getString(R.string.mind_sound_name, sounds[1]));
            } else if (mMind.getOwnSound().equals(Mind.SOUND_DEFAULT_SYSTEM)) {
                ((TextView)v.findViewById(R.id.tvSectionSoundName))
                        .setText(getString(R.string.mind_sound_name, sounds[2]));
            } else {
                String[] soundSections = mMind.getOwnSound().split("/");

                ((TextView)v.findViewById(R.id.tvSectionSoundName))
                        .setText(getString(R.string.mind_sound_name,
                                getString(R.string.mind_sound_custom, soundSections[soundSections.length - 1])));
            }
        }
    }

    /**
     * Quick Minds hide the sound, repeat-days and date sections and instead show the
     * copy_as_advanced button; the other fields are filled either way.
     */
    private void setMindData() {
        View v;

        v = getView();

        if (v != null && mMind != null) {
            boolean quick = mMind.isQuick();

            v.findViewById(R.id.card_sound).setVisibility(quick ? View.GONE : View.VISIBLE);
            v.findViewById(R.id.card_repeat_days).setVisibility(quick ? View.GONE : View.VISIBLE);
            v.findViewById(R.id.date_group).setVisibility(quick ? View.GONE : View.VISIBLE);
            v.findViewById(R.id.copy_as_advanced).setVisibility(quick ? View.VISIBLE : View.GONE);

            if (quick) {
                v.findViewById(R.id.copy_as_advanced).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // -1 is the id onResume treats as "no stored Mind". After converting to
                        // advanced, setMindData runs again so the hidden sections appear.
                        mMind.setId(-1L);
                        mMind.setAdvanced();

                        setMindData();

                        if (getView() != null) {
                            // Clears the shared-element name so the copied Mind no longer shares a
                            // transition with the list item it came from.
                            ViewCompat.setTransitionName(getView().findViewById(R.id.tvMindName), null);
                        }
                    }
                });
            }

            ((TextView)v.findViewById(R.id.tvMindName)).setText(mMind.getName());
            ((Spinner)v.findViewById(R.id.sPatternName)).setSelection(
                    mPatterns.findIndexById(mMind.getPatternId()),
                    false
            );

            // Restores the tab from the stored bits without changing them; if both day bits are
            // set, the week tab wins.
            if ((mMind.getRepeatType() & Mind.REPEAT_DAY_OF_WEEK) != 0) {
                changeScheduleTab(R.id.bTypeDayOfWeek, false);
            } else if ((mMind.getRepeatType() & Mind.REPEAT_DAY_OF_MONTH) != 0) {
                changeScheduleTab(R.id.bTypeDayOfMonth, false);
            }

            // The time and date controls write back separately, through setScheduledAtTime and
            // setScheduledAtDate, so changing one keeps the other part of the schedule.
            DateUiUtils.setTimeControl(v, R.id.npHrs, R.id.npMins, R.id.tvAmPm, R.id.timePicker,
                    mMind.getScheduledAt().getTime(), new DateUiUtils.OnDateChangeListener() {
                        @Override
                        public void onDateChange(Date newDate) {
                            Calendar res;

                            res = Calendar.getInstance();
                            res.setTime(newDate);
                            mMind.setScheduledAtTime(res);
                        }
                    });

            DateUiUtils.setDateControl(v, R.id.npFirst, R.id.npSecond, R.id.npThird, R.id.datePicker,
                    mMind.getScheduledAt().getTime(), new DateUiUtils.OnDateChangeListener() {
                        @Override
                        public void onDateChange(Date newDate) {
                            Calendar res;

                            res = Calendar.getInstance();
                            res.setTime(newDate);
                            mMind.setScheduledAtDate(res);
                        }
                    });

            // A new repeat fragment sharing mMind replaces the old one on every call, including
            // each resume.
            MindEditorRepeatFragment repeat = new MindEditorRepeatFragment();
            repeat.setMind(mMind);

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.flRepeatFragmentWrapper, repeat);
            ft.commitAllowingStateLoss();

            updateSoundName();
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, including a return from the ringtone picker or the patterns
        // manager.
        super.onResume();

        if (getActivity() != null) {
            SQLiteDatabase db = DatabaseHelper.getInstance(getActivity()).getWritableDatabase();

            // Without arguments the editor creates a new quick Mind.
            long mindId = -1;
            boolean quickMind = true;

            if (getArguments() != null) {
                mindId = getArguments().getLong(ARG_OBJECT_ID, -1);
                quickMind = getArguments().getBoolean(EXTRA_MIND_QUICK, true);
            }

            mPatterns = new Patterns();

            // Reloads or re-creates the Mind unless it holds unsaved edits, so pending edits
            // survive a trip to another screen.
            if (mMind == null || !mMind.isChanged()) {
                mMind = new Mind();

                if (mindId < 0) {
                    mMind.initDefaults(getActivity(), quickMind);
                } else {
                    if (!mMind.load(mindId, db)) {
                        Toast.makeText(getActivity(), R.string.mind_unavailable, Toast.LENGTH_LONG).show();
                        ((BaseListActivity)getActivity()).cancelEditor();

                        return;
                    }
                }
            } else {
                // The edited copy is kept, but the stored record is still checked; if it can no
                // longer be loaded, the editor closes and tmp is discarded.
                if (mindId > 0) {
                    Mind tmp = new Mind();

                    if (!tmp.load(mindId, db)) {
                        Toast.makeText(getActivity(), R.string.mind_unavailable, Toast.LENGTH_LONG).show();
                        ((BaseListActivity)getActivity()).cancelEditor();

                        return;
                    }
                }
            }

            // Patterns are reloaded on each resume so changes made in the patterns manager appear
            // in the spinner.
            Cursor c = db.rawQuery("select * from patterns order by order_num asc", null);
            mPatterns.loadFromCursor(c);
            c.close();

            // With no patterns, setMindData is skipped and the views stay unfilled.
            if (mPatterns.size() == 0) {
                // no patterns, nothing to edit
            } else {
                Spinner patterns = (Spinner) getView().findViewById(R.id.sPatternName);
                PatternsDropdownAdapter adapter = (PatternsDropdownAdapter) patterns.getAdapter();

                // The adapter is created once; later resumes only swap in the new pattern list.
                if (adapter == null) {
                    adapter = new PatternsDropdownAdapter(getActivity().getApplicationContext(), mPatterns);

                    patterns.setAdapter(adapter);
                } else {
                    adapter.updateData(mPatterns);
                }

                setMindData();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The delegate asks for READ_EXTERNAL_STORAGE and reports the outcome through the listener
        // below.
        mPermissionsDelegate = new RuntimePermissionsDelegate(
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, this
        );
        mPermissionsDelegate.setOnPermissionsListener(new RuntimePermissionsDelegate.OnPermissionsListener() {
            @Override
            public void onPermissionDenied() {

            }

            @Override
            public void onPermissionGranted() {
                Intent intent;

                intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(
                        RingtoneManager.EXTRA_RINGTONE_TITLE,
                        getString(R.string.sound_chooser)
                );
                // A null existing URI opens the picker with nothing preselected.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);

                // Request code 1 is the value onActivityResult checks.
                startActivityForResult(intent, 1);
            }

            @Override
            public void onPermissionRationale() {

            }
        });

        if (getView() != null) {
            ((Spinner) getView().findViewById(R.id.sPatternName)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (getView() != null) {
                        Spinner patterns = (Spinner) getView().findViewById(R.id.sPatternName);

                        // non-positive id opens the patterns manager and restores the current selection
                        if (id <= 0) {
                            patterns.setSelection(
                                    mPatterns.findIndexById(mMind.getPatternId()),
                                    false
                            );

                            if (getActivity() != null) {
                                Intent patternsManager = new Intent(getActivity(), PatternsActivity.class);

                                getActivity().startActivity(patternsManager);
                            }
                        } else if (id != mMind.getPatternId()) {
                            mMind.setPattern(id);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (mPermissionsDelegate != null) {
            mPermissionsDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
