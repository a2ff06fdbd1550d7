/*
 * Main screen: a toolbar titled with today's date, a MindsPagerFragment in data_holder, and a
 * floating menu whose quick and advanced add buttons open the mind editor. While the activity is
 * resumed, a ClockTask ticks once a second and, on each minute change, retitles the toolbar and
 * asks the pager to refresh its lists. The list operations reload, refresh, restore and remove are
 * forwarded to whatever fragment sits in data_holder. onCreate also migrates an old volume
 * preference and counts launches for a rating prompt, and the toolbar menu links to the
 * missed-triggers, settings and patterns screens.
 */
package com.galsara.apps.remind.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.galsara.apps.remind.R;
import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.ui.activities.base.BaseListActivity;
import com.galsara.apps.remind.ui.fragments.EditorFragment;
import com.galsara.apps.remind.ui.fragments.MindEditorFragment;
import com.galsara.apps.remind.ui.fragments.MindsPagerFragment;
import com.galsara.apps.remind.ui.fragments.PreferencesFragment;
import com.galsara.apps.remind.utils.GraphicsUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

public class MindsActivity extends BaseListActivity {

    /**
     * Preference keys for the launch counter and for turning the rating prompt off for good.
     */
    private static final String PREF_LAUNCH_COUNT = "launch_count";
    private static final String PREF_DISABLE_PROMPT = "disable_prompt";
    /**
     * With both at 10, the prompt appears on launches 20, 30, 40 and so on: launch 10 fails cnt >
     * 10, and launch 15 fails cnt % 10 == 0.
     */
    private static final int LAUNCH_MIN_PROMPT = 10;
    private static final int LAUNCH_RE_PROMPT = 10;

    /**
     * Background ticker, created in onResume and cancelled and dropped in onPause, so at most one
     * runs while the activity is in front.
     */
    private ClockTask mClock;
    /**
     * Kept so onDetailsChanged can hide these items; they are assigned in onCreateMenu.
     */
    private MenuItem mMiPreferences;
    private MenuItem mMiPatterns;
    private MenuItem mMiTriggered;
    private DateFormat mTimeFormat;
    private DateFormat mDateFormat;

    @Override
    public int getPrimaryColor() {
        return getResources().getColor(R.color.main);
    }

    @Override
    protected boolean needsBackToClose() {
        return false;
    }

    @Override
    protected String getCaption() {
        // The caption is the current date in the user's locale date format, the same text the
        // clock writes into the toolbar.
        return mDateFormat.format(Calendar.getInstance().getTime());
    }

    @Override
    public void reloadList() {
        // findFragmentById returns null when the container is empty, and instanceof is false for
        // null, so these forwarders do nothing until the pager fragment is attached.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.data_holder);
        if (f instanceof MindsPagerFragment) ((MindsPagerFragment) f).reloadAllLists();
    }

    private void refreshAllLists() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.data_holder);
        if (f instanceof MindsPagerFragment) ((MindsPagerFragment) f).refreshAllLists();
    }

    public void restoreMind() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.data_holder);
        if (f instanceof MindsPagerFragment) ((MindsPagerFragment) f).restoreMind();
    }

    public void removeMind(Mind mind) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.data_holder);
        if (f instanceof MindsPagerFragment) ((MindsPagerFragment) f).removeMind(mind);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate so that mDateFormat is ready if the base class calls
        // getCaption during its own setup.
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        mDateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());

        super.onCreate(savedInstanceState);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // One-time migration: the old boolean flag becomes the alarm choice of the respect-volume
        // preference and is cleared in the same commit, so later launches skip this branch.
        if (prefs.getBoolean("s_respect_alarm_volume", false))
            prefs.edit().putString(PreferencesFragment.RESPECT_VOLUME_PREF, PreferencesFragment.RESPECT_VOLUME_ALARM).putBoolean("s_respect_alarm_volume", false).commit();
        setContentView(R.layout.ac_minds);

        configureToolbar();

        View.OnClickListener addListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((FloatingActionsMenu) findViewById(R.id.floating_button)).collapse();
                // Both add buttons share this listener; the editor opens 150 ms after the collapse
                // call, and the quick flag is true only when the clicked view is fabAddQuick.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bundle extras = new Bundle();
                        extras.putBoolean(MindEditorFragment.EXTRA_MIND_QUICK, v.getId() == R.id.fabAddQuick);
                        openEditor(EditorFragment.EDITOR_TYPE_MIND, -1, extras);
                    }
                }, 150);
            }
        };
        findViewById(R.id.fabAddQuick).setOnClickListener(addListener);
        findViewById(R.id.fabAddAdvanced).setOnClickListener(addListener);

        // app launch counting
        int cnt = prefs.getInt(PREF_LAUNCH_COUNT, 0);
        // The counter rises on every onCreate call, before the editor check, so launches that show
        // an editor still count towards the next prompt.
        cnt++;
        prefs.edit().putInt(PREF_LAUNCH_COUNT, cnt).commit();
        // The prompt is only considered when getEditorFragment returns null.
        if (getEditorFragment() == null) {
            boolean disabled = prefs.getBoolean(PREF_DISABLE_PROMPT, false);
            // Once the disable flag is set the prompt never returns; otherwise a dialog closed
            // without a choice comes back ten launches later.
            if (!disabled && cnt > LAUNCH_MIN_PROMPT && cnt % LAUNCH_RE_PROMPT == 0) {
                AlertDialog d = new AlertDialog.Builder(this)
                        .setMessage(R.string.rate_message)
                        .setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The disable flag is written only after startActivity succeeds;
                                // if no app handles the view intent, the exception skips it, a
                                // toast appears, and the prompt stays active.
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galsara.apps.remind")));
                                    prefs.edit().putBoolean(PREF_DISABLE_PROMPT, true).commit();
                                } catch (Exception e) {
                                    Toast.makeText(MindsActivity.this, getString(R.string.no_market), Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.rate_disable, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putBoolean(PREF_DISABLE_PROMPT, true).commit();
                            }
                        })
                        .show();
                // The buttons are styled on the dialog returned by show(), using this screen's
                // primary color.
                GraphicsUtils.styleMaterialDialogButtons(d, getPrimaryColor());
            }
        }

        // Adds the pager only when data_holder is empty, so a fragment restored by the fragment
        // manager after recreation is kept rather than replaced.
        if (getSupportFragmentManager().findFragmentById(R.id.data_holder) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.data_holder, new MindsPagerFragment());
            ft.commitAllowingStateLoss();
        }
    }

    private void configureToolbar() {
        // The title is set to today's date only when getEditorFragment returns null; the clock
        // task keeps it current afterwards.
        if (getEditorFragment() == null) {
            Date d = new Date(System.currentTimeMillis());
            Toolbar tb = (Toolbar) findViewById(R.id.tbMain);
            tb.setTitle(mDateFormat.format(d));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mClock = new ClockTask();
        mClock.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cancel(true) interrupts the sleeping worker, and its loop then sees isCancelled and
        // ends.
        mClock.cancel(true);
        mClock = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the floating menu is expanded, a press that starts outside all of its children
        // collapses it and is consumed, so the view underneath never sees that touch; presses on a
        // child, or any event while collapsed, pass through normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            FloatingActionsMenu fm = (FloatingActionsMenu) findViewById(R.id.floating_button);
            if (fm.isExpanded()) {
                Rect viewRect = new Rect();
                boolean contains = false;
                // Raw screen coordinates are compared with each child's global visible rect,
                // stopping at the first hit.
                for (int i = 0; i < fm.getChildCount() && !contains; i++) {
                    fm.getChildAt(i).getGlobalVisibleRect(viewRect);
                    if (viewRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                        contains = true;
                    }
                }
                if (!contains) {
                    fm.collapse();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onStop() {
        // Leaving the screen collapses the floating menu, so it is closed when the user comes
        // back.
        super.onStop();
        ((FloatingActionsMenu) findViewById(R.id.floating_button)).collapse();
    }

    @Override
    protected void onDetailsChanged(boolean shown) {
        super.onDetailsChanged(shown);
        // The three screen links are hidden while details are shown and shown again when they
        // close.
        mMiPatterns.setVisible(!shown);
        mMiPreferences.setVisible(!shown);
        mMiTriggered.setVisible(!shown);
    }

    @Override
    protected void onCreateMenu(Menu menu) {
        super.onCreateMenu(menu);

        // Each item is always shown as an action, opens its own screen with a plain intent, and
        // returns true to mark the click handled.
        mMiTriggered = menu.add(R.string.action_bar_missed);
        mMiTriggered.setIcon(R.drawable.ic_tb_missed);
        MenuItemCompat.setShowAsAction(mMiTriggered, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        mMiTriggered.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent st = new Intent(MindsActivity.this, TriggeredStatsActivity.class);
                startActivity(st);
                return true;
            }
        });

        mMiPreferences = menu.add(R.string.action_bar_prefs);
        mMiPreferences.setIcon(R.drawable.ic_settings);
        MenuItemCompat.setShowAsAction(mMiPreferences, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        mMiPreferences.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent st = new Intent(MindsActivity.this, SettingsActivity.class);
                startActivity(st);
                return true;
            }
        });

        mMiPatterns = menu.add(R.string.action_bar_patterns);
        mMiPatterns.setIcon(R.drawable.ic_patterns);
        MenuItemCompat.setShowAsAction(mMiPatterns, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        mMiPatterns.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent st = new Intent(MindsActivity.this, PatternsActivity.class);
                startActivity(st);
                return true;
            }
        });
    }

    /**
     * Sleeps off the UI thread and does the visible work in onProgressUpdate, which runs on the UI
     * thread.
     */
    private class ClockTask extends AsyncTask<Void, Void, Void> {

        // last minute the toolbar and lists were refreshed for
        private int mLastMinute;

        @Override
        protected void onProgressUpdate(Void... arg0) {
            Calendar d = Calendar.getInstance();
            // Only the minute field is compared: from 10:05:59 to 10:06:00 it changes from 5 to 6
            // and triggers a refresh, while ticks within the same minute do nothing. While an
            // editor is open mLastMinute is left alone, so the first tick after it closes
            // refreshes.
            if (mLastMinute != d.get(Calendar.MINUTE) && getEditorFragment() == null) {
                Toolbar tb = getToolbar();
                tb.setTitle(mDateFormat.format(d.getTime()));
                refreshAllLists();
                mLastMinute = d.get(Calendar.MINUTE);
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // -1 never equals a real minute (0 to 59), so the first tick always refreshes.
            mLastMinute = -1;
            while (!isCancelled()) {
                try {
                    Thread.sleep(1000);
                    publishProgress();
                } catch (InterruptedException e) {
                    // An interrupt is swallowed here, and the loop condition decides whether to
                    // stop.
                    publishProgress();
                }
            }
            return null;
        }
    }
}
