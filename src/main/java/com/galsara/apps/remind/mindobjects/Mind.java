/*
 * Holds one reminder's settings, reads and writes them as a row of the minds table, and works out
 * when it should next fire. Scheduling starts from the base time in mScheduledAt. It then applies
 * the REPEAT_* flags in mRepeatType, the unit and interval, the weekday or month-day masks, and
 * the sleep window for minute and hour steps. updateNextScheduledTime fills mNextScheduledTime and
 * mIsDead, shows a toast, and calls setNextAlarm. setNextAlarm hands the time to the mind's
 * Pattern; if the Pattern refuses it, the time is recomputed from now. Setters mark mChanged. A
 * new mind needs initDefaults, or an existing one needs loadFromCursor, before save(Context,
 * SQLiteDatabase, boolean) stores and schedules it.
 */
package com.galsara.apps.remind.mindobjects;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.TriggerService;
import com.galsara.apps.remind.WidgetProvider;
import com.galsara.apps.remind.deprecated.OldMind;
import com.galsara.common.DateUtils;
import com.galsara.common.L;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class Mind extends MindObject {

  /**
   * Minute, hour and day are durations in milliseconds, so they double as sleep-window arithmetic.
   * Month and year are the small codes 3 and 4, equal to the ordinals that setRepeatUnitsOrd keeps
   * unchanged, so ordinals 0 to 4 map one-to-one onto these five values.
   */
  public static final long REPEAT_UNITS_MINUTE = 1000 * 60;
  public static final long REPEAT_UNITS_HOUR = 1000 * 60 * 60;
  public static final long REPEAT_UNITS_DAY = 1000 * 60 * 60 * 24;
  public static final long REPEAT_UNITS_MONTH = 3;
  public static final long REPEAT_UNITS_YEAR = 4;

  /**
   * Written when a mind with a negative id is saved, and read by initDefaults, so each new mind
   * starts with the last new mind's pattern, repeat type and sound.
   */
  private final static String PREF_DEFAULT_TYPE = "default_type";
  private final static String PREF_DEFAULT_PATTERN = "default_pattern";
  private final static String PREF_DEFAULT_SOUND = "default_sound";

  /**
   * repetition by units - repeat each N minutes, hours, days, months or years
   */
  public static final int REPEAT_EVERY = 4;
  /**
   * day-of-week repetition - repeat on selected days of the week
   */
  public static final int REPEAT_DAY_OF_WEEK = 8;
  /**
   * day-of-month repetition - repeat on selected days of each month
   */
  public static final int REPEAT_DAY_OF_MONTH = 16;

  /**
   * Bitwise OR of REPEAT_EVERY, REPEAT_DAY_OF_WEEK and REPEAT_DAY_OF_MONTH; 0 means a single
   * deadline with no repetition or day filter.
   */
  private int mRepeatType;

  // sleep period, applicable only for by-minute and by-hour repetitions
  private long mSleepTimeFrom;
  /**
   * Both bounds are milliseconds after midnight, e.g. 22:30 is 22*3,600,000 + 30*60,000 =
   * 81,000,000. nextTimeInLivePeriod rejects times strictly between From and To, wrapping past
   * midnight when From is later than To.
   */
  private long mSleepTimeTo;

  private boolean mIsActive;
  /**
   * Set by updateNextScheduledTime when no future time is found; the next time is then 0 and
   * setNextAlarm schedules nothing.
   */
  private boolean mIsDead;
  private String mName;
  /**
   * A quick mind has its date rebased to the current day when its time of day is set, and again
   * during scheduling when needed.
   */
  private boolean mIsQuick;
  private long mPatternId;
  /**
   * Lazily loaded Pattern for mPatternId; setPattern drops it so the next getPattern reloads.
   */
  private Pattern mPattern;
  // bitmask of selected days of the week
  private int mRepeatDays;
  // bitmask of selected days of the month
  private int mRepeatDaysOfMonth;
  /**
   * One of the REPEAT_UNITS constants; mRepeatInterval is how many of those units each search step
   * adds.
   */
  private long mRepeatUnits;
  private int mRepeatInterval;

  // calculated from user-entered info; last trigger + sched + user info
  private Calendar mNextScheduledTime = Calendar.getInstance();

  // if repetition continues - set this field and time from this time is repeated
  private Calendar mScheduledAt = Calendar.getInstance();
  /**
   * Stays null until setLastTriggerTime; while null, fillContentValues leaves last_trigger out of
   * the row.
   */
  private Calendar mLastTrigger = null;
  /**
   * Turns on the sleep-window check, which nextTimeInLivePeriod applies only for minute and hour
   * units.
   */
  private boolean mIsSleepTime;
  private String mSound;

  /**
   * Upper bound on search steps, so a search that never reaches an allowed future time gives up
   * and leaves the mind dead.
   */
  private static final int MAX_ALARM_TIME_SEARCH_ITERATIONS = 10000;
  public static final String INTENT_ACTION = "com.galsara.apps.remind.ALARM";
  public static final String INTENT_ACTION_AFTER_UPDATE = "com.galsara.apps.remind.ALARM_UPDATED";
  public static final String INTENT_ID_FIELD = "mind_id";
  /**
   * Sent as true in the reset broadcast from cancelCurrent.
   */
  public static final String INTENT_RESET_FIELD = "reset";
  /**
   * Marker values kept in mSound instead of a real sound reference; OLD is used for rows with no
   * sound and for migrated minds, NEW for quick minds and as the fallback default.
   */
  public static final String SOUND_DEFAULT_OLD = "com.galsara.apps.remind.OLD_SOUND";
  public static final String SOUND_DEFAULT_NEW = "com.galsara.apps.remind.NEW_SOUND";
  public static final String SOUND_DEFAULT_SYSTEM = "com.galsara.apps.remind.SYSTEM_SOUND";
  public static final String INTENT_VOLUME_FIELD = "volume";

  /**
   * Fields keep their declared values until initDefaults or loadFromCursor fills them.
   */
  public Mind() {
    mChanged = false;
  }

  /**
   * Column names must match the minds table; a missing column makes getColumnIndex return -1 and
   * the read fail.
   */
  public void loadFromCursor(Cursor cursor) {
    setId(cursor.getLong(cursor.getColumnIndex("_id")));
    mIsActive = cursor.getInt(cursor.getColumnIndex("active")) != 0;
    mIsDead = cursor.getInt(cursor.getColumnIndex("dead")) != 0;
    mIsQuick = cursor.getInt(cursor.getColumnIndex("quick_alarm")) != 0;
    mScheduledAt = DateUtils.databaseFormatToDate(cursor.getString(cursor.getColumnIndex("schedule_time")));
    mName = cursor.getString(cursor.getColumnIndex("name"));
    mPatternId = cursor.getLong(cursor.getColumnIndex("patternId"));
    mRepeatType = cursor.getInt(cursor.getColumnIndex("repeat_type"));
    mRepeatDays = cursor.getInt(cursor.getColumnIndex("repeat_days"));
    mRepeatDaysOfMonth = cursor.getInt(cursor.getColumnIndex("repeat_days_of_month"));
    // repeat_units is read as an int; the largest unit, 86,400,000 ms, fits.
    mRepeatUnits = cursor.getInt(cursor.getColumnIndex("repeat_units"));
    mRepeatInterval = cursor.getInt(cursor.getColumnIndex("repeat_interval"));
    if (cursor.isNull(cursor.getColumnIndex("last_trigger"))) {
      mLastTrigger = null;
    } else {
      mLastTrigger = DateUtils.databaseFormatToDate(cursor.getString(cursor.getColumnIndex("last_trigger")));
    }
    mNextScheduledTime = DateUtils.databaseFormatToDate(cursor.getString(cursor.getColumnIndex("next_trigger")));

    // no stored sound - use the old default sound, otherwise the stored one
    if (cursor.isNull(cursor.getColumnIndex("sound"))) {
      mSound = SOUND_DEFAULT_OLD;
    } else {
      mSound = cursor.getString(cursor.getColumnIndex("sound"));
    }

    mIsSleepTime = cursor.getInt(cursor.getColumnIndex("repeat_enable_on")) == 0 ? false : true;
    mSleepTimeFrom = cursor.getLong(cursor.getColumnIndex("repeat_enable_since"));
    mSleepTimeTo = cursor.getLong(cursor.getColumnIndex("repeat_enable_till"));
    // The in-memory state now matches the row, so nothing is pending.
    mChanged = false;
  }

  protected void fillContentValues(ContentValues entry) {
    // Leaves _id out for a mind whose id is not positive, such as the -1 set by initDefaults.
    if (getId() > 0) {
      entry.put("_id", getId());
    }
    entry.put("active", mIsActive);
    entry.put("dead", mIsDead);
    entry.put("quick_alarm", mIsQuick);
    entry.put("schedule_time", DateUtils.dateToDatabaseFormat(mScheduledAt));
    entry.put("name", mName);
    entry.put("patternId", mPatternId);
    entry.put("repeat_type", mRepeatType);
    entry.put("repeat_days", mRepeatDays);
    entry.put("repeat_days_of_month", mRepeatDaysOfMonth);
    entry.put("repeat_units", mRepeatUnits);
    entry.put("repeat_interval", mRepeatInterval);
    entry.put("next_trigger", DateUtils.dateToDatabaseFormat(mNextScheduledTime));
    if (mLastTrigger != null) {
      entry.put("last_trigger", DateUtils.dateToDatabaseFormat(mLastTrigger));
    }
    entry.put("sound", mSound);
    entry.put("repeat_enable_on", mIsSleepTime);
    entry.put("repeat_enable_since", mSleepTimeFrom);
    entry.put("repeat_enable_till", mSleepTimeTo);
  }

  public String getTableName() {
    return DatabaseHelper.TABLE_MINDS;
  }

  protected void normalize() {

  }

  public boolean isDead() {
    return mIsDead;
  }

  public boolean isActive() {
    return mIsActive;
  }

  public boolean isQuick() {
    return mIsQuick;
  }

  public void setAdvanced() {
    mIsQuick = false;
  }

  /**
   * Writes only the scheduling state, the active and dead flags and next_trigger, to the row
   * matching this id; with a null database nothing is written.
   */
  public void saveState(SQLiteDatabase db) {
    if (db != null) {
      ContentValues values = new ContentValues();
      values.put("active", mIsActive);
      values.put("dead", mIsDead);
      values.put("next_trigger", DateUtils.dateToDatabaseFormat(mNextScheduledTime));
      db.update(getTableName(), values, BaseColumns._ID + " = ?", new String[]{String.valueOf(getId())});
    }
  }

  public void saveState(Context context) {
    SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
    saveState(db);
  }

  /**
   * Always throws, so callers must pass the mute flag through the three-argument form, which also
   * schedules the alarm.
   */
  public long save(Context context, SQLiteDatabase db) {
    throw new IllegalArgumentException("Use save(Context, SQLiteDatabase, boolean) method");
  }

  public long save(Context context, SQLiteDatabase db, boolean mute) {
    // A negative id marks a mind not yet stored; its pattern, repeat type and sound become the
    // defaults for the next new mind.
    if (getId() < 0) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      prefs.edit().putLong(PREF_DEFAULT_PATTERN, mPatternId).putInt(PREF_DEFAULT_TYPE, mRepeatType).putString(PREF_DEFAULT_SOUND, mSound).commit();
    }

    // The base save runs first and its return value is passed back. Scheduling then recomputes the
    // next time from now, and saveState writes the recomputed flags and next_trigger.
    long ret = super.save(context, db);
    updateNextScheduledTime(context, Calendar.getInstance(), mute, false);

    saveState(db);
    mChanged = false;

    return ret;
  }

  /**
   * Cancels the pending alarm before clearing the flag; a next time of 0 means nothing is
   * scheduled.
   */
  public void deactivateAndSaveState(Context context, SQLiteDatabase db) {
    disableAlarm(context);
    mIsActive = false;
    mNextScheduledTime.setTimeInMillis(0);
    saveState(db);
  }

  /**
   * updateNextScheduledTime runs with saveState false, so the explicit saveState(db) afterwards
   * stores the result.
   */
  public void activateAndSaveState(Context context, SQLiteDatabase db, boolean mute) {
    mIsActive = true;
    updateNextScheduledTime(context, Calendar.getInstance(), mute, false);
    saveState(db);
  }

  public void setSound(String sound) {
    mSound = sound;
    mChanged = true;
  }

  public void setPattern(long id) {
    mPatternId = id;

    mPattern = null; // clear cached value

    mChanged = true;
  }

  public String getOwnSound() {
    return mSound;
  }

  /**
   * Falls back to the pattern's sound only when mSound is null; loadFromCursor never leaves it
   * null, but setSound(null) can.
   */
  public String getSound(Context context) {
    return (mSound != null ? mSound : getPattern(context).getSound());
  }

  public Calendar getScheduledAt() {
    return mScheduledAt;
  }

  public Calendar getNextScheduledTime() {
    return mNextScheduledTime;
  }

  public int getRepeatDays() {
    return mRepeatDays;
  }

  public int getRepeatDaysOfMonth() {
    return mRepeatDaysOfMonth;
  }

  public void setRepeatDays(int repeatDays) {
    mRepeatDays = repeatDays;
    mChanged = true;
  }

  public void setRepeatDaysOfMonth(int repeatDaysOfMonth) {
    mRepeatDaysOfMonth = repeatDaysOfMonth;
    mChanged = true;
  }

  /**
   * Bit i of mRepeatDays selects weekNames[i]; names are joined with ", ". Mask 62 sets bits 1 to
   * 5, so it lists entries 1 to 5 of the array.
   */
  public String getSelDaysArray(String[] weekNames) {
    String ret = "";
    for (int i = 0; i < weekNames.length; i++) {
      if ((mRepeatDays & (1 << i)) != 0) {
        if (ret.equals("")) {
          ret = weekNames[i];
        } else {
          ret += ", " + weekNames[i];
        }
      }
    }
    return ret;
  }

  /**
   * Bits 0 to 27 stand for days 1 to 28; mask 3 gives "1, 2".
   */
  public String getSelDaysOfMonthArray() {
    String ret = "";
    for (int i = 0; i < 28; i++) {
      if ((mRepeatDaysOfMonth & (1 << i)) != 0) {
        if (ret.equals("")) {
          ret = String.valueOf(i + 1);
        } else {
          ret += ", " + String.valueOf(i + 1);
        }
      }
    }
    return ret;
  }

  public long getRepeatUnits() {
    return mRepeatUnits;
  }

  /**
   * Maps the day, hour and minute durations back to ordinals 2, 1 and 0; the month and year codes
   * already equal their ordinals 3 and 4.
   */
  public int getRepeatUnitsOrd() {
    return (mRepeatUnits == REPEAT_UNITS_DAY ? 2 : (mRepeatUnits == REPEAT_UNITS_HOUR ? 1 : (mRepeatUnits == REPEAT_UNITS_MINUTE ? 0 : (int)mRepeatUnits)));
  }

  /**
   * Ordinals 0 to 2 become millisecond durations; any other value is stored as is, so 3 becomes
   * REPEAT_UNITS_MONTH and 4 becomes REPEAT_UNITS_YEAR.
   */
  public void setRepeatUnitsOrd(int repeatUnitsOrd) {
    if (repeatUnitsOrd == 2) {
      mRepeatUnits = REPEAT_UNITS_DAY;
    } else if (repeatUnitsOrd == 1) {
      mRepeatUnits = REPEAT_UNITS_HOUR;
    } else if (repeatUnitsOrd == 0) {
      mRepeatUnits = REPEAT_UNITS_MINUTE;
    } else {
      mRepeatUnits = repeatUnitsOrd;
    }
    mChanged = true;
  }

  public int getRepeatInterval() {
    return mRepeatInterval;
  }

  public void setRepeatInterval(int repeatInterval) {
    mRepeatInterval = repeatInterval;
    mChanged = true;
  }

  // save automatically h:m in calendar
  public void setScheduledAtTime(Calendar scheduledAt) {
    mScheduledAt.set(Calendar.HOUR_OF_DAY, scheduledAt.get(Calendar.HOUR_OF_DAY));
    mScheduledAt.set(Calendar.MINUTE, scheduledAt.get(Calendar.MINUTE));
    mChanged = true;

    // A quick mind has no date of its own: it gets today's date, or tomorrow's if that time has
    // passed. Set to 07:00 at 18:00, it moves to 07:00 the next day.
    if (mIsQuick) {
      Calendar t = Calendar.getInstance();
      mScheduledAt.set(Calendar.YEAR, t.get(Calendar.YEAR));
      mScheduledAt.set(Calendar.MONTH, t.get(Calendar.MONTH));
      mScheduledAt.set(Calendar.DATE, t.get(Calendar.DATE));
      if (mScheduledAt.getTime().getTime() < t.getTime().getTime()) {
        mScheduledAt.add(Calendar.DATE, 1);
      }
    }

  }

  // save only y-m-d
  public void setScheduledAtDate(Calendar scheduledAt) {
    mScheduledAt.set(Calendar.YEAR, scheduledAt.get(Calendar.YEAR));
    mScheduledAt.set(Calendar.MONTH, scheduledAt.get(Calendar.MONTH));
    mScheduledAt.set(Calendar.DATE, scheduledAt.get(Calendar.DATE));

    mChanged = true;
  }

  public void setScheduledAt(Calendar scheduledAt) {
    // Drops seconds and milliseconds: 12:34:56.789 becomes 12:34:00.000.
    mScheduledAt.setTimeInMillis(scheduledAt.getTimeInMillis() / 1000 / 60 * 1000 * 60);

    mChanged = true;
  }

  public void setRepeatType(int repeatType) {
    mRepeatType = repeatType;
    mChanged = true;
  }

  public int getRepeatType() {
    return mRepeatType;
  }

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    mName = name;
    mChanged = true;
  }

  public void setLastTriggerTime(SQLiteDatabase db) {
    // A copy, so rescheduling this mind afterwards leaves the recorded trigger as it is.
    mLastTrigger = (Calendar) mNextScheduledTime.clone();

    // Stored in the row at once, not only through a later save.
    ContentValues values = new ContentValues();
    values.put("last_trigger", DateUtils.dateToDatabaseFormat(mLastTrigger));
    db.update(getTableName(), values, BaseColumns._ID + " = ?", new String[]{String.valueOf(getId())});

    mChanged = true;
  }

  public Calendar getLastTriggerTime() {
    return mLastTrigger;
  }

  public boolean getIsSleepTime() {
    return mIsSleepTime;
  }

  public void setIsSleepTime(boolean isSleepTime) {
    mIsSleepTime = isSleepTime;
    mChanged = true;
  }

  /**
   * mSleepTimeFrom is milliseconds after midnight, so whole hours come from integer division.
   */
  public int getSleepTimeFromHours() {
    return (int) (mSleepTimeFrom / REPEAT_UNITS_HOUR);
  }

  public int getSleepTimeFromMinutes() {
    // For 07:30, 27,000,000 / 60,000 = 450 minutes and 450 % 60 = 30.
    return (int) (mSleepTimeFrom / REPEAT_UNITS_MINUTE) % 60;
  }

  /**
   * Uses today's date with the stored hour and minute; seconds and milliseconds come from the
   * current moment.
   */
  public Date getSleepTimeFromDate() {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, getSleepTimeFromHours());
    c.set(Calendar.MINUTE, getSleepTimeFromMinutes());
    return c.getTime();
  }

  public int getSleepTimeToHours() {
    return (int) (mSleepTimeTo / REPEAT_UNITS_HOUR);
  }

  public int getSleepTimeToMinutes() {
    return (int) (mSleepTimeTo / REPEAT_UNITS_MINUTE) % 60;
  }

  public Date getSleepTimeToDate() {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, getSleepTimeToHours());
    c.set(Calendar.MINUTE, getSleepTimeToMinutes());
    return c.getTime();
  }

  /**
   * 07:30 becomes 7*3,600,000 + 30*60,000 = 27,000,000.
   */
  public void setSleepTimeFrom(int hours, int minutes) {
    mSleepTimeFrom = hours * REPEAT_UNITS_HOUR + minutes * REPEAT_UNITS_MINUTE;
    mChanged = true;
  }

  public void setSleepTimeTo(int hours, int minutes) {
    mSleepTimeTo = hours * REPEAT_UNITS_HOUR + minutes * REPEAT_UNITS_MINUTE;
    mChanged = true;
  }

  /**
   * The id of -1 makes the first save treat this as a new mind and store its choices as defaults.
   * mChanged ends false, so these defaults alone do not count as an edit.
   */
  public void initDefaults(Context context, boolean isQuickAlarm) {
    setId(-1);

    mIsActive = true;
    mIsDead = false;
    mIsQuick = isQuickAlarm;
    mScheduledAt.setTimeInMillis(((System.currentTimeMillis() + 60 * 60 * 1000) / 1000 / 60) * 60 * 1000);// now + 1 hour; convert to millis and drop seconds
    mName = "";

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    Pattern pattern = null;

    // 1. try defaults first
    SQLiteDatabase myDb = DatabaseHelper.getInstance(context).getWritableDatabase();
    // Uses the last saved default pattern only if its row still exists; otherwise it falls through
    // to the next step.
    long defID = prefs.getLong(PREF_DEFAULT_PATTERN, -1);
    if (defID > 0) {
      pattern = new Pattern();
      Cursor cursor = myDb.rawQuery("select * from " + pattern.getTableName() + " where " + BaseColumns._ID + " = " + defID + " LIMIT 0, 1", null);
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        pattern.loadFromCursor(cursor);
      } else {
        pattern = null;
      }
      cursor.close();
    }

    // 2. if not found - get any pattern from the database
    if (pattern == null) {
      pattern = new Pattern();
      // Takes whichever pattern row the query returns first; a database with no patterns throws,
      // since a mind cannot exist without one.
      Cursor cursor = myDb.rawQuery("select * from " + pattern.getTableName() + " LIMIT 0, 1", null);
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        pattern.loadFromCursor(cursor);
      } else {
        throw new IllegalStateException("there should be at least one pattern");
      }
      cursor.close();
    }

    mPatternId = pattern.getId();
    mPattern = pattern;

    mRepeatType = prefs.getInt(PREF_DEFAULT_TYPE, 0);

    // A quick mind keeps only the REPEAT_EVERY flag, dropping day filters, and always starts with
    // the new default sound.
    if (mIsQuick) {
      if ((mRepeatType & REPEAT_EVERY) != 0) {
        mRepeatType = REPEAT_EVERY;
      } else {
        mRepeatType = 0;
      }
      mSound = SOUND_DEFAULT_NEW;
    } else {
      mRepeatDays = 62; // Mon-Fri
      mRepeatDaysOfMonth = 3; // 1-2 day monthly
      mSound = prefs.getString(PREF_DEFAULT_SOUND, SOUND_DEFAULT_NEW);
    }
    mRepeatUnits = REPEAT_UNITS_HOUR;
    mRepeatInterval = 2; // each 2 hours

    mNextScheduledTime.setTimeInMillis(0);
    mLastTrigger = null;
    mIsSleepTime = false;
    mSleepTimeTo = 22 * REPEAT_UNITS_HOUR; // 22 hours
    mSleepTimeFrom = 8 * REPEAT_UNITS_HOUR; // 08:00

    mChanged = false;
  }

  /**
   * day is Calendar.DAY_OF_WEEK minus 1, so bit 0 is Sunday and 62 sets Monday to Friday.
   */
  private boolean isDayOfWeekSet(int reqDays, int day) {
    return ((1 << day) & reqDays) != 0;
  }

  /**
   * Bit 31 of the month mask selects the last day of any month; on 28 February in a non-leap year,
   * with that bit set, this returns true.
   */
  private boolean isLastDayOfMonth(Calendar date, int reqDaysOfMonth) {
    return (reqDaysOfMonth & 0x80000000) != 0 && date.getActualMaximum(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH);
  }

  /**
   * day is the date minus 1, so day 1 is bit 0 and day 31 is bit 30, leaving bit 31 for the
   * last-day flag.
   */
  private boolean isDayOfMonthSet(int reqDaysOfMonth, int day) {
    return ((1 << day) & reqDaysOfMonth) != 0;
  }

  /**
   * Picks the Calendar field that each search step adds mRepeatInterval to; an unknown unit steps
   * by minutes.
   */
  private int getRepeatUnitsCal() {
    return mRepeatUnits == REPEAT_UNITS_DAY ? Calendar.DATE : mRepeatUnits == REPEAT_UNITS_HOUR ? Calendar.HOUR_OF_DAY : mRepeatUnits == REPEAT_UNITS_MINUTE ? Calendar.MINUTE : (mRepeatUnits == REPEAT_UNITS_MONTH ? Calendar.MONTH : (mRepeatUnits == REPEAT_UNITS_YEAR ? Calendar.YEAR : Calendar.MINUTE));
  }

  /**
   * True when no sleep window applies, or when the time of day lies outside it. Window bounds
   * themselves are allowed because the comparisons are strict.
   */
  private boolean nextTimeInLivePeriod(Calendar nextTime) {
    boolean ret = true;
    if ((mRepeatUnits == REPEAT_UNITS_HOUR || mRepeatUnits == REPEAT_UNITS_MINUTE) && mIsSleepTime) {
      // Only hour and minute count; 23:30 gives 84,600,000. With From at 22:00 and To at 06:00
      // that is after From, so it is rejected, while exactly 06:00 is allowed.
      long nextTimeInMillis = nextTime.get(Calendar.HOUR_OF_DAY) * REPEAT_UNITS_HOUR + nextTime.get(Calendar.MINUTE) * REPEAT_UNITS_MINUTE;

      if (mSleepTimeFrom > mSleepTimeTo) // the excluded period wraps through midnight
      {
        if (nextTimeInMillis > mSleepTimeFrom || nextTimeInMillis < mSleepTimeTo) {
          ret = false;
        }
      } else {
        if (nextTimeInMillis > mSleepTimeFrom && nextTimeInMillis < mSleepTimeTo) {
          ret = false;
        }
      }
    }
    return ret;
  }

  /**
   * moves the given calendar forward to the next allowed day, if day restrictions are set
   */
  private void setScheduledAtAllowedDay(Calendar scheduledAtTime, Calendar now) {
    // The month-day filter wins when both filters are set and its mask is non-zero; an empty mask
    // falls through to the weekday filter.
    if ((mRepeatType & REPEAT_DAY_OF_MONTH) != 0 && mRepeatDaysOfMonth != 0) {
      // A date in the past is replaced by now's date, keeping the time of day, so the result can
      // still be earlier than now on the current day.
      if (scheduledAtTime.compareTo(now) < 0) {
        scheduledAtTime.set(Calendar.YEAR, now.get(Calendar.YEAR));
        scheduledAtTime.set(Calendar.MONTH, now.get(Calendar.MONTH));
        scheduledAtTime.set(Calendar.DATE, now.get(Calendar.DATE));
      }
      while (!isDayOfMonthSet(mRepeatDaysOfMonth, scheduledAtTime.get(Calendar.DATE) - 1) && !isLastDayOfMonth(scheduledAtTime, mRepeatDaysOfMonth)) {
        scheduledAtTime.add(Calendar.DAY_OF_MONTH, 1);
      }
    } else if ((mRepeatType & REPEAT_DAY_OF_WEEK) != 0 && mRepeatDays != 0) {
      if (scheduledAtTime.compareTo(now) < 0) {
        scheduledAtTime.set(Calendar.YEAR, now.get(Calendar.YEAR));
        scheduledAtTime.set(Calendar.MONTH, now.get(Calendar.MONTH));
        scheduledAtTime.set(Calendar.DATE, now.get(Calendar.DATE));
      }
      while (!isDayOfWeekSet(mRepeatDays, scheduledAtTime.get(Calendar.DAY_OF_WEEK) - 1)) {
        scheduledAtTime.add(Calendar.DAY_OF_MONTH, 1);
      }
    }
  }

  /**
   * Same precedence as setScheduledAtAllowedDay, but only tests the date; with no active filter
   * every day is allowed.
   */
  private boolean dateAtAllowedDay(Calendar scheduledAtTime) {
    boolean ret;
    if ((mRepeatType & REPEAT_DAY_OF_MONTH) != 0 && mRepeatDaysOfMonth != 0) {
      ret = isDayOfMonthSet(mRepeatDaysOfMonth, scheduledAtTime.get(Calendar.DATE) - 1) || isLastDayOfMonth(scheduledAtTime, mRepeatDaysOfMonth);
    } else if ((mRepeatType & REPEAT_DAY_OF_WEEK) != 0 && mRepeatDays != 0) {
      ret = isDayOfWeekSet(mRepeatDays, scheduledAtTime.get(Calendar.DAY_OF_WEEK) - 1);
    } else {
      ret = true;
    }
    return ret;
  }

  public CharSequence getNameForDisplay(Context context) {
    return TextUtils.isEmpty(mName) ? Html.fromHtml(context.getString(R.string.unnamed_mind_html)) : mName;
  }

  /**
   * Starts by marking the mind dead with a next time of 0, and clears that only when a time after
   * computeFrom is found. It always ends by calling setNextAlarm and refreshing the widget.
   * saveState is passed on to setNextAlarm.
   */
  public void updateNextScheduledTime(Context context, Calendar computeFrom, boolean isMute, boolean saveState) {
    mIsDead = true; // will be set to false below if next time would be in allowed period
    mNextScheduledTime.setTimeInMillis(0);
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(mScheduledAt.getTimeInMillis());
    // A quick mind still ahead of computeFrom (a time of day already passed today is moved to
    // tomorrow by setScheduledAtTime) keeps its date, unless it repeats.
    if (isQuick() && ((mRepeatType & REPEAT_EVERY) != 0 || cal.compareTo(computeFrom) < 0)) {
      cal.set(Calendar.YEAR, computeFrom.get(Calendar.YEAR));
      cal.set(Calendar.MONTH, computeFrom.get(Calendar.MONTH));
      cal.set(Calendar.DAY_OF_MONTH, computeFrom.get(Calendar.DAY_OF_MONTH));
      if ((mRepeatType & REPEAT_EVERY) != 0) {
        cal.add(Calendar.DATE, -1); // start the search a day earlier so repetitions later today are not skipped
      }
    }

    // For day, month and year units, the loop steps from the base time and accepts a candidate
    // equal to computeFrom. Base 10 Jan 09:00, every 2 days, computeFrom 13 Jan 10:00: the 10th
    // and 12th are past, so 14 Jan 09:00 is chosen. If a day filter rejects the 14th, stepping by
    // 2 days continues.
    if ((mRepeatType & REPEAT_EVERY) != 0 && (mRepeatUnits == REPEAT_UNITS_DAY || mRepeatUnits == REPEAT_UNITS_MONTH || mRepeatUnits == REPEAT_UNITS_YEAR)) { // plain repetition by units - just find the next day it wil be allowed (in advanced scheduling by units)
      int i = 0;
      // The loop steps forward while the candidate is still in the past or on a day that is not
      // allowed. The iteration cap keeps a zero or negative interval from looping forever.
      while ((cal.compareTo(computeFrom) < 0 || !dateAtAllowedDay(cal)) && i < MAX_ALARM_TIME_SEARCH_ITERATIONS) {
        cal.add(getRepeatUnitsCal(), mRepeatInterval);
        i++;
      }
      // Hitting the cap leaves the mind dead.
      if (i < MAX_ALARM_TIME_SEARCH_ITERATIONS) {
        mIsDead = false;
        mNextScheduledTime.setTimeInMillis(cal.getTimeInMillis());
      }
    } else { // advanced scheduling - by units (repetition inside allowed days)
      boolean found = false;
      // Minute or hour repetition: with no day filter it steps freely across days; with a filter
      // it searches within allowed days.
      if ((mRepeatType & REPEAT_EVERY) != 0) { // 1. if repetition by units - increment dates while are live dates
        if ((mRepeatType & REPEAT_DAY_OF_WEEK) == 0 && (mRepeatType & REPEAT_DAY_OF_MONTH) == 0) {
          int i = 0;
          // Base 08:00 every 2 hours, computeFrom 13:15: 10:00 and 12:00 are past, so 14:00 is
          // chosen. With a sleep window from 13:00 to 15:00, 14:00 is rejected and 16:00 is taken.
          while ((cal.compareTo(computeFrom) < 0 || !nextTimeInLivePeriod(cal)) && i < MAX_ALARM_TIME_SEARCH_ITERATIONS) {
            cal.add(getRepeatUnitsCal(), mRepeatInterval);
            i++;
          }
          // Needs a time strictly after computeFrom, so a search stopped by the cap is not
          // accepted.
          if (cal.compareTo(computeFrom) > 0 && nextTimeInLivePeriod(cal)) {
            found = true;
          }
        } else { // if repetition by units but allowed days (week/months) - loop until next days limitation is allowed
          // Tries at most two allowed days. On each day it steps until a live future time is
          // reached or the date changes; if neither day yields a time, found stays false and the
          // mind stays dead.
          for (int i = 0; i < 2 && !found; i++) {
            setScheduledAtAllowedDay(cal, computeFrom);
            if ((mRepeatType & REPEAT_EVERY) != 0) {
              int curDate = cal.get(Calendar.DATE);
              while ((cal.compareTo(computeFrom) < 0 || !nextTimeInLivePeriod(cal)) && curDate == cal.get(Calendar.DATE)) {
                cal.add(getRepeatUnitsCal(), mRepeatInterval);
              }
              // The step crossed midnight, so the time of day resets to the base hour and minute
              // before the next allowed day is searched.
              if (curDate != cal.get(Calendar.DATE)) {
                cal.set(Calendar.HOUR_OF_DAY, mScheduledAt.get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, mScheduledAt.get(Calendar.MINUTE));
              } else {
                found = true;
              }
            }
          }
        }
      } else { // for non-repetitive deadline - as it is
        found = true;
        setScheduledAtAllowedDay(cal, computeFrom);
        // The allowed day can still be today with a time already past; one day is added and the
        // filter reapplied. One-off 10 Jan 09:00 with every weekday allowed and computeFrom 13 Jan
        // 10:00: 13 Jan 09:00 is past, so 14 Jan 09:00 is chosen. Without a filter the past time
        // stays and fails the check below.
        if (cal.compareTo(computeFrom) < 0 && ((mRepeatType & REPEAT_DAY_OF_MONTH) != 0 && mRepeatDaysOfMonth != 0 || (mRepeatType & REPEAT_DAY_OF_WEEK) != 0 && mRepeatDays != 0)) {
          // add 1 day untill next legal day when we really need to search for correct
          cal.add(Calendar.DAY_OF_MONTH, 1);
          setScheduledAtAllowedDay(cal, computeFrom); // repeat for correct day
        }
      }

      // Only a time strictly after computeFrom revives the mind.
      if (found && cal.compareTo(computeFrom) > 0) {
        mIsDead = false;
        mNextScheduledTime.setTimeInMillis(cal.getTimeInMillis());
      }

    }

    if (isActive()) {
      // A dead mind, a zero time, or a time not after the current moment all count as having no
      // next alarm.
      if (isDead() || mNextScheduledTime.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis() || mNextScheduledTime.getTimeInMillis() == 0) {
        if (!isMute) {
          Toast.makeText(context, context.getString(R.string.toast_no_next_alarms, getNameForDisplay(context)), Toast.LENGTH_LONG).show();
        }
      } else {
        DateFormat sdf = android.text.format.DateFormat.getDateFormat(context);
        DateFormat stf = android.text.format.DateFormat.getTimeFormat(context);
        Date d = new Date(mNextScheduledTime.getTimeInMillis());

        Date curDate = new Date();
        // Whole minutes left plus one: 90 seconds gives 1 + 1 = 2, shown as 0 hours and "02". A
        // time 27h 5m 30s away gives 1626 minutes, which is 1 day, then 186 minutes, shown as 3
        // hours and "06".
        long left = (d.getTime() - curDate.getTime()) / 60000 + 1; // in minutes

        if (left / (24 * 60) > 0) {
          int daysLeft = (int) left / (24 * 60);
          left -= daysLeft * 60 * 24;
          if (!isMute) {
            Toast.makeText(context, String.format(context.getString(R.string.toast_next_alarms_w_days), sdf.format(d) + " " + stf.format(d), String.valueOf(daysLeft), String.valueOf(left / 60), String.format("%02d", left % 60)), Toast.LENGTH_LONG).show();
          }
        } else {
          if (!isMute) {
            Toast.makeText(context, String.format(context.getString(R.string.toast_next_alarms), sdf.format(d) + " " + stf.format(d), String.valueOf(left / 60), String.format("%02d", left % 60)), Toast.LENGTH_LONG).show();
          }
        }
      }
    }

    // Runs even when muted or dead; setNextAlarm decides whether an alarm is set or only state is
    // saved.
    setNextAlarm(context, isMute, saveState);

    WidgetProvider.updateWidget(context);
  }

  /**
   * Optionally broadcasts a reset for this mind and deletes its recorded triggers. It then cancels
   * the pending alarm, schedules the next one from just after now, and stores the state.
   */
  public void cancelCurrent(Context context, boolean isMute, boolean broadcastReq, boolean removeCurrent) {
    if (broadcastReq) {
      Intent intent = new Intent(Mind.INTENT_ACTION);
      intent.putExtra(Mind.INTENT_ID_FIELD, getId());
      intent.putExtra(Mind.INTENT_RESET_FIELD, true);

      context.sendBroadcast(intent);
    }

    if (removeCurrent) {
      SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
      if (db != null) {
        // Removes the rows added by saveTriggerToDatabase.
        db.execSQL("delete from triggers where mindId = " + String.valueOf(getId()));
      }
    }

    disableAlarm(context);
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.SECOND, 1); // compute from one second after now
    // Computing from one second ahead makes a time equal to now count as past in the day-unit
    // branch, which would otherwise accept it.
    updateNextScheduledTime(context, cal, isMute, true);
    saveState(context);
  }

  /**
   * Both overloads share the mPattern cache, so only the first call reads the database.
   */
  public Pattern getPattern(Context context) {
    if (mPattern != null) {
      return mPattern;
    } else {
      // if cached value isn't found - then load from database first time and keep it cached
      SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
      return getPattern(db);
    }
  }

  public Pattern getPattern(SQLiteDatabase db) {
    if (mPattern != null) {
      return mPattern;
    } else {
      // if cached value isn't found - then load from database first time and keep it cached
      mPattern = new Pattern();
      mPattern.load(mPatternId, db);
      return mPattern;
    }
  }

  public long getPatternId() {
    return mPatternId;
  }

  /**
   * For a live, active mind, the Pattern gets the next time and this mind. If it returns false,
   * the time is recomputed from now, which calls back into this method. Listeners are notified
   * after scheduling.
   */
  public void setNextAlarm(Context context, boolean isMute, boolean saveState) {
    L.d("setting next alarm");
    if (mIsDead || !isActive()) {
      if (saveState) {
        saveState(context);
      }
    } else {
      if (!getPattern(context).setNextAlarm(mNextScheduledTime, this, context)) { // if the pattern could not set the alarm - recompute the next time
        updateNextScheduledTime(context, Calendar.getInstance(), isMute, saveState);
      }
      broadcastUpdate(context);
    }
  }

  /**
   * Cancels the pending alarm of this mind
   */
  private void disableAlarm(Context context) {
    // Builds the same action and request code as setAlarm. Intent matching ignores extras, so this
    // finds the pending intent even though setAlarm added a volume.
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    Intent intent = new Intent(INTENT_ACTION);
    intent.putExtra(INTENT_ID_FIELD, getId());
    // The id's low 32 bits are the request code, keeping one pending alarm per mind.
    PendingIntent pending = PendingIntent.getBroadcast(context, Long.valueOf(getId()).intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

    am.cancel(pending);
  }

  public void setAlarm(long timeInMillis, int volume, Context context) {
    L.d("set alarm. Voume: " + String.valueOf(volume) + " time: "+String.valueOf(timeInMillis));
    // A time already past is skipped, so no alarm is set for it.
    if (timeInMillis >= System.currentTimeMillis()) {
      Intent intent = new Intent(INTENT_ACTION);
      L.d("setting id - "+String.valueOf(getId()));
      intent.putExtra(INTENT_ID_FIELD, getId());
      intent.putExtra(INTENT_VOLUME_FIELD, volume);

      // FLAG_UPDATE_CURRENT reuses an existing pending intent for this mind and replaces its
      // extras, so the newest volume wins.
      PendingIntent pending = PendingIntent.getBroadcast(context, Long.valueOf(getId()).intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
      setupAlarmCompat(context, timeInMillis, pending);
      L.i("alarm set");
    }
  }

  /**
   * Sends the mind id and volume to TriggerService through WakefulIntentService, which holds a
   * wake lock until the service takes the work.
   */
  public void triggerAlarm(Context context, int volume) {
    Intent serviceIntent = new Intent(context, TriggerService.class);
    serviceIntent.putExtra(INTENT_ID_FIELD, getId());
    serviceIntent.putExtra(INTENT_VOLUME_FIELD, volume);
    WakefulIntentService.sendWakefulWork(context, serviceIntent);
  }

  private void setupAlarmCompat(Context context, long time, PendingIntent pending) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    // From API 23, setExactAndAllowWhileIdle also fires during Doze; from API 19, plain set is
    // inexact, so setExact is used; older versions get set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      am.setExact(AlarmManager.RTC_WAKEUP, time, pending);
    else
      am.set(AlarmManager.RTC_WAKEUP, time, pending);
  }

  /**
   * Records the current moment, not the scheduled time, as a row in the triggers table for this
   * mind.
   */
  public void saveTriggerToDatabase(Context context) {
    SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
    if (db != null) {
      ContentValues entry = new ContentValues();
      entry.put("mindId", getId());
      entry.put("trigger_time", DateUtils.dateToDatabaseFormat(Calendar.getInstance()));

      db.insert(DatabaseHelper.TABLE_TRIGGERS, null, entry);
    }
  }

  /**
   * Tells receivers that this mind's schedule was refreshed.
   */
  public void broadcastUpdate(Context context) {
    Intent intent = new Intent(INTENT_ACTION_AFTER_UPDATE);
    intent.putExtra(INTENT_ID_FIELD, getId());

    context.sendBroadcast(intent);
  }

  /**
   * Stops the TriggerService instance for all minds, not only one.
   */
  public static void stopTriggerService(Context context) {
    L.d("stop service called");
    Intent serviceIntent = new Intent(context, TriggerService.class);
    context.stopService(serviceIntent);
  }

  /**
   * Always throws; the context form is needed so the pending alarm can be cancelled.
   */
  public boolean removeFromDatabase(SQLiteDatabase db) {
    throw new IllegalArgumentException("Use removeFromDatabase(Context, SQLiteDatabase) method");
  }

  /**
   * Cancels the alarm before the row is removed, so no alarm remains for a deleted mind.
   */
  public boolean removeFromDatabase(Context context, SQLiteDatabase db) {
    disableAlarm(context);
    return super.removeFromDatabase(db);
  }

  public void loadFromOldMind(OldMind oldMind) {
    // The pattern id is the old mind type plus one.
    mPatternId = oldMind.getMindType() + 1;
    mIsActive = oldMind.isActive();
    mScheduledAt = oldMind.getScheduledAt();
    mName = oldMind.getName();
    // Old repeat types 1, 2 and 3 (day of week, every, day of month) become 8, 4 and 16, as in
    // the database upgrade from version 1.
    int oldType = oldMind.getRepeatType();
    mRepeatType = oldType == OldMind.REPEAT_TYPE_DAY_OF_WEEK ? REPEAT_DAY_OF_WEEK : (oldType == OldMind.REPEAT_TYPE_EVERY ? REPEAT_EVERY : (oldType == OldMind.REPEAT_TYPE_DAY_OF_MONTH ? REPEAT_DAY_OF_MONTH : oldType));
    mRepeatDays = oldMind.getRepeatDays();
    mRepeatDaysOfMonth = oldMind.getRepeatDaysOfMonth();
    // Goes through setRepeatUnitsOrd, so old ordinals map to the same unit constants and mChanged
    // becomes true.
    setRepeatUnitsOrd(oldMind.getRepeatUnitsOrd());
    mRepeatInterval = oldMind.getRepeatInterval();
    mNextScheduledTime = oldMind.getNextScheduledTime();
    mSound = oldMind.getSound();
    if (TextUtils.isEmpty(mSound)) {
      mSound = SOUND_DEFAULT_OLD;
    }
    mIsDead = oldMind.isDead();
    // A stored last trigger of 0 is treated like none.
    if (oldMind.getLastTriggerTime() == null || oldMind.getLastTriggerTime().getTimeInMillis() == 0) {
      mLastTrigger = null;
    } else {
      mLastTrigger = oldMind.getLastTriggerTime();
    }
    // The old live-time end becomes the sleep start and the old live-time start becomes the sleep
    // end.
    mIsSleepTime = oldMind.getIsLiveTime();
    mSleepTimeFrom = oldMind.getLiveTimeTo();
    mSleepTimeTo = oldMind.getLiveTimeFrom();
  }
}
