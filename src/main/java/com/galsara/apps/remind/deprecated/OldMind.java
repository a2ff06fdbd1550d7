/*
 * Holds one reminder in the older storage scheme, where each field lives in default
 * SharedPreferences under the key "<id>_<field>". The "current_ids" key holds the saved ids joined
 * by '|'. loadMinds reads that list and fills one object per id through loadFromPrefs. saveToPrefs
 * and deleteFromPrefs keep the list and the per-id keys in step. The object also stores repeat
 * settings as bit masks and unit constants, plus a daily live-time window kept as milliseconds
 * since midnight.
 */
package com.galsara.apps.remind.deprecated;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OldMind
{
	public static final String INTENT_ACTION = "com.galsara.apps.remind.ALARM";
	public static final String INTENT_ID_FIELD = "mind_id";
	public static final String INTENT_VOLUME_FIELD = "volume";
	public static final String INTENT_RESET_FIELD = "reset";
	public static final int MIND_TYPE_SINGLE = 0;
	public static final int MIND_TYPE_NONURGENT_NONIMPORTANT = 1;
	public static final int MIND_TYPE_NONURGENT_IMPORTANT = 2;
	public static final int MIND_TYPE_URGENT_NONIMPORTANT = 3;
	public static final int MIND_TYPE_URGENT_IMPORTANT = 4;
	
	public static final int REPEAT_TYPE_SINGLE = 0;
	public static final int REPEAT_TYPE_DAY_OF_WEEK = 1;
	public static final int REPEAT_TYPE_EVERY = 2;
	public static final int REPEAT_TYPE_DAY_OF_MONTH = 3;
	/**
	 * The minute, hour and day units are durations in milliseconds, while MONTH and YEAR are small
	 * codes. Comparisons elsewhere rely on these values never colliding.
	 */
	public static final long REPEAT_UNITS_MINUTE = 60000;
	public static final long REPEAT_UNITS_HOUR = 60 * 60000;
	public static final long REPEAT_UNITS_DAY = 24 * 60 * 60000;
	public static final long REPEAT_UNITS_MONTH = 3;
	public static final long REPEAT_UNITS_YEAR = 4;

	private int mId;
	private boolean mIsActive;
	private boolean mIsDead;
	private Calendar mScheduledAt;
	private String mName;
	private int mMindType;
	private int mRepeatType;
	private int mRepeatDays;
	private int mRepeatDaysOfMonth;
	private long mRepeatUnits;
	private int mRepeatInterval;
	/**
	 * A value of 0 here means nothing is scheduled, and isDead treats it that way.
	 */
	private Calendar mNextScheduledTime = Calendar.getInstance();
	private String mSound;
	private boolean mIsLiveTime;
	private long mLiveTimeFrom;
	private long mLiveTimeTo;
	private Calendar mLastTrigger;

	/**
	 * Parses every id in "current_ids" and loads each reminder in list order. An empty list yields
	 * no reminders, and an id that is not a number throws NumberFormatException.
	 */
	public static List<OldMind> loadMinds(Context ctx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		String ids = prefs.getString("current_ids", "");
		final int sortOrder = Integer.parseInt(prefs.getString("s_sort_order", "0"));
		List<OldMind> minds = new ArrayList<OldMind>();
		TextUtils.StringSplitter ss = new TextUtils.SimpleStringSplitter('|');
		ss.setString(ids);
		OldMind mind;
		for (String s : ss)
		{
			mind = new OldMind();
			mind.loadFromPrefs(prefs, Integer.parseInt(s));
			minds.add(mind);
		}
		
		return minds;
	}
	
	/**
	 * Parses each '|'-separated token as an int and compares whole numbers, so id 1 does not match
	 * the entry "12".
	 */
	public static boolean containsId(String idsList, int id)
	{
		TextUtils.StringSplitter ss = new TextUtils.SimpleStringSplitter('|');
		ss.setString(idsList);
		for (String s: ss)
		{
			if (Integer.parseInt(s) == id)
				return true;
		}
		return false;
	}
	
	/**
	 * The first id is stored without a leading separator. For example, "" with 5 gives "5", and
	 * "5" with 7 gives "5|7".
	 */
	public static String addId(String idsList, int id)
	{
		return idsList.equals("") ? String.valueOf(id) : idsList + "|" + String.valueOf(id);
	}
	
	/**
	 * Rebuilds the list without the given id and adds separators only between kept entries. For
	 * example, "5|7|9" with 7 gives "5|9". Every occurrence of the id is dropped.
	 */
	public static String removeId(String idsList, int id)
	{
		StringBuilder res = new StringBuilder();
		TextUtils.StringSplitter ss = new TextUtils.SimpleStringSplitter('|');
		ss.setString(idsList);
		for (String s: ss)
		{
			if (Integer.parseInt(s) == id)
				continue;
			else 
			{
				if (res.length() != 0)
					res.append("|");
				res.append(s);
			}
		}
		return res.toString();
	}
	
	public OldMind()
	{
		mScheduledAt = Calendar.getInstance();
		mLastTrigger = Calendar.getInstance();
		initDefaults();
	}

	public boolean isDead()
	{
		// A reminder counts as dead either when flagged or when its next time is within one day
		// after the epoch. A next time of 0, set by initDefaults and deactivateAndSaveState, gives
		// -86400000 ≤ 0, so it is dead.
		return mIsDead || (mNextScheduledTime.getTimeInMillis() - REPEAT_UNITS_DAY <= 0) ; 
	}

	public boolean isActive()
	{
		return mIsActive;
	}
	
	public void saveState(SharedPreferences prefs)
	{
		// Only the active flag, dead flag and next time are written. The other fields need
		// saveToPrefs.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(String.valueOf(mId) + "_active", mIsActive);
		editor.putBoolean(String.valueOf(mId) + "_dead", mIsDead);
		editor.putLong(String.valueOf(mId) + "_nexttime", mNextScheduledTime.getTimeInMillis());
		editor.commit();
	}

	public void saveState(Context ctx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		saveState(prefs);
	}
	
	
	
	
	private void disableAlarm(Context ctx)
	{
		AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// The PendingIntent is rebuilt with the same class, action and request code mId, so cancel
		// matches a broadcast registered that way for this reminder.
		Intent i = new Intent(ctx, OldMind.class);
		i.setAction(INTENT_ACTION);
		i.putExtra(INTENT_ID_FIELD, mId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, mId, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		mgr.cancel(pendingIntent);
	}
	
	public void deactivateAndSaveState(Context ctx, SharedPreferences prefs)
	{
		// The alarm is cancelled before the next time is zeroed and persisted, so the stored state
		// shows no pending alarm; the zero also makes isDead true.
		disableAlarm(ctx);
		mIsActive = false;
		mNextScheduledTime.setTimeInMillis(0);
		saveState(prefs);
	}

	public void activateAndSaveState(Context ctx, SharedPreferences prefs)
	{
		// Only the flag is set. The next time is left as it was.
		mIsActive = true;
		saveState(prefs);
	}
	
	public void setSound(String sound)
	{
		mSound = sound;
	}

	public String getSound()
	{
		return mSound;
	}

	public Calendar getScheduledAt()
	{
		return mScheduledAt;
	}

	public Long getScheduledAtLong()
	{
		return mScheduledAt.getTimeInMillis();
	}

	public Date getScheduledAtDate()
	{
		return new Date(mScheduledAt.getTimeInMillis());
	}

	public Calendar getNextScheduledTime()
	{
		return mNextScheduledTime;
	}

	public int getRepeatDays()
	{
		return mRepeatDays;
	}

	public int getRepeatDaysOfMonth()
	{
		return mRepeatDaysOfMonth;
	}

	public void setRepeatDays(int repeatDays)
	{
		this.mRepeatDays = repeatDays;
	}

	public void setRepeatDaysOfMonth(int repeatDaysOfMonth)
	{
		this.mRepeatDaysOfMonth = repeatDaysOfMonth;
	}

	public String getSelDaysArray(String[] dayNames)
	{
		String res = "";

		// Bit i selects dayNames[i]. The default mask 62 sets bits 1 to 5, so it lists dayNames[1]
		// through dayNames[5].
		for (int i = 0; i < dayNames.length; i++)
			if ((mRepeatDays & (1 << i)) != 0)
				if (res.equals(""))
					res = dayNames[i];
				else
					res += ", " + dayNames[i];

		return res;
	}

	public String getSelDaysOfMonthArray()
	{
		String res = "";

		// Bit i stands for day i+1, and only days 1 to 28 are read. The default mask 3 gives "1,
		// 2".
		for (int i = 0; i < 28; i++)
			if ((mRepeatDaysOfMonth & (1 << i)) != 0)
				if (res.equals(""))
					res = String.valueOf(i + 1);
				else
					res += ", " + String.valueOf(i + 1);

		return res;
	}

	public int getRepeatUnitsOrd()
	{
		// Maps the minute, hour and day durations to 0, 1 and 2, and passes the month and year
		// codes through as 3 and 4. The values 0 to 4 therefore round-trip with setRepeatUnitsOrd.
		// For example, 3600000 becomes 1.
		return (int) (mRepeatUnits == REPEAT_UNITS_DAY ? 2 :
			(mRepeatUnits == REPEAT_UNITS_HOUR ? 1 : (mRepeatUnits == REPEAT_UNITS_MINUTE ? 0 : mRepeatUnits)));
	}
	
	public void setRepeatUnitsOrd(int repeatUnitsOrd)
	{
		if (repeatUnitsOrd == 2)
			mRepeatUnits = REPEAT_UNITS_DAY;
		else if (repeatUnitsOrd == 1)
			mRepeatUnits = REPEAT_UNITS_HOUR;
		else if (repeatUnitsOrd == 0)
			mRepeatUnits = REPEAT_UNITS_MINUTE;
		else
			mRepeatUnits = repeatUnitsOrd;
	}
	
	public int getRepeatInterval()
	{
		return mRepeatInterval;
	}
	
	public void setRepeatInterval(int repeatInterval)
	{
		this.mRepeatInterval = repeatInterval;
	}

	public void setScheduledAtTime(Calendar time)
	{
		// Only the hour and minute are copied; the date, seconds and milliseconds of mScheduledAt
		// stay as they were.
		mScheduledAt.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		mScheduledAt.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
	}

	public void setScheduledAtDate(Calendar date)
	{
		mScheduledAt.set(Calendar.YEAR, date.get(Calendar.YEAR));
		mScheduledAt.set(Calendar.MONTH, date.get(Calendar.MONTH));
		mScheduledAt.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
	}

	public void setScheduledAt(Calendar date)
	{
		//accuracy to minute
		mScheduledAt.setTimeInMillis(date.getTimeInMillis()/60000*60000);
	}
	
	public void setRepeatType(int repeatType)
	{
		mRepeatType = repeatType;
	}

	public int getRepeatType()
	{
		return mRepeatType;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public int getMindType()
	{
		return mMindType;
	}

	public void setMindType(int mindType)
	{
		this.mMindType = mindType;
	}

	public void setLastTriggerTime(SharedPreferences prefs)
	{
		// Stamps the current moment and commits it at once under "<id>_lasttrigger"; saveToPrefs
		// never writes that key.
		mLastTrigger = Calendar.getInstance();
		prefs.edit().putLong(String.valueOf(mId) + "_lasttrigger", mLastTrigger.getTimeInMillis()).commit();
	}
	
	public Calendar getLastTriggerTime()
	{
		return mLastTrigger;
	}

	public int getId()
	{
		return mId;
	}
	
	public boolean getIsLiveTime()
	{
		return mIsLiveTime;
	}

	public void setIsLiveTime(boolean isLiveTime)
	{
		mIsLiveTime = isLiveTime;
	}

	public long getLiveTimeFrom()
	{
		return mLiveTimeFrom;
	}
	
	public int getLiveTimeFromHours()
	{
		// Whole hours of the window start. For example, 8 h 30 m is 30600000 ms, which gives 8.
		return (int)(mLiveTimeFrom/REPEAT_UNITS_HOUR);
	}

	public int getLiveTimeFromMinutes()
	{
		// Total minutes modulo 60. For example, 30600000 / 60000 = 510, and 510 % 60 = 30.
		return (int)(mLiveTimeFrom/REPEAT_UNITS_MINUTE) % 60;
	}
	
	public Date getLiveTimeFromDate()
	{
		// Today's date with the stored hour and minute set; seconds come from the current time.
		Date res = new Date();
		res.setHours(getLiveTimeFromHours());
		res.setMinutes(getLiveTimeFromMinutes());
		return res;
	}
	
	public long getLiveTimeTo()
	{
		return mLiveTimeTo;
	}

	public int getLiveTimeToHours()
	{
		return (int)(mLiveTimeTo/REPEAT_UNITS_HOUR);
	}

	public int getLiveTimeToMinutes()
	{
		return (int)(mLiveTimeTo/REPEAT_UNITS_MINUTE) % 60;
	}

	public Date getLiveTimeToDate()
	{
		Date res = new Date();
		res.setHours(getLiveTimeToHours());
		res.setMinutes(getLiveTimeToMinutes());
		return res;
	}

	public void setLiveTimeFrom(int hours, int minutes)
	{
		// Stored as milliseconds since midnight. For example, (22, 0) gives 79200000.
		mLiveTimeFrom = hours*REPEAT_UNITS_HOUR + minutes*REPEAT_UNITS_MINUTE;
	}
	
	public void setLiveTimeTo(int hours, int minutes)
	{
		mLiveTimeTo = hours*REPEAT_UNITS_HOUR + minutes*REPEAT_UNITS_MINUTE;
	}
	
	private int getNewId(SharedPreferences prefs)
	{
		// Increments the "last_id" counter and commits it before returning. The first call returns
		// 1.
		int id = prefs.getInt("last_id", 0);
		prefs.edit().putInt("last_id", id + 1).commit();
		return id+1;
	}
	
	public void loadFromPrefs(SharedPreferences prefs, int id)
	{
		mId = id;
		String sId = "";
		
		sId = String.valueOf(mId) + "_";
		// Each read falls back to the field's current value, which comes from initDefaults on a
		// new object, so any key that is absent keeps its default.
		mIsActive = prefs.getBoolean(sId + "active", mIsActive);
		mIsDead = prefs.getBoolean(sId + "dead", mIsDead);
		mScheduledAt.setTimeInMillis(prefs.getLong(sId + "scheduled", mScheduledAt.getTimeInMillis()));
		mName = prefs.getString(sId + "name", mName);
		mMindType = prefs.getInt(sId + "mindtype", mMindType);
		mRepeatType = prefs.getInt(sId + "repeattype", mRepeatType);
		mRepeatDays = prefs.getInt(sId + "repeatdays", mRepeatDays);
		mRepeatDaysOfMonth = prefs.getInt(sId + "repeatdaysmonth", mRepeatDaysOfMonth);
		mRepeatUnits = prefs.getLong(sId + "repeatunits", mRepeatUnits);
		mRepeatInterval = prefs.getInt(sId + "repeatinterval", mRepeatInterval);
		mNextScheduledTime.setTimeInMillis(prefs.getLong(sId + "nexttime", mNextScheduledTime.getTimeInMillis()));
		mSound = prefs.getString(sId + "sound", mSound);
		mIsLiveTime = prefs.getBoolean(sId + "livetime", mIsLiveTime);
		mLiveTimeFrom = prefs.getLong(sId + "livetimefrom", mLiveTimeFrom);
		mLiveTimeTo = prefs.getLong(sId + "livetimeto", mLiveTimeTo);
		mLastTrigger.setTimeInMillis(prefs.getLong(sId + "lasttrigger", mLastTrigger.getTimeInMillis()));
	}

	public int saveToPrefs(Context ctx, SharedPreferences prefs)
	{
		// A negative id means the reminder was never saved, so it gets the next counter value
		// before any key is built from it.
		if (mId < 0)
			mId = getNewId(prefs);

		SharedPreferences.Editor editor = prefs.edit();
		
		String ids = prefs.getString("current_ids", "");
		// The id is added to the list only once, however many times the reminder is saved.
		if (!containsId(ids, mId))
		{
			ids = addId(ids, mId);
			editor.putString("current_ids", ids);
		}
		
		String sId = "";
		
		sId = String.valueOf(mId) + "_";

		editor.putBoolean(sId + "active", mIsActive);
		editor.putBoolean(sId + "dead", mIsDead);
		editor.putLong(sId + "scheduled", mScheduledAt.getTimeInMillis());
		editor.putString(sId + "name", mName);
		editor.putInt(sId + "mindtype", mMindType);
		editor.putInt(sId + "repeattype", mRepeatType);
		editor.putInt(sId + "repeatdays", mRepeatDays);
		editor.putInt(sId + "repeatdaysmonth", mRepeatDaysOfMonth);
		editor.putLong(sId + "repeatunits", mRepeatUnits);
		editor.putInt(sId + "repeatinterval", mRepeatInterval);
		editor.putLong(sId + "nexttime", mNextScheduledTime.getTimeInMillis());
		
		editor.putString(sId + "sound", mSound);
		editor.putBoolean(sId + "livetime", mIsLiveTime);
		editor.putLong(sId + "livetimefrom", mLiveTimeFrom);
		editor.putLong(sId + "livetimeto", mLiveTimeTo);
		
		editor.commit();
		
		// Returns the id in use, which a new reminder needs in order to be found again.
		return mId;
	}
		
	public void deleteFromPrefs(SharedPreferences prefs)
	{
		// A reminder that was never saved has no keys, so there is nothing to delete.
		if (mId < 0)
			return;
		
		SharedPreferences.Editor editor = prefs.edit();
		
		String ids = prefs.getString("current_ids", "");
		if (containsId(ids, mId))
		{
			ids = removeId(ids, mId);
			editor.putString("current_ids", ids);
		}

		String sId = "";
		
		sId = String.valueOf(mId) + "_";

		editor.remove(sId + "active");
		editor.remove(sId + "dead");
		editor.remove(sId + "scheduled");
		editor.remove(sId + "name");
		editor.remove(sId + "mindtype");
		editor.remove(sId + "repeattype");
		editor.remove(sId + "repeatdays");
		editor.remove(sId + "repeatdaysmonth");
		editor.remove(sId + "repeatunits");
		editor.remove(sId + "repeatinterval");
		editor.remove(sId + "nexttime");
		// Besides the keys saveToPrefs writes, this also removes the "respectalarm" and
		// "turnonscreen" keys for the same id.
		editor.remove(sId + "respectalarm");
		editor.remove(sId + "turnonscreen");
		editor.remove(sId + "sound");
		editor.remove(sId + "livetime");
		editor.remove(sId + "livetimefrom");
		editor.remove(sId + "livetimeto");
		editor.remove(sId + "lasttrigger");

		editor.commit();
	}
	
	private void initDefaults()
	{
		mId = -1;
		mIsActive = true;
		mIsDead = false;
		// The first schedule is one hour from now, truncated to a whole minute.
		mScheduledAt.setTimeInMillis((System.currentTimeMillis() + 60*60*1000)/(60000)*(60000));
		mName = "";
		mMindType = MIND_TYPE_NONURGENT_NONIMPORTANT;
		mRepeatType = REPEAT_TYPE_SINGLE;
		mRepeatDays = 62; // 111110
		mRepeatDaysOfMonth = 3; // 00000011
		mRepeatUnits = REPEAT_UNITS_HOUR;
		mRepeatInterval = 2;
		mNextScheduledTime.setTimeInMillis(0);
		mSound = "";
		mLastTrigger.setTimeInMillis(0);
		mIsLiveTime = false;
		// The default live window runs from 08:00 to 22:00.
		mLiveTimeTo = 22*60*60*1000; //in milliseconds from day begin
		mLiveTimeFrom = 8*60*60*1000;
	}
	
	private boolean isDayOfWeekSet(int daysFlags, int dayOfWeek)
	{
		// Bit n of the mask is tested for the given value n as is, with no offset.
		return (daysFlags & (1 << dayOfWeek)) != 0;
	}

	private boolean isDayOfMonthSet(int daysFlags, int dayOfMonth)
	{
		return (daysFlags & (1 << (dayOfMonth))) != 0;
	}

	private int getRepeatUnitsCal()
	{
		// Maps the unit to the Calendar field that a step would add to. Any value not listed falls
		// back to MINUTE.
		return mRepeatUnits == REPEAT_UNITS_DAY ? Calendar.DAY_OF_MONTH
				: mRepeatUnits == REPEAT_UNITS_HOUR ? Calendar.HOUR_OF_DAY : (mRepeatUnits == REPEAT_UNITS_MINUTE ? Calendar.MINUTE
						: (mRepeatUnits == REPEAT_UNITS_MONTH ? Calendar.MONTH : (mRepeatUnits == REPEAT_UNITS_YEAR ? Calendar.YEAR
								: Calendar.MINUTE)));
	}

	private boolean nextTimeInLivePeriod(Calendar nextScheduledTime)
	{
		boolean res = true;
		
		// The window is checked only for hour or minute repeats with live time on; in every other
		// case the time is accepted.
		if ((mRepeatUnits == REPEAT_UNITS_HOUR || mRepeatUnits == REPEAT_UNITS_MINUTE) && mIsLiveTime)
		{
			// The candidate time is reduced to milliseconds since midnight, which is the unit the
			// window bounds use.
			long tm = REPEAT_UNITS_HOUR*nextScheduledTime.get(Calendar.HOUR_OF_DAY) 
					+ REPEAT_UNITS_MINUTE * nextScheduledTime.get(Calendar.MINUTE);
			// When the start is later than the end, the window wraps past midnight. With 22:00 to
			// 06:00, 23:30 is inside and 07:00 is outside. Both bounds are inclusive.
			if (mLiveTimeFrom > mLiveTimeTo)
				res = tm >= mLiveTimeFrom || tm <= mLiveTimeTo;
			else
				res = tm >= mLiveTimeFrom && tm <= mLiveTimeTo; 
		}
		
		return res;
	}
}
