/*
 * Opens MindInfoActivity for one-off reminders saved with a given time, passing the id as
 * "mind_id", and checks its text views. These cover the repeat description, next and last times,
 * the ticking time left, the pattern data and the enable button. open rebuilds the activity each
 * time and returns the repeat-type text, so it is called again after each toggle finishes the
 * previous activity. Expected strings are built with the same date and time formats the device
 * uses, so they match its locale.
 */
package com.galsara.apps.remind.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.TestSupport;
import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.ui.activities.MindInfoActivity;
import com.galsara.apps.remind.ui.activities.MindsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MindInfoFragmentTest {
	private SQLiteDatabase db;
	private MindInfoActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStatics();
		db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	private Mind mind(String name, Calendar at) {
		Mind m = TestSupport.oneOff(name);
		m.setScheduledAt(at);
		m.save(RuntimeEnvironment.getApplication(), db, true);
		return m;
	}

	private String open(long id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MindInfoActivity.class).putExtra("mind_id", id);
		activity = Robolectric.buildActivity(MindInfoActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return text(R.id.tvRepeatType);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsReminderAndToggles() throws Exception {
		Calendar at = Calendar.getInstance();
		// 51 hours is 2 d 3 h; the moments that pass before the text is read leave 2 d 2 h 59 min
		// plus seconds, which the regex below accepts.
		at.setTimeInMillis(at.getTimeInMillis() + TimeUnit.HOURS.toMillis(51));
		Mind m = mind("Walk", at);
		DateFormat df = android.text.format.DateFormat.getDateFormat(RuntimeEnvironment.getApplication());
		DateFormat tf = android.text.format.DateFormat.getTimeFormat(RuntimeEnvironment.getApplication());
		String day = df.format(m.getNextScheduledTime().getTime());
		String time = tf.format(m.getNextScheduledTime().getTime());

		assertEquals("Once on " + day + " at " + time, open(m.getId()));
		assertEquals("Walk", ((TextView) activity.findViewById(android.R.id.title)).getText().toString());
		assertEquals("Next: " + day + " " + time, text(R.id.tvNext));
		assertEquals("Last: unknown", text(R.id.tvLast));
		String left = text(R.id.tvLeft);
		assertTrue(left, left.matches("Time left: 2 d 2 h 5\\d min \\d+ s"));
		// Real time must pass and the looper must run its one-second tick before the countdown
		// text changes.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertNotEquals(left, text(R.id.tvLeft));

		assertEquals("1", text(R.id.tvPatternDescriptionCount));
		TextView count = (TextView) activity.findViewById(R.id.tvPatternDescriptionCount);
		// Index 2 of the compound drawables is the right-hand one.
		assertEquals(R.drawable.ic_pattern_vol_high, shadowOf(count.getCompoundDrawables()[2]).getCreatedFromResId());
		activity.findViewById(R.id.rlPatternData).performClick();
		// A tap on the pattern area toasts the full pattern description, with its <br> breaks
		// turned into plain text by fromHtml.
		assertEquals(Html.fromHtml(m.getPattern(activity).getFullStringDescription(activity, "<br>")).toString(),
				ShadowToast.getTextOfLatestToast());

		assertEquals("Disable", text(R.id.enable));
		activity.findViewById(R.id.enable).performClick();
		// Toggling saves the new state and finishes the activity.
		assertTrue(activity.isFinishing());
		Mind saved = new Mind();
		saved.load(m.getId(), db);
		assertFalse(saved.isActive());

		open(m.getId());
		assertEquals("This reminder is disabled", text(R.id.tvLeft));
		assertEquals("Next: none", text(R.id.tvNext));
		activity.findViewById(R.id.bEdit).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(MindsActivity.class.getName(), edit.getComponent().getClassName());
		// The edit intent targets MindsActivity, which opens straight into MindEditorFragment.
		MindsActivity editor = Robolectric.buildActivity(MindsActivity.class, edit).setup().get();
		assertTrue(editor.getSupportFragmentManager().findFragmentByTag("editor_tag") instanceof MindEditorFragment);

		open(m.getId());
		assertEquals("Enable", text(R.id.enable));
		activity.findViewById(R.id.enable).performClick();
		assertTrue(activity.isFinishing());
		saved.load(m.getId(), db);
		assertTrue(saved.isActive());
	}

	@Test
	public void describesRepeats() {
		Calendar at = Calendar.getInstance();
		// A fixed future date keeps the described times the same on every run.
		at.set(2030, Calendar.MARCH, 4, 10, 0);
		Mind m = mind("Week", at);
		m.setRepeatType(Mind.REPEAT_DAY_OF_WEEK | Mind.REPEAT_EVERY);
		// Days 2 | 8 read as "Mon, Wed"; interval 2 with unit ordinal 1 reads as "Every 2 hours",
		// and the 22:00–7:30 window as "paused from ... to ...".
		m.setRepeatDays(2 | 8);
		m.setRepeatInterval(2);
		m.setRepeatUnitsOrd(1);
		m.setIsSleepTime(true);
		m.setSleepTimeFrom(22, 0);
		m.setSleepTimeTo(7, 30);
		m.save(RuntimeEnvironment.getApplication(), db, true);
		Mind d = mind("Month", at);
		d.setRepeatType(Mind.REPEAT_DAY_OF_MONTH);
		// Bits 0 and 14 of the day-of-month mask read as days 1 and 15.
		d.setRepeatDaysOfMonth(1 | 1 << 14);
		d.save(RuntimeEnvironment.getApplication(), db, true);
		// Recording a last trigger time makes tvLast show a date instead of "unknown".
		d.setLastTriggerTime(db);
		DateFormat df = android.text.format.DateFormat.getDateFormat(RuntimeEnvironment.getApplication());
		DateFormat tf = android.text.format.DateFormat.getTimeFormat(RuntimeEnvironment.getApplication());
		String time = tf.format(at.getTime());
		Calendar c = Calendar.getInstance();
		// The year and day in c are only there to format times of day for the sleep window.
		c.set(2000, 0, 1, 22, 0);
		String from = tf.format(c.getTime());
		c.set(2000, 0, 1, 7, 30);

		assertEquals("Every Mon, Wed at " + time + " Every 2 hours from " + df.format(at.getTime()) + " " + time
				+ ", paused from " + from + " to " + tf.format(c.getTime()), open(m.getId()));
		assertEquals("On days 1, 15 of the month at " + time, open(d.getId()));
		assertEquals("Last: " + df.format(d.getLastTriggerTime().getTime()) + " " + tf.format(d.getLastTriggerTime().getTime()),
				text(R.id.tvLast));
	}
}
