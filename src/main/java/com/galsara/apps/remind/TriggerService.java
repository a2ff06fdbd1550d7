/*
 * A wakeful intent service that fires one mind's alarm. It loads the mind named by the intent's
 * id, records the trigger and plays its sound at a volume that a preference can cap by the alarm
 * or notification stream. It then posts a notification, optionally wakes the screen and vibrates,
 * and schedules the next alarm. Finally it waits for playback to end, restores the stream volume
 * and broadcasts an update. Notification text is read back from the triggers table, either for
 * this mind alone or for all minds.
 */
package com.galsara.apps.remind;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;

import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.ui.activities.TriggeredStatsActivity;
import com.galsara.apps.remind.ui.fragments.PreferencesFragment;
import com.galsara.apps.remind.utils.DateUtils;
import com.galsara.common.L;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TriggerService extends WakefulIntentService {
	/**
	 * Kept as a field so the next run can stop a player that is still playing and onDestroy can
	 * release it.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Created on first use from the app's default time format and reused after that.
	 */
	private DateFormat mDateFormat;
	private Intent mCallerIntent;
	
	public TriggerService() {
		super(TriggerService.class.getName());
	}
	
	private String formatTriggeredTime(Calendar time) {
		if (mDateFormat == null) {
			mDateFormat = DateUtils.getDefaultTimeFormat(getApplicationContext());
		}
		return mDateFormat.format(time.getTime());
	}

	/**
	 * A null or empty title is replaced by the HTML-formatted unnamed-mind string.
	 */
	private CharSequence getMindTitleForDisplay(String title) {
		return TextUtils.isEmpty(title) ? Html.fromHtml(getString(R.string.unnamed_mind_html)) : title;		
	}
	
	/**
	 * Joins the items with newlines and no trailing separator. For example, ["a", "b"] gives
	 * "a\nb", and an empty list gives "".
	 */
	private String joinList(List<String> items) {
		StringBuilder res = null;
		for (String item : items) {
			if (res == null)
				res = new StringBuilder();
			else
				res.append('\n');
			res.append(item);
		}
		return res != null ? res.toString() : "";
	}
	
	/**
	 * Lists trigger times newest first, ordered by descending trigger row id. A mindFilter of 0 or
	 * more restricts the list to that mind and shows only times. A negative filter lists every
	 * mind with notif_pattern, combining time and display title. If the database is null or
	 * reading fails, the result is a single entry for currentMindTitle at the current time.
	 */
	private List<String> getTriggeredAlarmsList(String currentMindTitle, long mindFilter) {
		SQLiteDatabase db = DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
		List<String> res = new ArrayList<String>();
		if (db != null) {
			String query = "select m.name, t.trigger_time" +
					" from " + DatabaseHelper.TABLE_TRIGGERS + " t inner join " + DatabaseHelper.TABLE_MINDS + " m on m._id = t.mindId";
			if (mindFilter >= 0)
				query += " where m._id = " + String.valueOf(mindFilter);
			query += " order by t._id desc";
			Cursor c = db.rawQuery(query, null);
			try {
				// On an empty result, moveToFirst leaves the cursor after the last row, so the
				// loop is skipped and the list stays empty.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					if (mindFilter >= 0)
						res.add(formatTriggeredTime(com.galsara.common.DateUtils.databaseFormatToDate(c.getString(1))));
					else
						res.add(getString(R.string.notif_pattern,
							formatTriggeredTime(com.galsara.common.DateUtils.databaseFormatToDate(c.getString(1))),
							getMindTitleForDisplay(c.isNull(0) ? null : c.getString(0))));
					c.moveToNext();
				}
			} catch (Exception e) {
				res.clear();
				res.add(getString(R.string.notif_pattern,
					formatTriggeredTime(Calendar.getInstance()),
					getMindTitleForDisplay(currentMindTitle)));
			} finally {
				c.close();
			}
		} else {
			res.add(getString(R.string.notif_pattern,
				formatTriggeredTime(Calendar.getInstance()),
				getMindTitleForDisplay(currentMindTitle)));
		}
		return res;
	}

	@Override
	public void doWakefulWork(Intent intent) {
		mCallerIntent = intent;
    	
    	L.d("trigger service started");
    	Context context = getApplicationContext();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// A missing id reads as 0.
			long id = extras.getLong(Mind.INTENT_ID_FIELD);
			int volume = extras.getInt(Mind.INTENT_VOLUME_FIELD);
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        
			DatabaseHelper helper = DatabaseHelper.getInstance(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			Mind mind = new Mind();
			mind.load(id, db);
			// Loads the mind, then records its last trigger time through the same database.
			mind.setLastTriggerTime(db);
				
			//get volume - see if need to respect system alarm stream volume
	       	AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	       	
	       	Integer oldVolume = null;
	       	boolean isNotificationStream = false;
	        // By default the requested volume is used uncapped, and the sound plays on the alarm
	        // stream.
	        String respectVolume = prefs.getString(PreferencesFragment.RESPECT_VOLUME_PREF, PreferencesFragment.RESPECT_VOLUME_NONE);
	        // The volume becomes the smallest of the requested value, the stream's current volume
	        // and its maximum. Example: a request of 7 with the alarm stream at 4 plays at 4.
	        if (respectVolume.equals(PreferencesFragment.RESPECT_VOLUME_ALARM)) {
	       		int vol = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
	       		if (volume > vol) {
	       			volume = vol;
	       		}
			    if (volume > audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM))
			    	volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
	        }
	        if (respectVolume.equals(PreferencesFragment.RESPECT_VOLUME_NOTIFICATION)) {
	        	isNotificationStream = true;
	       		int vol = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
	       		if (volume > vol) {
	       			volume = vol;
	       		}
			    if (volume > audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION))
			    	volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
	        }

	    	L.d("volume " + String.valueOf(volume));

	    	// Stops a player left over from an earlier run. An IllegalStateException from a player
	    	// in an invalid state is ignored, and the field is cleared either way.
	    	try {
    			if (mPlayer != null && mPlayer.isPlaying()) {
    				mPlayer.stop();
    				mPlayer.release();
    			}
            } catch (IllegalStateException e) {}
			mPlayer = null;

	    	//start sound
	    	if (volume > 0) {
	    		mPlayer = new MediaPlayer();
	        	mPlayer.setVolume(1.0f, 1.0f);
	    		// The stream's current level is saved before the stream is set to the computed
	    		// volume. With player gain at 1.0, the stream level alone sets the loudness.
	    		if (isNotificationStream) {
	    			oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
	            	audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
	            	mPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
	    		}
	    		else {
	    			oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
	            	audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
	            	mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
	    		}
				Uri path;
			    // An empty sound or the old default plays the bundled "completed" clip. The new
			    // default plays the bundled new_alarm clip, and the system default plays the
			    // default notification ringtone. Any other value is parsed as a URI, unless
			    // READ_EXTERNAL_STORAGE is not granted, in which case new_alarm is used.
			    if (!TextUtils.isEmpty(mind.getSound(context)) && !mind.getSound(context).equals(Mind.SOUND_DEFAULT_OLD)) {
			    	if (mind.getSound(context).equals(Mind.SOUND_DEFAULT_NEW)) {
			    		path = Uri.parse("android.resource://com.galsara.apps.remind/raw/new_alarm");
			    	}
			    	else if (mind.getSound(context).equals(Mind.SOUND_DEFAULT_SYSTEM)) {
			    		path = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			    	}
			    	else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			    		path = Uri.parse("android.resource://com.galsara.apps.remind/raw/new_alarm");
			    	}
			    	else {
			    		path = Uri.parse(mind.getSound(context));
			    	}
			    }
			    else {
			    	path = Uri.parse("android.resource://com.galsara.apps.remind/raw/completed");
			    }

				// A data source error is only logged. Prepare and start have their own catch, so
				// the notification below is still posted.
				try {
					mPlayer.setDataSource(context, path);
				} catch (Exception e) {
					L.e(e.getMessage());
				}
	    		mPlayer.setLooping(false);
	    		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    			@Override
	    			public void onCompletion(MediaPlayer mp) {
	    			}
	    		});
	    		try {
	    			mPlayer.prepare();
		    		mPlayer.start();
	    		}
	    		catch (Exception e) {
	    			L.exception(e);
			    }
	        }
	    	
			// Saved before the notification is built, so the trigger lists read below include this
			// trigger.
			mind.saveTriggerToDatabase(context);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	    	
			boolean separateNotifications = prefs.getBoolean("s_separate_notifications", false);

			// Broadcast intent for the dismiss action
			Intent dismissIntent = new Intent(Mind.INTENT_ACTION);
			dismissIntent.putExtra(Mind.INTENT_RESET_FIELD, true);
			if (separateNotifications)
				dismissIntent.putExtra(Mind.INTENT_ID_FIELD, mind.getId());
			// The negated mind id is used as the request code. Each mind then gets its own
			// PendingIntent, and with flags of 0 an existing match is reused, so minds cannot
			// share one intent's id extra.
			PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, -Long.valueOf(mind.getId()).intValue(), dismissIntent, 0);
			Intent notificationIntent = new Intent(context, TriggeredStatsActivity.class);
			notificationIntent.setAction(Intent.ACTION_VIEW);
			// NEW_TASK is needed to start an activity from a non-activity context such as this
			// service.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			
			if (separateNotifications) {
				// Separate mode: app name as the title, the mind's name as the text, and its own
				// trigger times in the expanded text.
				builder
					.setTicker(mind.getNameForDisplay(context))
					.setContentText(mind.getNameForDisplay(context))
					.setContentTitle(getString(R.string.app_name))
			    	.setWhen(System.currentTimeMillis())
			    ;
				builder.addAction(R.drawable.ic_stat_notify, getString(R.string.notif_dismiss_one), dismissPendingIntent);
		    	NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
				s.setBigContentTitle(mind.getNameForDisplay(context));
				s.bigText(joinList(getTriggeredAlarmsList(mind.getName(), mind.getId())));
				builder.setStyle(s);
			}
			else {
		    	// Combined mode: a single trigger is shown as is. Several triggers show the
		    	// notif_multi count and list every entry in the expanded style.
		    	List<String> triggered = getTriggeredAlarmsList(mind.getName(), -1);
		    	String s;
		    	if (triggered.size() == 1)
		    		s = triggered.get(0);
		    	else
		    		s = getString(R.string.notif_multi, triggered.size());
		    	builder
					.setTicker(s)
					.setContentText(s)
					.setContentTitle(getString(R.string.app_name))
			    ;
		    	
		    	if (triggered.size() > 1) {
			    	NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
			    	style.setBigContentTitle(getString(R.string.app_name));
			    	String desc = joinList(triggered);
			    	if (!TextUtils.isEmpty(desc)) {
			    		style.bigText(desc);
			    		builder.setStyle(style);
			    	}
		    	}
			    builder.addAction(R.drawable.ic_stat_notify, getString(R.string.notif_dismiss_all), dismissPendingIntent);
			}
			
			Notification notification = 
		    	builder
			    	.setSmallIcon(R.drawable.ic_stat_notify)
			    	.setWhen(System.currentTimeMillis())
			    	.setLights(Color.GREEN, 1000, 3000)
			        .setAutoCancel(true)
			        .setPriority(Notification.PRIORITY_HIGH)
			        .setContentIntent(contentPendingIntent)
			        .build();
		    
			//now, with notification ready, start it
	        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
	        // Separate mode posts under the mind id, so each mind replaces only its own
	        // notification. Combined mode always uses id 0, so one notification is replaced on
	        // every trigger.
	        if (separateNotifications)
	        	notificationManager.notify(Long.valueOf(mind.getId()).intValue(), notification);
	        else
	        	notificationManager.notify(0, notification);
	        
	    	//turn on screen if need to
	        if (prefs.getBoolean("s_turn_on_screen", true)) {
	    	    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	    	    @SuppressWarnings("deprecation")
				PowerManager.WakeLock wl = pm.newWakeLock(
	    	    	PowerManager.ACQUIRE_CAUSES_WAKEUP |
	    	    	PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
	    	    	PowerManager.ON_AFTER_RELEASE,
	    	        TriggerService.class.getName());
	    	    // The wake lock releases itself after 10000 ms. ON_AFTER_RELEASE keeps the screen
	    	    // on a little after that.
	    	    wl.acquire(10000);
	        }
	            
	    	//vibrate if need to
	        if (prefs.getBoolean("s_vibrate", false)) {
	    		Vibrator v = (Vibrator)TriggerService.this.getSystemService(Context.VIBRATOR_SERVICE);
	    		v.vibrate(1000);
			}
	        
	        // The next alarm is scheduled before the playback wait below.
	        mind.setNextAlarm(context, false, true);

	        //wait for the media player to finish
	        try {
		    	// The worker thread spins, yielding, until playback stops. Only then are the
		    	// player released, the volume restored and the update broadcast.
		    	if (mPlayer != null) {
		    		while (mPlayer.isPlaying()) {
		    			Thread.yield();
		    		}
		    		mPlayer.release();
	            }
        	} catch (IllegalStateException e) {}
	    	
			// Puts back whichever stream was changed above. Because oldVolume is set only when a
			// player was made, a silent run leaves both streams unchanged.
			if (oldVolume != null) {
	    		if (isNotificationStream)
	            	audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, oldVolume, 0);
	    		else
	            	audioManager.setStreamVolume(AudioManager.STREAM_ALARM, oldVolume, 0);
			}
			
			mind.broadcastUpdate(context);
        }
	}
	
	@Override
	public void onDestroy() {
		L.d("destroying service");
		if (mPlayer != null) {
			try {
		    	if (mPlayer.isPlaying())
		    		mPlayer.stop();
	        }
	        catch (IllegalStateException e) {}
	    	try {
		    	mPlayer.release();
	        }
        	catch (Exception e) {
        		L.logStackTrace(e);
        	}
		}
	}
}
