/*
 * Tests MindsActivity under Robolectric by writing reminder rows straight into the minds table and
 * then launching the screen. Each tab of the ViewPager is rendered as text rows, one per reminder.
 * The tests also cover the rating prompt, which depends on the launch_count preference, the
 * toolbar actions, the floating add menu, and the clock that rewrites the toolbar title. Each
 * launched controller is remembered so that tearDown pauses it, which is what stops a running
 * clock task before the next test.
 */
package com.galsara.apps.remind.ui.activities;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.TestSupport;
import com.galsara.apps.remind.ui.activities.base.BaseListActivity;
import com.galsara.apps.remind.ui.fragments.MindsPagerFragment;
import com.galsara.common.DateUtils;

import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 1200dp-tall screen gives each list room, so rows() sees every inserted reminder as a
 * laid-out child.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MindsActivityTest {
	/**
	 * Holds every controller that launch() built, including those built by prompt(), so tearDown
	 * pauses them all.
	 */
	private final List<ActivityController<MindsActivity>> launched = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Reset before the executor override, so the pool set next is not undone within this test.
		TestSupport.resetStatics();
		// Clock tasks loop until paused: a pool keeps one left running elsewhere from holding ours.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
	}

	@After
	public void tearDown() {
		// Pausing stops each activity's clock task, which would otherwise keep running on the
		// shared pool.
		for (ActivityController<MindsActivity> c : launched) c.pause();
	}

	private MindsActivity launch(Intent intent) {
		// setup() takes the activity through create, start and resume; idling the main looper then
		// runs posted work, such as list loading and prompt dialogs.
		ActivityController<MindsActivity> c = Robolectric.buildActivity(MindsActivity.class, intent).setup();
		launched.add(c);
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/**
	 * Writes a row with no app logic involved: both schedule_time and next_trigger are hoursAhead
	 * from now, and triggered adds a last_trigger of now.
	 */
	private static void insert(String name, boolean active, boolean dead, int hoursAhead, boolean triggered) {
		Calendar next = Calendar.getInstance();
		next.add(Calendar.HOUR_OF_DAY, hoursAhead);
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("active", active);
		cv.put("dead", dead);
		cv.put("quick_alarm", true);
		cv.put("patternId", 1);
		cv.put("schedule_time", DateUtils.dateToDatabaseFormat(next));
		cv.put("next_trigger", DateUtils.dateToDatabaseFormat(next));
		if (triggered) cv.put("last_trigger", DateUtils.dateToDatabaseFormat(Calendar.getInstance()));
		DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("minds", null, cv);
	}

	private static RecyclerView page(MindsActivity a, int page) {
		// Switches tabs without animation and idles, so the page's fragment and list exist before
		// getItemCreated is read.
		MindsPagerFragment pager = (MindsPagerFragment) a.getSupportFragmentManager().findFragmentById(R.id.data_holder);
		ViewPager vp = (ViewPager) pager.getView().findViewById(R.id.pager);
		vp.setCurrentItem(page, false);
		shadowOf(Looper.getMainLooper()).idle();
		return (RecyclerView) ((MindsPagerFragment.PagerAdapter) vp.getAdapter())
				.getItemCreated(page).getView().findViewById(android.R.id.list);
	}

	/** Each row of the page as "name|time left", "|i" for italics, or "AD" for the ad row. */
	private static List<String> rows(MindsActivity a, int page) {
		RecyclerView rv = page(a, page);
		List<String> res = new ArrayList<>();
		for (int i = 0; i < rv.getChildCount(); i++) {
			TextView name = (TextView) rv.getChildAt(i).findViewById(R.id.name);
			TextView desc = (TextView) rv.getChildAt(i).findViewById(R.id.description);
			// Only the ad row lacks a name view, so a null lookup marks it.
			res.add(name == null ? "AD" : name.getText() + "|" + desc.getText()
					+ (name.getTypeface() != null && name.getTypeface().getStyle() == Typeface.ITALIC ? "|i" : ""));
		}
		return res;
	}

	@Test
	public void tabsListTheirReminders() {
		insert("Soon", true, false, 2, false);
		// A null name shows as the unnamed_mind text, with the inactive label, in italics.
		insert(null, false, false, 1, false);
		insert("Gone", true, true, -3, true);
		insert("Later", true, false, 5, false);
		MindsActivity a = launch(null);

		// The screen opens on tab 1.
		assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		// Tab 1 holds active reminders that are not dead, with Soon (2 h) before Later (5 h).
		assertEquals("[Soon|in 2 h 0 min, Later|in 5 h 0 min]", rows(a, 1).toString());
		String unnamed = a.getString(R.string.unnamed_mind) + "|" + a.getString(R.string.inactive) + "|i";
		// Tab 3 holds the dead reminder, labelled with its last alarm, then the ad row.
		List<String> expired = rows(a, 3);
		assertEquals(2, expired.size());
		assertTrue(expired.get(0).startsWith("Gone|Last alarm: "));
		assertEquals("AD", expired.get(1));
		assertEquals("[" + unnamed + ", AD]", rows(a, 2).toString());
		// Tab 0 shows every reminder plus the ad row, in the order asserted here.
		assertEquals("[Later|in 5 h 0 min, " + expired.get(0) + ", AD, " + unnamed + ", Soon|in 2 h 0 min]",
				rows(a, 0).toString());
		// The empty text is hidden once a tab has rows.
		assertEquals(View.GONE, ((View) page(a, 0).getParent()).findViewById(android.R.id.empty).getVisibility());

		// Soon was the first row inserted, so its id is 1, and clicking it opens MindInfoActivity
		// for that id.
		page(a, 1).getChildAt(0).performClick();
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(MindInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(1L, info.getLongExtra("mind_id", 0));
	}

	@Test
	public void emptyTabsShowTheirEmptyText() {
		MindsActivity a = launch(null);
		// All four tabs are empty on a fresh database.
		for (int i = 0; i < 4; i++) {
			View list = page(a, i);
			assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(android.R.id.empty).getVisibility());
		}
	}

	/** Launches after launchesBefore launches; the rating prompt it shows, or null. */
	private AlertDialog prompt(int launchesBefore, Intent intent) {
		// Stored before launch so the activity sees launchesBefore prior launches; 19 makes this
		// the twentieth.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("launch_count", launchesBefore).commit();
		// Comparing with the dialog from before the launch keeps an earlier test step's dialog
		// from counting as a new prompt.
		Dialog before = ShadowDialog.getLatestDialog();
		launch(intent);
		Dialog d = ShadowDialog.getLatestDialog();
		return d != before && d.isShowing() ? (AlertDialog) d : null;
	}

	@Test
	public void ratingPromptFromTheTwentiethLaunchOnEveryTenth() {
		// The 10th and 19th launches show no prompt, and neither does the 20th when it opens for
		// editing a reminder.
		assertNull(prompt(9, null));
		assertNull(prompt(18, null));
		assertNull(prompt(19, BaseListActivity.getActivityIntentForEdit(RuntimeEnvironment.getApplication(), 1, -1)));

		// Once this is on, starting an activity that nothing resolves fails, so the positive
		// button ends with the no_market toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		prompt(19, null).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_market), ShadowToast.getTextOfLatestToast());

		// Registering a resolver for the store link lets the positive button start it on the 30th
		// launch.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galsara.apps.remind"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store";
		store.activityInfo.name = "Store";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);
		AlertDialog d = prompt(29, null);
		d.getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(market.getData(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
		// After the store opens, the 40th launch asks nothing.
		assertNull(prompt(39, null));

		// Clearing disable_prompt brings the prompt back on the 40th launch; declining it then
		// keeps the 50th launch quiet.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("disable_prompt", false).commit();
		prompt(39, null).getButton(Dialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(prompt(49, null));
	}

	@Test
	public void actionsAndFloatingMenuLeadToTheOtherScreens() {
		MindsActivity a = launch(null);
		Toolbar tb = (Toolbar) a.findViewById(R.id.tbMain);
		List<String> started = new ArrayList<>();
		// Clicks each action view in the toolbar's menu and records the activity it starts, in
		// menu order.
		for (int i = 0; i < tb.getChildCount(); i++) {
			if (!(tb.getChildAt(i) instanceof ActionMenuView)) continue;
			ActionMenuView actions = (ActionMenuView) tb.getChildAt(i);
			for (int j = 0; j < actions.getChildCount(); j++) {
				actions.getChildAt(j).performClick();
				started.add(shadowOf(a).getNextStartedActivity().getComponent().getShortClassName());
			}
		}
		assertEquals("[.ui.activities.TriggeredStatsActivity, .ui.activities.SettingsActivity, .ui.activities.PatternsActivity]",
				started.toString());

		FloatingActionsMenu menu = (FloatingActionsMenu) a.findViewById(R.id.floating_button);
		// The same checks run for both floating buttons; only the mind_quick argument of the
		// editor fragment differs.
		for (int id : new int[]{R.id.fabAddQuick, R.id.fabAddAdvanced}) {
			menu.expand();
			long t = SystemClock.uptimeMillis();
			// A down touch at (5, 300) must collapse the expanded menu.
			a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 300, 0));
			assertEquals(false, menu.isExpanded());
			menu.expand();
			a.findViewById(id).performClick();
			// Advances the main looper 200 ms so delayed work from the click runs before the
			// checks.
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			assertEquals(false, menu.isExpanded());
			assertEquals(id == R.id.fabAddQuick,
					a.getSupportFragmentManager().findFragmentByTag("editor_tag").getArguments().getBoolean("mind_quick"));
			// Closes the editor so the next loop pass starts with no editor_tag fragment.
			a.getSupportFragmentManager().popBackStackImmediate();
			assertNull(a.getSupportFragmentManager().findFragmentByTag("editor_tag"));
		}
	}

	@Test
	public void clockRefreshesTheToolbarDate() throws Exception {
		// Pausing right after setup stops the clock, so the "x" title cannot be overwritten before
		// resume restarts it.
		ActivityController<MindsActivity> c = Robolectric.buildActivity(MindsActivity.class).setup().pause();
		Toolbar tb = (Toolbar) c.get().findViewById(R.id.tbMain);
		tb.setTitle("x");
		launched.add(c.resume());
		// Waits up to 50 × 100 ms = 5 s for the clock task, idling the main looper each time so
		// any title update it posts is applied.
		for (int i = 0; i < 50 && "x".equals(tb.getTitle().toString()); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(android.text.format.DateFormat.getDateFormat(c.get()).format(new Date()), tb.getTitle().toString());
	}
}
