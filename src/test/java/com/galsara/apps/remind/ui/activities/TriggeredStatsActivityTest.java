/*
 * Tests TriggeredStatsActivity under Robolectric using reminders saved through TestSupport.oneOff
 * and rows inserted into the triggers table. The screen lists one row per reminder, with its
 * trigger times newest first, and puts an ad row at position 1. The tests cover dismissing one
 * reminder's triggers, reloading on the update broadcast, opening reminder info, up navigation,
 * clearing all, and closing when nothing is left or a reset broadcast arrives. The list is laid
 * out by hand after each change so rows can be reached by adapter position.
 */
package com.galsara.apps.remind.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.TestSupport;
import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TriggeredStatsActivityTest {
	private SQLiteDatabase db;
	private TriggeredStatsActivity activity;
	private RecyclerView list;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStatics();
		db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	private long mind(String name) {
		// save returns the new reminder's id, which trigger() uses as mindId.
		return TestSupport.oneOff(name).save(RuntimeEnvironment.getApplication(), db, true);
	}

	/**
	 * Inserts one trigger minutesAgo in the past and returns its time, so the test can build the
	 * expected date text.
	 */
	private Calendar trigger(long mindId, int minutesAgo) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, -minutesAgo);
		ContentValues v = new ContentValues();
		v.put("mindId", mindId);
		v.put("trigger_time", com.galsara.common.DateUtils.dateToDatabaseFormat(c));
		db.insert("triggers", null, v);
		return c;
	}

	private void open() {
		activity = Robolectric.buildActivity(TriggeredStatsActivity.class).setup().get();
		list = (RecyclerView) activity.findViewById(android.R.id.list);
		layout();
	}

	/** lays the list out tall enough for every row */
	private void layout() {
		// The 2000-pixel height fits every row, so findViewHolderForAdapterPosition finds each
		// one.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
	}

	private View row(int position) {
		// Gives null for a position that is not laid out, so callers run layout() first.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	private long triggers(long mindId) {
		return DatabaseUtils.queryNumEntries(db, "triggers", "mindId = ?", new String[]{String.valueOf(mindId)});
	}

	@Test
	public void listsTriggeredRemindersAndDismissesOne() {
		long a = mind("Alpha");
		long b = mind("Beta");
		Calendar a1 = trigger(a, 300);
		Calendar b1 = trigger(b, 200);
		Calendar a2 = trigger(a, 100);
		open();
		DateFormat f = DateUtils.getDefaultDateTimeFormat(activity);

		assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());
		// Two reminder rows plus the ad row at position 1.
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Alpha", text(0, R.id.name));
		// Alpha's two triggers are listed newest first, 100 then 300 minutes ago, one per line.
		assertEquals(f.format(a2.getTime()) + "\n" + f.format(a1.getTime()), text(0, R.id.time));
		assertNotNull(row(1).findViewById(R.id.adView));
		assertEquals("Beta", text(2, R.id.name));
		assertEquals(f.format(b1.getTime()), text(2, R.id.time));

		// Dismissing Alpha removes both of its triggers, leaving Beta; the screen stays open
		// because a row remains.
		row(0).findViewById(R.id.dismiss).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		layout();
		assertEquals(0, triggers(a));
		assertEquals(1, triggers(b));
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Beta", text(0, R.id.name));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void dismissPastTheAdRow() {
		trigger(mind("Gamma"), 300);
		trigger(mind("Beta"), 200);
		trigger(mind("Alpha"), 100);
		open();
		// Position 3 is the third reminder because the ad row takes position 1.
		row(3).findViewById(R.id.dismiss).performClick();
		// the rows as the adapter leaves them, before the broadcast reloads the screen
		layout();
		// Beta stays at position 2 once the row after it is gone.
		assertEquals("Beta", text(2, R.id.name));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void followsBroadcastsOpensInfoAndCloses() {
		// Choosing "Missed reminders" in the main screen's menu starts this screen.
		MindsActivity main = Robolectric.buildActivity(MindsActivity.class).setup().get();
		Menu menu = ((Toolbar) main.findViewById(R.id.tbMain)).getMenu();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals("Missed reminders"))
				((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
		assertEquals(TriggeredStatsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		long a = mind("Alpha");
		trigger(a, 100);
		open();
		// Clicking a row opens MindInfoActivity with that reminder's id.
		row(0).performClick();
		Intent info = shadowOf(activity).getNextStartedActivity();
		assertEquals(MindInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(a, info.getLongExtra("mind_id", -1));

		trigger(mind("Beta"), 50);
		// The update broadcast reloads the list, bringing in Beta, whose trigger is newer at 50
		// minutes ago.
		activity.sendBroadcast(new Intent(Mind.INTENT_ACTION_AFTER_UPDATE));
		shadowOf(Looper.getMainLooper()).idle();
		layout();
		assertEquals("Beta", text(0, R.id.name));
		// the rows' buttons share the id, so the screen's own button is found as the layout's last view
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.tbMain).getParent();
		// The clear-all button deletes every trigger and finishes the screen.
		root.getChildAt(root.getChildCount() - 1).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "triggers"));

		open();
		assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
		Toolbar tb = (Toolbar) activity.findViewById(R.id.tbMain);
		// Clicks every toolbar child, including the navigation button, which starts MindsActivity
		// with CLEAR_TOP and finishes this screen.
		for (int i = 0; i < tb.getChildCount(); i++)
			tb.getChildAt(i).performClick();
		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals(MindsActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());

		trigger(a, 10);
		open();
		// Dismissing the only row finishes the screen.
		row(0).findViewById(R.id.dismiss).performClick();
		assertTrue(activity.isFinishing());

		trigger(a, 5);
		open();
		// A reminder broadcast with the reset extra clears all triggers and finishes the screen.
		activity.sendBroadcast(new Intent(Mind.INTENT_ACTION).putExtra(Mind.INTENT_RESET_FIELD, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "triggers"));
	}
}
