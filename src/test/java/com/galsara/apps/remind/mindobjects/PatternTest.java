/*
 * Tests Pattern under Robolectric in three areas: when setNextAlarm schedules the next alarm for a
 * reminder time, which volume it passes along, and the short and full descriptions of stored
 * patterns. The helper next() turns each schedule into a pair of seconds relative to the reminder
 * time and volume, which it reads back from the shadow AlarmManager. Patterns come from the stored
 * rows by id and are then changed through setters, so each case builds on the database that setUp
 * opens after resetting statics.
 */
package com.galsara.apps.remind.mindobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PatternTest {
	private Context ctx;
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		// Runs before getInstance so the database helper below is fetched only after TestSupport's
		// reset.
		TestSupport.resetStatics();
		ctx = RuntimeEnvironment.getApplication();
		db = DatabaseHelper.getInstance(ctx).getWritableDatabase();
	}

	/** Runs setNextAlarm for a time offsetSecs from now; returns {seconds from that time, volume}. */
	private long[] next(Pattern p, long offsetSecs) {
		// The shifted time is the reminder's own time, while the real clock decides which alarm is
		// still ahead; with offsetSecs 150 the reminder is 150 s away.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.SECOND, (int) offsetSecs);
		// A false return means the pattern has no alarm left, which the tests see as null.
		if (!p.setNextAlarm(at, new Mind(), ctx)) return null;
		// Reads back what setNextAlarm just scheduled; the alarm's PendingIntent carries the
		// volume extra, and -1 marks a missing extra.
		ShadowAlarmManager.ScheduledAlarm a = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		int volume = shadowOf(a.operation).getSavedIntent().getIntExtra(Mind.INTENT_VOLUME_FIELD, -1);
		// Rounding to whole seconds absorbs the milliseconds between building `at` and scheduling,
		// so 119.998 s reads as 120.
		return new long[] {Math.round((a.getTriggerAtMs() - at.getTimeInMillis()) / 1000.0), volume};
	}

	@Test
	public void setNextAlarmWalksPrealarmsThenGrowingIntervals() {
		Pattern p = new Pattern();
		p.load(4, db); // the stored "With pre-alarm" pattern, changed below
		p.setPrealarmCount(2);
		p.setPrealarmInterval(60);
		p.setAlarmCount(3);
		p.setInitialInterval(120);
		p.setIntervalDelta(60);
		p.setInitialVolume(1);
		p.setVolumeDelta(2);
		// earliest prealarm still ahead, at volume 2
		assertEquals(-120, next(p, 150)[0]);
		assertEquals(2, next(p, 150)[1]);
		// Prealarms fall at -120 and -60; with the reminder 90 s ahead, -120 is already 30 s past,
		// so -60 comes next.
		assertEquals(-60, next(p, 90)[0]);
		// the alarm itself, then alarms after 120 s and 120 + 180 s with rising volume
		assertEquals(0, next(p, 30)[0]);
		assertEquals(1, next(p, 30)[1]);
		// Sixty seconds after the alarm, the next one is one initial interval later, at 120 s,
		// with volume 1 + 2 = 3.
		assertEquals(120, next(p, -60)[0]);
		assertEquals(3, next(p, -60)[1]);
		// The interval grows by 60 to 180 s, so the third alarm is at 120 + 180 = 300 s, with
		// volume 1 + 2 + 2 = 5.
		assertEquals(300, next(p, -200)[0]);
		assertEquals(5, next(p, -200)[1]);
		// all three alarms are over
		assertEquals(null, next(p, -400));
		// a shrinking interval stops at 30 s; a count of 0 repeats without end
		p.setAlarmCount(0);
		p.setIntervalDelta(-100);
		// The intervals are 120, then 120 - 100 = 20, raised to 30, and then 30 again, so alarms
		// fall at 0, 120, 150 and 180; at 170 s past, the next is at 180.
		assertEquals(120 + 30 + 30, next(p, -170)[0]);
	}

	@Test
	public void setNextAlarmRespectsAlarmVolumeOnlyWhenSet() {
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// Level 2 sits below the stream maximum, so the two cases give different volumes.
		am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
		Pattern p = new Pattern();
		p.load(1, db); // one alarm at the maximum volume
		int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// With no preference stored, the pattern's own volume (the maximum) is used.
		assertEquals(max, next(p, 60)[1]);
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("s_respect_volume", "notif").commit();
		// "notif" leaves the alarm volume alone; only "alarm" makes it follow the alarm stream's
		// level of 2.
		assertEquals(max, next(p, 60)[1]);
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("s_respect_volume", "alarm").commit();
		assertEquals(2, next(p, 60)[1]);
	}

	@Test
	public void descriptions() {
		Patterns ps = new Patterns();
		ps.loadFromDatabase(db);
		// Patterns are looked up by database id; findIndexById maps the id to a list position.
		Pattern persistent = ps.getPattern(ps.findIndexById(5));
		// One leading dot per prealarm, then the alarm count, where the infinity sign means no
		// limit.
		assertEquals(".\u221E", persistent.getDescriptionCount());
		assertEquals("5:00(-0:30)", persistent.getDescriptionInterval());
		assertEquals("1 pre-alarm|alarms until dismissed|high volume|every 5 min 0 s|interval shrinks by 30 s",
				persistent.getFullStringDescription(ctx, "|"));
		Pattern six = ps.getPattern(ps.findIndexById(2));
		assertEquals("6", six.getDescriptionCount());
		assertEquals("10:00", six.getDescriptionInterval());
		assertEquals("6 alarms|low volume|every 10 min 0 s", six.getFullStringDescription(ctx, "|"));
		Pattern single = ps.getPattern(ps.findIndexById(1));
		// A single alarm has no interval to show.
		assertEquals("", single.getDescriptionInterval());
		assertEquals("1 alarm|high volume", single.getFullStringDescription(ctx, "|"));
		// many prealarms show at most four dots; the step shows from three alarms, rising volume wins
		six.setPrealarmCount(6);
		six.setIntervalDelta(75);
		six.setVolumeDelta(1);
		// Six prealarms still show only four dots.
		assertEquals("....6", six.getDescriptionCount());
		assertEquals("10:00(+1:15)", six.getDescriptionInterval());
		assertEquals("6 pre-alarms|6 alarms|rising volume|every 10 min 0 s|interval grows by 75 s",
				six.getFullStringDescription(ctx, "|"));
		// With two alarms the interval step is left out of the short description.
		six.setAlarmCount(2);
		assertEquals("10:00", six.getDescriptionInterval());
	}
}
