/*
 * Checks DatabaseHelper's setup under Robolectric: a fresh schema with its six patterns, stored
 * times read back after the default locale changes, upgrades of hand-built version 1 to 3 files to
 * version 4, and the import of reminders that OldMind saved in shared preferences. Each test takes
 * the database from DatabaseHelper.getInstance after setUp has dropped the cached singleton, so
 * the database is opened, and created or upgraded as needed, for that test. Results are compared
 * as text built by rows.
 */
package com.galsara.apps.remind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.galsara.apps.remind.deprecated.OldMind;
import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.common.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStatics();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Joins the columns of each row with ',' and ends each row with ';'; a NULL column appears as
	 * "null", as the quick_alarm check expects.
	 */
	private String rows(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		StringBuilder sb = new StringBuilder();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++)
				sb.append(i == 0 ? "" : ",").append(c.getString(i));
			sb.append(';');
		}
		c.close();
		return sb.toString();
	}

	@Test
	public void freshInstallHoldsTablesAndSixPatterns() {
		SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
		String[] types = app.getResources().getStringArray(R.array.mind_types);
		// Five patterns, numbered 1 to 5, take their names from the mind_types array in order; the
		// sixth is named by mind_type_silent.
		assertEquals("1," + types[0] + ";2," + types[1] + ";3," + types[2] + ";4," + types[3] + ";5," + types[4]
				+ ";6," + app.getString(R.string.mind_type_silent) + ";",
				rows(db, "select order_num, name from patterns order by order_num"));
		// union all returns both counts as two rows, so empty minds and triggers tables give
		// "0;0;".
		assertEquals("0;0;", rows(db, "select count(*) from minds union all select count(*) from triggers"));
	}

	@Test
	public void storedTimesReadBackAfterALocaleChange() throws Exception {
		// stored while the device ran in Thai (its own calendar), read after a switch to English
		SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("th", "TH"));
			// Sets DateUtils' static mDatabaseFormat to null after each locale switch, so the save
			// and the load do not share a formatter made under the other locale.
			TestSupport.clear(DateUtils.class, "mDatabaseFormat");
			Mind m = TestSupport.oneOff("Tea");
			m.save(app, db, true);
			Locale.setDefault(Locale.US);
			TestSupport.clear(DateUtils.class, "mDatabaseFormat");
			Mind read = new Mind();
			read.load(m.getId(), db);
			// Equal milliseconds show that text written under the Thai calendar reads back as the
			// same instant under US English.
			assertEquals(m.getScheduledAt().getTimeInMillis(), read.getScheduledAt().getTimeInMillis());
			assertEquals(m.getNextScheduledTime().getTimeInMillis(), read.getNextScheduledTime().getTimeInMillis());
		} finally {
			// Restores the locale and clears the format again, so later tests run in the default
			// locale.
			Locale.setDefault(locale);
			TestSupport.clear(DateUtils.class, "mDatabaseFormat");
		}
	}

	@Test
	public void upgradeFromOldVersionsRemapsAndAddsMissingParts() throws Exception {
		for (int version = 1; version <= 3; version++) {
			// Clears the singleton each pass, so getInstance opens the file built in this pass
			// rather than the helper from the previous one.
			TestSupport.resetStatics();
			app.deleteDatabase("remind.db");
			SQLiteDatabase old = app.openOrCreateDatabase("remind.db", Context.MODE_PRIVATE, null);
			// Builds the old schema by hand: five patterns, and a minds table that has quick_alarm
			// only from version 2 on.
			old.execSQL("create table patterns (_id integer primary key, order_num integer, name text, prealarm_count integer,"
					+ " prealarm_interval integer, alarm_count integer, initial_volume integer, volume_delta integer,"
					+ " initial_interval integer, interval_delta integer, sound text)");
			for (int i = 1; i <= 5; i++)
				old.execSQL("insert into patterns values (" + i + ", " + i + ", 'p" + i + "', 0, 0, 1, 2, 0, 0, 0, NULL)");
			old.execSQL("create table minds (_id integer primary key, name text, active integer, dead integer, last_trigger date,"
					+ " next_trigger date, patternId integer, sound text, schedule_time date, repeat_type integer,"
					+ " repeat_days integer, repeat_days_of_month integer, repeat_units integer, repeat_interval integer,"
					+ " triggers_count integer, repeat_enable_on integer, repeat_enable_since integer, repeat_enable_till integer"
					+ (version > 1 ? ", quick_alarm integer" : "") + ")");
			// Only version 3 already has a triggers table; the other versions must get one from
			// the upgrade.
			if (version == 3)
				old.execSQL("create table triggers (_id integer primary key, mindId integer, trigger_time date)");
			// One mind for each repeat_type from 0 to 3, so the remap of each value can be seen.
			for (int type = 0; type <= 3; type++)
				old.execSQL("insert into minds (name, repeat_type) values ('m" + type + "', " + type + ")");
			// The stored version is what tells the helper where to start upgrading.
			old.setVersion(version);
			old.close();

			SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
			assertEquals(4, db.getVersion());
			// Only an upgrade from version 1 renumbers repeat types, 1 to 8, 2 to 4 and 3 to 16,
			// with 0 kept; versions 2 and 3 keep them.
			assertEquals(version == 1 ? "m0,0;m1,8;m2,4;m3,16;" : "m0,0;m1,1;m2,2;m3,3;",
					rows(db, "select name, repeat_type from minds order by name"));
			assertEquals("null;null;null;null;", rows(db, "select quick_alarm from minds"));
			assertEquals("0;", rows(db, "select count(*) from triggers"));
			// Every upgrade adds a sixth pattern, the silent one, with initial volume 0.
			assertEquals("6," + app.getString(R.string.mind_type_silent) + ",0;", rows(db, "select order_num, name, initial_volume from patterns where _id > 5"));
			// Closes the helper so the next pass can delete and rebuild the file.
			DatabaseHelper.getInstance(app).close();
		}
	}

	@Test
	public void oldPreferenceMindsAreImportedAndScheduled() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MINUTE, -61);
		OldMind every = new OldMind();
		every.setName("Water");
		every.setMindType(OldMind.MIND_TYPE_NONURGENT_NONIMPORTANT);
		every.setRepeatType(OldMind.REPEAT_TYPE_EVERY);
		every.setRepeatUnitsOrd(1);
		every.setRepeatInterval(2);
		every.setScheduledAt(start);
		every.setSound("content://media/external/audio/media/7");
		every.setLiveTimeFrom(7, 30);
		every.setLiveTimeTo(21, 0);
		int everyId = every.saveToPrefs(app, prefs);
		// Stores the last trigger under the key the old id plus "_lasttrigger", which the import
		// is expected to copy.
		prefs.edit().putLong(everyId + "_lasttrigger", start.getTimeInMillis()).commit();
		OldMind weekly = new OldMind();
		weekly.setName("Gym");
		weekly.setMindType(OldMind.MIND_TYPE_URGENT_IMPORTANT);
		weekly.setRepeatType(OldMind.REPEAT_TYPE_DAY_OF_WEEK);
		weekly.saveToPrefs(app, prefs);
		weekly.deactivateAndSaveState(app, prefs);

		// Opening the database runs the import of both old reminders.
		SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
		Calendar sched = every.getScheduledAt();
		Calendar next = (Calendar) sched.clone();
		// The start lies 61 minutes back with a 2-hour interval, so the expected next run is the
		// start plus 2 hours, 59 minutes from now.
		next.add(Calendar.HOUR_OF_DAY, 2);
		// The live window 7:30 to 21:00 arrives as repeat_enable_since 21:00 and
		// repeat_enable_till 7:30, in ms after midnight: 21*60*60000 = 75600000 and 450*60000 =
		// 27000000.
		assertEquals("Water,1,0,2,4," + Mind.REPEAT_UNITS_HOUR + ",2,content://media/external/audio/media/7,0,"
				+ (21 * 60) * 60000L + "," + (7 * 60 + 30) * 60000L + "," + DateUtils.dateToDatabaseFormat(sched) + ","
				+ DateUtils.dateToDatabaseFormat(start) + "," + DateUtils.dateToDatabaseFormat(next) + ";",
				rows(db, "select name, active, dead, patternId, repeat_type, repeat_units, repeat_interval, sound,"
						+ " repeat_enable_on, repeat_enable_since, repeat_enable_till, schedule_time, last_trigger, next_trigger"
						+ " from minds where name = 'Water'"));
		// The deactivated Gym reminder is imported inactive, on pattern 5, with repeat type 8 and
		// the old-sound marker in place of a sound.
		assertEquals("Gym,0,5,8,com.galsara.apps.remind.OLD_SOUND;", rows(db, "select name, active, patternId, repeat_type, sound from minds where name = 'Gym'"));
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// Only the active Water reminder gets an alarm, at its computed next time.
		assertEquals(1, alarms.size());
		assertEquals(next.getTimeInMillis(), alarms.get(0).triggerAtTime);
	}
}
