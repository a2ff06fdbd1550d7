/*
 * Stores an alarm pattern row: optional pre-alarms before the scheduled time, then a series of
 * alarms whose interval and volume change by fixed steps. setNextAlarm walks that series from the
 * scheduled time to the first moment still in the future. It hands that moment to the Mind with a
 * volume capped by the alarm stream. Other methods read and write the row, set a changed flag in
 * every setter and reschedule attached minds on save. They also build short or full text summaries
 * and a volume icon for list rows.
 */
package com.galsara.apps.remind.mindobjects;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.TextView;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.ui.fragments.PreferencesFragment;

import java.util.Calendar;

public class Pattern extends MindObject {
	private int mOrderNum;
	private String mName;
	private int mPrealarmCount;
	private long mPrealarmInterval;
	private int mAlarmCount;
	private int mInitialVolume;
	private int mVolumeDelta;
	private long mInitialInterval;
	private long mIntervalDelta;
	private String mSound;

	public static final int VOLUME_TYPE_LOW = 1;
	public static final int VOLUME_TYPE_MID = 2;
	public static final int VOLUME_TYPE_HIGH = 3;
	public static final int VOLUME_TYPE_INC = 4;
	public static final int VOLUME_TYPE_DEC = 5;

	@Override
	public void loadFromCursor(Cursor c) {
		// Columns are looked up by name, so the cursor must include every pattern column. mChanged
		// is cleared because the object now matches the row.
		setId(c.getLong(c.getColumnIndex("_id")));
		mOrderNum = c.getInt(c.getColumnIndex("order_num"));
		mName = c.getString(c.getColumnIndex("name"));
		mPrealarmCount = c.getInt(c.getColumnIndex("prealarm_count"));
		mPrealarmInterval = c.getLong(c.getColumnIndex("prealarm_interval"));
		mAlarmCount = c.getInt(c.getColumnIndex("alarm_count"));
		mInitialVolume = c.getInt(c.getColumnIndex("initial_volume"));
		mVolumeDelta = c.getInt(c.getColumnIndex("volume_delta"));
		mInitialInterval = c.getLong(c.getColumnIndex("initial_interval"));
		mIntervalDelta = c.getLong(c.getColumnIndex("interval_delta"));
		mSound = c.getString(c.getColumnIndex("sound"));
		mChanged = false;
	}

	@Override
	protected void fillContentValues(ContentValues cv) {
		// An id of zero or less leaves _id out, so replace inserts a new row; a positive id makes
		// replace overwrite that row.
		if (this.getId() > 0)
			cv.put("_id", this.getId());
		cv.put("order_num", mOrderNum);
		cv.put("name", mName);
		cv.put("prealarm_count", mPrealarmCount);
		cv.put("prealarm_interval", mPrealarmInterval);
		cv.put("alarm_count", mAlarmCount);
		cv.put("initial_volume", mInitialVolume);
		cv.put("volume_delta", mVolumeDelta);
		cv.put("initial_interval", mInitialInterval);
		cv.put("interval_delta", mIntervalDelta);
		cv.put("sound", mSound);
	}

	@Override
	public String getTableName() {
		return DatabaseHelper.TABLE_PATTERNS;
	}

	public void initDefaults(Context ctx) {
		this.setId(-1);
		SQLiteDatabase db = DatabaseHelper.getInstance(ctx)
				.getWritableDatabase();
		Cursor c = db.rawQuery("select max(order_num) from " + this.getTableName(), null);
		if (c.getCount()>0) {
			c.moveToFirst();
			mOrderNum = c.getInt(0) + 1;
		}
		c.close();
		mName = "";
		mPrealarmCount = 0;
		// Intervals are in seconds, since setNextAlarm multiplies them by 1000: pre-alarms default
		// to 30 s apart and three alarms to 120 s apart.
		mPrealarmInterval = 30;
		mAlarmCount = 3;
		mInitialVolume = 2;
		mVolumeDelta = 0;
		mInitialInterval = 120;
		mIntervalDelta = 0;
		mSound = null;
		mChanged = false;
	}

	public int getOrderNum() {
		return mOrderNum;
	}

	public String getName() {
		return mName;
	}

	public int getPrealarmCount() {
		return mPrealarmCount;
	}

	public long getPrealarmInterval() {
		return mPrealarmInterval;
	}

	public int getAlarmCount() {
		return mAlarmCount;
	}

	public int getInitialVolume() {
		return mInitialVolume;
	}

	public int getVolumeDelta() {
		return mVolumeDelta;
	}

	public long getInitialInterval() {
		return mInitialInterval;
	}

	public long getIntervalDelta() {
		return mIntervalDelta;
	}

	public String getSound() {
		return mSound;
	}

	public void setOrderNum(int orderNum) {
		this.mOrderNum = orderNum;
		mChanged = true;
	}

	public void setName(String name) {
		this.mName = name;
		mChanged = true;
	}

	public void setPrealarmCount(int prealarmCount) {
		this.mPrealarmCount = prealarmCount;
		mChanged = true;
	}

	public void setPrealarmInterval(long prealarmInterval) {
		this.mPrealarmInterval = prealarmInterval;
		mChanged = true;
	}

	public void setAlarmCount(int alarmCount) {
		this.mAlarmCount = alarmCount;
		mChanged = true;
	}

	public void setInitialVolume(int initialVolume) {
		this.mInitialVolume = initialVolume;
		mChanged = true;
	}

	public void setVolumeDelta(int volumeDelta) {
		this.mVolumeDelta = volumeDelta;
		mChanged = true;
	}

	public void setInitialInterval(long initialInterval) {
		this.mInitialInterval = initialInterval;
		mChanged = true;
	}

	public void setIntervalDelta(long intervalDelta) {
		this.mIntervalDelta = intervalDelta;
		mChanged = true;
	}

	public void setSound(String sound) {
		this.mSound = sound;
		mChanged = true;
	}

	/**
	 * Caps the desired volume at the alarm stream's maximum, or at its current setting when
	 * respectAlarmVolume is true. For example, desired 5 with setting 3 gives 3.
	 */
	private int getAdjustedVolume(AudioManager am, boolean respectAlarmVolume,
			int desiredVolume) {
		int result;
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		if (!respectAlarmVolume) {
			result = (desiredVolume <= maxVolume) ? desiredVolume : maxVolume;
		} else {
			int settingVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
			result = (desiredVolume <= settingVolume) ? desiredVolume
					: settingVolume;
		}
		return result;
	}

	/**
	 * Returns false when every alarm in the pattern lies in the past, so nothing is scheduled;
	 * otherwise exactly one alarm is set on the mind.
	 */
	public boolean setNextAlarm(Calendar scheduledDateTime, Mind mind,
			Context ctx) {
		long nowTime = Calendar.getInstance().getTimeInMillis();
		long scheduledTime = scheduledDateTime.getTimeInMillis();
		AudioManager audioManager = (AudioManager) ctx
				.getSystemService(Context.AUDIO_SERVICE);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		boolean respectAlarm = prefs.getString(PreferencesFragment.RESPECT_VOLUME_PREF,
				PreferencesFragment.RESPECT_VOLUME_NONE).equals(PreferencesFragment.RESPECT_VOLUME_ALARM);

		// pre alarms
		boolean needPrealarm = false;
		int preAlarms = getPrealarmCount();
		if (preAlarms > 0) {
			// Steps back one pre-alarm interval at a time while that earlier moment is still in
			// the future. For example, 2 pre-alarms of 30 s with the time scheduled at now+100 s
			// moves to now+70, then now+40, then stops at a count of zero.
			while (nowTime < scheduledTime - getPrealarmInterval() * 1000
					&& preAlarms > 0) {
				preAlarms--;
				needPrealarm = true;
				scheduledTime -= getPrealarmInterval() * 1000;
			}
			if (needPrealarm && nowTime < scheduledTime) {
				// Pre-alarms always request volume level 2, not the pattern's initial volume.
				mind.setAlarm(scheduledTime, getAdjustedVolume(audioManager,
						respectAlarm, 2), ctx);
				return true;
			}
		}
		// initial alarm
		if (nowTime < scheduledTime) {
			mind.setAlarm(scheduledTime, getAdjustedVolume(audioManager,
					respectAlarm, getInitialVolume()), ctx);
			return true;
		}
		// remaining alarms
		{
			// An alarm count of zero means repeat without limit.
			int alarms = getAlarmCount();
			if (alarms == 0)
				alarms = Integer.MAX_VALUE;
			long interval = getInitialInterval();
			int volume = getInitialVolume();
			// Advances through repeats that are already past; each gap grows by the interval delta
			// but never drops below 30 s, and volume steps by the volume delta. For example, with
			// 3 alarms, interval 120, delta 60 and now 200 s after the scheduled time, the alarm
			// moves +120, then +180, landing 100 s ahead.
			while (alarms > 1 && nowTime > scheduledTime) {
				alarms--;
				scheduledTime += 1000 * interval;
				interval += getIntervalDelta();
				if (interval < 30)
					interval = 30;
				volume += getVolumeDelta();
			}
			if (nowTime < scheduledTime) {
				mind.setAlarm(scheduledTime, getAdjustedVolume(audioManager,
						respectAlarm, volume), ctx);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean removeFromDatabase(SQLiteDatabase db) {
		// Deletes the pattern row, then the minds rows linked to it. The result is true only when
		// exactly one mind row was removed, and the second delete is skipped if the first fails.
		return super.removeFromDatabase(db)
				&& (db.delete(DatabaseHelper.TABLE_MINDS, "patternId = ?",
						new String[] { String.valueOf(this.getId()) }) == 1);
	}

	/**
	 * Counts minds rows whose patternId matches this id; the zero-row branch returns 0.
	 */
	public int getNumberOfMindsAttached(SQLiteDatabase db) {
		Cursor c = db.rawQuery("select count(*) from minds where patternId = ?", new String[] {String.valueOf(this.getId())});
		if (c.getCount()==0) {
			c.close();
			return 0;
		} else {
			c.moveToFirst();
			int res = c.getInt(0);
			c.close();
			return res;
		}
	}
	
	@Override
	protected void normalize() {
		// Clamps both intervals to at least 10 seconds before every save.
		if (mInitialInterval<10) mInitialInterval = 10;
		if (mPrealarmInterval<10) mPrealarmInterval = 10;
	}
	
	@Override
	public long save(Context context, SQLiteDatabase db) {
		// After writing, reloads every mind using this pattern and reschedules each so the new
		// timings apply. Any error there is swallowed and the saved id is still returned.
		long ret = super.save(context, db);
		try {
			Cursor c = db.rawQuery("select * from minds where patternId = " + this.getId(), null);
			Minds ms = new Minds();
			ms.loadFromCursor(c);
			c.close();
			for (MindObject m : ms) {
				((Mind) m).setNextAlarm(context, true, true);
			}
		} catch (Exception e) {
		}
		return ret;
	}
	
	/**
	 * Builds a compact count like "..3": one dot per pre-alarm up to four, then the alarm count,
	 * or an infinity sign for zero.
	 */
	public String getDescriptionCount() {
		StringBuilder res = new StringBuilder();
		int pre = getPrealarmCount();
		if (pre>4) pre = 4;
		for (int i=0; i<pre; i++) res.append('.');
		if (getAlarmCount()==0) res.append('\u221E');
		else res.append(getAlarmCount());
		return res.toString();
	}
	
	/**
	 * Formats the first interval as minutes:seconds, e.g. 125 gives "2:05". A signed step such as
	 * "(+1:00)" is added only for counts other than two, including unlimited. A single alarm
	 * yields an empty string.
	 */
	public String getDescriptionInterval() {
		StringBuilder res = new StringBuilder();
		if (getAlarmCount()!=1) {
			res.append(getInitialInterval() / 60);
			res.append(":");
			res.append(String.format("%02d", getInitialInterval() % 60));
			if (getAlarmCount()!=2) {
				if (getIntervalDelta() != 0) {
					res.append("(");
					if (getIntervalDelta() > 0)
						res.append("+");
					else
						res.append("-");
					res.append(Math.abs(getIntervalDelta()) / 60);
					res.append(":");
					res.append(String.format("%02d", Math.abs(getIntervalDelta()) % 60));
					res.append(")");
				}
			}
		}
		return res.toString();
	}
	
	public int getVolumeType(Context ctx) {
		AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

		// Rising or falling volume wins unless the alarm count is 1; otherwise the initial volume
		// is banded against the stream maximum. For example, with maximum 7, a volume of 5 or more
		// is high (threshold 4.9) and 2 or less is low (threshold 2.1).
		if (getVolumeDelta() > 0 && getAlarmCount()!=1) {
			return VOLUME_TYPE_INC;
		} else if (getVolumeDelta() < 0 && getAlarmCount()!=1) {
			return VOLUME_TYPE_DEC;
		} else if (getInitialVolume()>=maxVolume*0.7) {
			return VOLUME_TYPE_HIGH;
		} else if (getInitialVolume()<=maxVolume*0.3) {
			return VOLUME_TYPE_LOW;
		} else {
			return VOLUME_TYPE_MID;
		}		
	}
	/**
	 * Joins localized parts with the separator: the pre-alarm count if any, the alarm count
	 * (single, plural or infinite), and the volume category. When the count is not 1, it also adds
	 * the interval and any signed step.
	 */
	public String getFullStringDescription(Context ctx, String separator) {
		StringBuilder res = new StringBuilder();
		if (getPrealarmCount()>0) {
			if (getPrealarmCount()==1) res.append(ctx.getString(R.string.pattern_pa_single, getPrealarmCount()));
			else res.append(ctx.getString(R.string.pattern_pa_plural, getPrealarmCount()));
			res.append(separator);
		}
		if (getAlarmCount()==1) res.append(ctx.getString(R.string.pattern_a_single, getAlarmCount()));
		else if (getAlarmCount()==0) res.append(ctx.getString(R.string.pattern_a_infinite));
		else res.append(ctx.getString(R.string.pattern_a_plural, getAlarmCount()));
		res.append(separator);

		switch (getVolumeType(ctx)) {
		case VOLUME_TYPE_LOW:
			res.append(ctx.getString(R.string.pattern_volume_low));
			break;
		case VOLUME_TYPE_MID:
			res.append(ctx.getString(R.string.pattern_volume_mid));
			break;
		case VOLUME_TYPE_HIGH:
			res.append(ctx.getString(R.string.pattern_volume_high));
			break;
		case VOLUME_TYPE_INC:
			res.append(ctx.getString(R.string.pattern_volume_inc));
			break;
		case VOLUME_TYPE_DEC:
			res.append(ctx.getString(R.string.pattern_volume_dec));
			break;
		}

		if (getAlarmCount()!=1) {
			res.append(separator);
			res.append(ctx.getString(R.string.pattern_interval_time, getInitialInterval() / 60, getInitialInterval() % 60));
			if (getIntervalDelta()!=0) {
				res.append(separator);
				if (getIntervalDelta()>0) res.append(ctx.getString(R.string.pattern_interval_step_positive, Math.abs(getIntervalDelta())));
				else res.append(ctx.getString(R.string.pattern_interval_step_negative, (int)Math.abs(getIntervalDelta())));
			}
		}
		return res.toString();
	}

	/**
	 * Fills a list row with the name or a placeholder title, the count and interval summaries, and
	 * a left icon chosen by volume category, defaulting to the mid icon.
	 */
	public void display(Context context, TextView title, TextView descriptionCount, TextView descriptionInterval) {
		if (TextUtils.isEmpty(getName())) {
			title.setText(R.string.unnamed_pattern);
		} else {
			title.setText(getName());
		}
		descriptionCount.setText(getDescriptionCount());
		
		descriptionInterval.setText(getDescriptionInterval());
		int resId = R.drawable.ic_pattern_vol_mid;
		switch (getVolumeType(context)) {
		case VOLUME_TYPE_LOW:
			resId = R.drawable.ic_pattern_vol_low;
			break;
		case VOLUME_TYPE_MID:
			resId = R.drawable.ic_pattern_vol_mid;
			break;
		case VOLUME_TYPE_HIGH:
			resId = R.drawable.ic_pattern_vol_high;
			break;
		case VOLUME_TYPE_INC:
			resId = R.drawable.ic_pattern_vol_up;
			break;
		case VOLUME_TYPE_DEC:
			resId = R.drawable.ic_pattern_vol_down;
			break;
		}
		descriptionInterval.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(resId), null, null, null);
	}
}
