/*
 * Runs the reminder alarm path end to end under Robolectric. A broadcast carrying a reminder id
 * and a volume reaches the app's receiver, and the TriggerService that the receiver starts is run
 * by hand. The test then reads the database, the shadow notification, alarm, power and vibrator
 * services, and the sounds the media player was asked to load. Each test stores reminders with
 * store, fires them with fire or by sending a scheduled alarm, and compares results as strings
 * built by query, alarmList and text. setUp must run first: it clears process-wide statics, opens
 * the database and installs the media provider that fills sources and volumes.
 */
package com.galsara.apps.remind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.ui.activities.TriggeredStatsActivity;
import com.galsara.common.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** An alarm fires, is dismissed, and alarms survive a reboot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFlowTest {
	/**
	 * Prefix of the raw-resource URIs expected for the built-in sounds; a resource name is
	 * appended, e.g. RAW + "completed".
	 */
	private static final String RAW = "android.resource://com.galsara.apps.remind/raw/";
	private Application app;
	private SQLiteDatabase db;
	private AudioManager audio;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;
	/**
	 * JUnit builds a new test instance for each test, so every test starts from the current time
	 * before setUp moves it.
	 */
	private final Calendar due = Calendar.getInstance();
	/**
	 * Filled in step with volumes: entry i of each list describes the i-th sound the player was
	 * asked to load.
	 */
	private final List<DataSource> sources = new ArrayList<>();
	private final List<String> volumes = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Drops the DatabaseHelper and ad singletons left by an earlier test, so getInstance opens
		// this test's database.
		TestSupport.resetStatics();
		app = RuntimeEnvironment.getApplication();
		db = DatabaseHelper.getInstance(app).getWritableDatabase();
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Five seconds in the past, so a reminder stored at this time is already due when it is
		// fired.
		due.add(Calendar.SECOND, -5);
		due.set(Calendar.MILLISECOND, 0);
		// Records what would be played and the stream volumes at that moment; no media is known,
		// so the player fails to load and the service does not wait for playback.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			sources.add(ds);
			// Stored as "alarm/notification" stream levels at load time, e.g. "5/4"; the volume
			// test reads the levels the service set this way.
			volumes.add(audio.getStreamVolume(AudioManager.STREAM_ALARM) + "/" + audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
			return null;
		});
	}

	/** A stored single reminder on pattern 2 (six alarms, 10 minutes apart) whose time has just come. */
	private long store(String name, String sound) {
		Mind m = new Mind();
		m.initDefaults(app, false);
		m.setName(name);
		m.setPattern(2);
		m.setSound(sound);
		// The save schedules the reminder's first alarm; the first test sends that alarm's
		// PendingIntent directly instead of waiting for its time.
		m.save(app, db, true);
		String at = DateUtils.dateToDatabaseFormat(due);
		// Overwrites both stored times with due after the save, so the series counts from due and
		// alarmList shows the 10-minute step as 600 seconds.
		db.execSQL("update minds set schedule_time = ?, next_trigger = ? where _id = ?", new Object[]{at, at, m.getId()});
		return m.getId();
	}

	/** Runs the service work that the receiver started, if any. */
	private boolean runStartedService() {
		// Delivers the queued broadcast, so the receiver can start the service.
		shadowOf(Looper.getMainLooper()).idle();
		// Pops the next started-service intent; null means the receiver started nothing, as for an
		// inactive or unknown reminder.
		Intent started = shadowOf(app).getNextStartedService();
		if (started == null)
			return false;
		// Calls doWakefulWork directly with the same intent, so all of the work is done before the
		// assertions run.
		Robolectric.buildService(TriggerService.class, started).create().get().doWakefulWork(started);
		// Runs what the service work posted to the main looper, such as broadcasts it sent.
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	private boolean fire(long id, int volume) {
		app.sendBroadcast(new Intent(Mind.INTENT_ACTION).putExtra(Mind.INTENT_ID_FIELD, id).putExtra(Mind.INTENT_VOLUME_FIELD, volume));
		return runStartedService();
	}

	private String query(String sql) {
		Cursor c = db.rawQuery(sql, null);
		StringBuilder sb = new StringBuilder();
		// Takes only the first column, each value followed by ';': no rows give "", and a count
		// gives e.g. "0;".
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			sb.append(c.getString(0)).append(';');
		c.close();
		return sb.toString();
	}

	/** Scheduled alarms as mind id, volume and time after base in seconds. */
	private String alarmList(Calendar base) {
		StringBuilder sb = new StringBuilder();
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			// Missing extras show as id 0 and volume -1; the offset is in whole seconds after
			// base, so "5,2@600;" is mind 5 at volume 2, ten minutes on.
			sb.append(i.getLongExtra(Mind.INTENT_ID_FIELD, 0)).append(',').append(i.getIntExtra(Mind.INTENT_VOLUME_FIELD, -1))
					.append('@').append((a.triggerAtTime - base.getTimeInMillis()) / 1000).append(';');
		}
		return sb.toString();
	}

	/** The reminder's recorded trigger as the notification shows it. */
	private String triggerTime(long id) {
		// Expects exactly one triggers row for id; the substring strips the ';' that query appends
		// before parsing.
		String last = query("select trigger_time from triggers where mindId = " + id);
		return com.galsara.apps.remind.utils.DateUtils.getDefaultTimeFormat(app)
				.format(DateUtils.databaseFormatToDate(last.substring(0, last.length() - 1)).getTime());
	}

	private DataSource source(String uri) {
		return DataSource.toDataSource(app, Uri.parse(uri));
	}

	private String text(Notification n) {
		// A missing extra prints as "null" through string concatenation, and actions[0] requires
		// at least one action on the notification.
		return n.extras.getCharSequence(Notification.EXTRA_TEXT) + "|" + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
				+ "|" + n.actions[0].title;
	}

	@Test
	public void scheduledAlarmFiresRecordsNotifiesAndSchedulesNext() throws Exception {
		long id = store("Pills", Mind.SOUND_DEFAULT_OLD);
		// Sends the alarm that the save scheduled, as the system would when its time comes.
		alarms.getScheduledAlarms().get(0).operation.send();
		assertTrue(runStartedService());

		// last_trigger takes the scheduled time due, not the moment the service ran.
		assertEquals(DateUtils.dateToDatabaseFormat(due) + ";", query("select last_trigger from minds"));
		assertEquals(id + ";", query("select mindId from triggers"));
		// A reminder with the old default sound loads raw "completed", and the alarm stream is at
		// 2 when it loads.
		assertEquals(source(RAW + "completed"), sources.get(0));
		assertTrue(volumes.get(0).startsWith("2/"));
		Notification n = notifications.getNotification(0);
		// With one triggered reminder the shared notification, id 0, reads "time - name", has no
		// big text, and offers dismiss-all.
		assertEquals(triggerTime(id) + " - Pills|null|" + app.getString(R.string.notif_dismiss_all), text(n));
		assertEquals(TriggeredStatsActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The next alarm of pattern 2 comes 600 seconds after due, again at volume 2.
		assertEquals(id + ",2@600;", alarmList(due));
		// By default the service takes a wake lock tagged with its class name and does not
		// vibrate.
		assertEquals(TriggerService.class.getName(), shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
		assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// The last broadcast sent is the after-update action, so screens listening for it can
		// refresh.
		assertEquals(Mind.INTENT_ACTION_AFTER_UPDATE, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
	}

	@Test
	public void dismissAllFromSharedNotificationCancelsEveryTriggeredSeries() throws Exception {
		long a = store("A", Mind.SOUND_DEFAULT_NEW);
		long b = store("B", Mind.SOUND_DEFAULT_NEW);
		fire(a, 2);
		fire(b, 2);
		// Both reminders share notification 0; the big text lists the later-fired B above A.
		Notification n = notifications.getNotification(0);
		assertEquals(app.getString(R.string.notif_multi, 2) + "|" + triggerTime(b) + " - B\n" + triggerTime(a) + " - A|"
				+ app.getString(R.string.notif_dismiss_all), text(n));
		// Each reminder keeps its own next alarm ten minutes after due.
		assertEquals(a + ",2@600;" + b + ",2@600;", alarmList(due));

		// Dismiss-all ends both one-off series: the notification goes, every trigger row is
		// deleted, no alarm is left, and both minds are marked dead.
		n.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications.size());
		assertEquals("0;", query("select count(*) from triggers"));
		assertEquals("", alarmList(due));
		assertEquals("1;1;", query("select dead from minds"));
	}

	@Test
	public void separateNotificationsDismissOnlyTheirReminder() throws Exception {
		// Separate notifications are on, screen wake-up is off and vibration is on, which changes
		// the id, text, vibration and wake lock checked below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("s_separate_notifications", true)
				.putBoolean("s_turn_on_screen", false).putBoolean("s_vibrate", true).commit();
		long a = store("A", Mind.SOUND_DEFAULT_NEW);
		long b = store("B", Mind.SOUND_DEFAULT_NEW);
		fire(a, 2);
		fire(b, 2);
		// Each notification is posted under its reminder's id cast to int, showing the name as
		// text and the trigger time as big text.
		Notification na = notifications.getNotification((int) a);
		assertEquals("A|" + triggerTime(a) + "|" + app.getString(R.string.notif_dismiss_one), text(na));
		assertEquals("B", notifications.getNotification((int) b).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// With screen wake-up off, the latest wake lock, if there is one, is not the service's.
		assertTrue(lock == null || !TriggerService.class.getName().equals(shadowOf(lock).getTag()));

		// Dismiss-one acts on A alone: B keeps its notification, its trigger row and its next
		// alarm.
		na.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notifications.getNotification((int) a));
		assertEquals(1, notifications.size());
		assertEquals(b + ";", query("select mindId from triggers"));
		assertEquals(b + ",2@600;", alarmList(due));
	}

	@Test
	public void soundFollowsTheChoiceAndStoragePermission() throws Exception {
		String custom = "content://media/external/audio/media/7";
		// Each fire is one sound choice: new default, system default, then a content URI before
		// and after storage permission is granted.
		fire(store("new", Mind.SOUND_DEFAULT_NEW), 2);
		fire(store("system", Mind.SOUND_DEFAULT_SYSTEM), 2);
		long own = store("custom", custom);
		fire(own, 2);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		fire(own, 2);
		// The custom URI falls back to raw "new_alarm" until READ_EXTERNAL_STORAGE is granted, and
		// the system choice loads the settings notification sound.
		assertEquals(Arrays.asList(source(RAW + "new_alarm"), source("content://settings/system/notification_sound"),
				source(RAW + "new_alarm"), source(custom)), sources);
		// Volume 0 plays nothing but still records and notifies.
		fire(own, 0);
		assertEquals(4, sources.size());
		// Five fires give five trigger rows, although only four sounds were loaded.
		assertEquals("5;", query("select count(*) from triggers"));
	}

	@Test
	public void volumeIsCappedByTheChosenStreamAndRestored() {
		// Starting levels are alarm 3 and notification 4, the caps that the later settings apply.
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0);
		long id = store("V", Mind.SOUND_DEFAULT_NEW);
		String[] settings = {"none", "alarm", "notif", "notif"};
		int[] wanted = {5, 5, 6, 2};
		for (int i = 0; i < settings.length; i++) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("s_respect_volume", settings[i]).commit();
			fire(id, wanted[i]);
		}
		// "none" sets the alarm stream to the wanted 5; "alarm" caps 5 at the alarm stream's 3;
		// "notif" leaves the alarm stream and sets the notification stream to the smaller of
		// wanted and 4, so 6 gives 4 and 2 gives 2.
		assertEquals("[5/4, 3/4, 3/4, 3/2]", volumes.toString());
		// After each playback both streams are back at their starting levels.
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
	}

	@Test
	public void inactiveOrUnknownReminderIsSkipped() {
		long id = store("off", Mind.SOUND_DEFAULT_NEW);
		db.execSQL("update minds set active = 0");
		// The receiver starts no service for an inactive reminder or for an id with no row, so
		// fire returns false.
		assertFalse(fire(id, 2));
		assertFalse(fire(id + 1, 2));
		assertEquals("0;", query("select count(*) from triggers"));
		assertEquals(0, notifications.size());
	}

	@Test
	public void bootReschedulesActiveRemindersFromNow() {
		// The start is three days ago plus two hours, so start plus three days is two hours from
		// now, the next run the test expects.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, -3);
		start.add(Calendar.HOUR_OF_DAY, 2);
		Mind daily = new Mind();
		daily.initDefaults(app, false);
		daily.setPattern(2);
		daily.setRepeatType(Mind.REPEAT_EVERY);
		daily.setRepeatUnitsOrd(2);
		daily.setRepeatInterval(1);
		daily.setScheduledAt(start);
		daily.save(app, db, true);
		Mind off = new Mind();
		off.initDefaults(app, false);
		off.save(app, db, true);
		// A deactivated reminder, which the boot pass must leave alone.
		off.deactivateAndSaveState(app, db);
		// After a reboot no alarm is left and the stored times are stale.
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			am.cancel(a.operation);
		db.execSQL("update minds set next_trigger = '01-01-2020 10:00:00'");

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Calendar next = (Calendar) daily.getScheduledAt().clone();
		next.add(Calendar.DATE, 3);
		// Rows ordered by id: the daily reminder, saved first, gets a fresh next_trigger, while
		// the deactivated one keeps the stale text.
		assertEquals(DateUtils.dateToDatabaseFormat(next) + ";01-01-2020 10:00:00;", query("select next_trigger from minds order by _id"));
		// Exactly one alarm is set again, for the daily reminder at volume 2, at its new next
		// time.
		assertEquals(daily.getId() + ",2@0;", alarmList(next));
	}
}
