/*
 * Owns the app's SQLite database and is shared as a lazily created singleton. A fresh database
 * gets three tables: patterns, minds and triggers. It is then seeded with five pattern rows named
 * from a string array and a silent pattern, and reminders held by OldMind are imported into it.
 * Upgrades from schema versions 1 to 3 remap repeat codes, add a missing column, create the
 * triggers table and add the silent pattern, depending on the starting version.
 */
package com.galsara.apps.remind;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;

import com.galsara.apps.remind.deprecated.OldMind;
import com.galsara.apps.remind.mindobjects.Mind;

import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String TABLE_MINDS = "minds";
	public static final String TABLE_PATTERNS = "patterns";
	public static final String TABLE_TRIGGERS = "triggers";
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "remind.db";
	private Context mContext;
	/**
	 * Volatile, so the double-checked locking in getInstance publishes a fully built helper to
	 * other threads.
	 */
	private static volatile DatabaseHelper instance = null;

	/**
	 * The context passed on the first call is kept for the helper's whole lifetime. Later calls
	 * return that same instance and ignore their argument.
	 */
	public static DatabaseHelper getInstance(Context ctx) {
		if (instance == null) {
			synchronized (DatabaseHelper.class) {
				if (instance == null)
					instance = new DatabaseHelper(ctx);
			}
		}
		return instance;
	}
	
	public DatabaseHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = ctx;
	}
	
	/**
	 * Runs last in onCreate, after the pattern rows exist. Each OldMind is converted to a Mind,
	 * resolves its pattern and is saved through the database being created.
	 */
	private void importFromPrefs(SQLiteDatabase db) {
		List<OldMind> oldList = OldMind.loadMinds(mContext);
		for (OldMind om : oldList) {
			Mind m = new Mind();
			m.loadFromOldMind(om);
			m.getPattern(db);
			m.save(mContext, db, true);
		}
	}

	private void createTriggersTable(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_TRIGGERS +
				"(_id integer primary key, mindId integer, trigger_time date);");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_PATTERNS +
				"(_id integer primary key, " +
				"order_num integer, " +
				"name text, " +
				"prealarm_count integer, " +
				"prealarm_interval integer, " +
				"alarm_count integer, " +
				"initial_volume integer, " +
				"volume_delta integer, " +
				"initial_interval integer, " +
				"interval_delta integer, " +
				"sound text" +
				");");
		db.execSQL("create table " + TABLE_MINDS + "(_id integer primary key, " +
			"name text, " +
			"active integer, " +
			"dead integer, " +
			"last_trigger date, " +
			"next_trigger date, " +
			"patternId integer, " +
			"sound text, " +
			"schedule_time date, " +
			"quick_alarm integer, " +
			"repeat_type integer, " +
			"repeat_days integer, " +
			"repeat_days_of_month integer, " +
			"repeat_units integer, " +
			"repeat_interval integer, " +
			"triggers_count integer, " +
			"repeat_enable_on integer, " +
			"repeat_enable_since integer, " +
			"repeat_enable_till integer" +
			");");
		
		createTriggersTable(db);
		
		// The alarm stream's maximum volume becomes the starting volume of the first and fifth
		// seeded patterns.
		AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		
		String[] minds = mContext.getResources().getStringArray(R.array.mind_types);
		
		// Values fill the columns by position, from _id and order_num through to sound, which is
		// left NULL. The names are the first five entries of the mind_types resource, so that
		// array needs at least five items.
		db.execSQL("insert into " + TABLE_PATTERNS + " values (1, 1, '" + minds[0] + "', 0, 0, 1, " + String.valueOf(maxVol) + ", 0, 0, 0, NULL);");
		db.execSQL("insert into " + TABLE_PATTERNS + " values (2, 2, '" + minds[1] + "', 0, 0, 6, 2, 0, 600, 0, NULL);");
		db.execSQL("insert into " + TABLE_PATTERNS + " values (3, 3, '" + minds[2] + "', 0, 0, 0, 2, 1, 600, 0, NULL);");
		db.execSQL("insert into " + TABLE_PATTERNS + " values (4, 4, '" + minds[3] + "', 1, 120, 4, 2, 1, 300, 0, NULL);");
		db.execSQL("insert into " + TABLE_PATTERNS + " values (5, 5, '" + minds[4] + "', 1, 120, 0, " + String.valueOf(maxVol) + ", 0, 300, -30, NULL);");
		
		insertSilentPattern(db);

		importFromPrefs(db);
	}

	/**
	 * The new row's order_num is the current row count plus one. After the five seeded rows that
	 * gives 6. _id is omitted, so SQLite assigns the next rowid.
	 */
	private void insertSilentPattern(SQLiteDatabase db) {
		Cursor c = db.rawQuery("select count(*) from " + DatabaseHelper.TABLE_PATTERNS, null);
		c.moveToFirst();
		int cnt = c.getInt(0);
		c.close();
		db.execSQL("insert into " + TABLE_PATTERNS + " (order_num, name, prealarm_count, prealarm_interval, alarm_count, initial_volume, volume_delta, initial_interval, interval_delta) values (" +
				(cnt + 1) + ", '" + mContext.getString(R.string.mind_type_silent) + "', 0, 0, 1, 0, 0, 0, 0);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int fromVer, int toVer) {
		// The new codes 4, 8 and 16 never equal an old code of 1, 2 or 3. Each row is therefore
		// remapped at most once, even though the updates run in sequence.
		if (fromVer == 1 && toVer >= 2) {
			db.execSQL("update " + TABLE_MINDS + " set repeat_type = 4 where repeat_type = 2");
			db.execSQL("update " + TABLE_MINDS + " set repeat_type = 8 where repeat_type = 1");
			db.execSQL("update " + TABLE_MINDS + " set repeat_type = 16 where repeat_type = 3");
			db.execSQL("alter table " + TABLE_MINDS + " add quick_alarm integer");
		}
		// The version checks are cumulative. Going from 1 to 4 runs all three blocks, while going
		// from 3 to 4 only inserts the silent pattern.
		if (fromVer < 3)
			createTriggersTable(db);
		
		if (fromVer <= 3)
			insertSilentPattern(db);
		
		if (fromVer != toVer)
			db.setVersion(toVer);
	}

}
