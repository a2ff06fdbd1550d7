/*
 * Handles the app's alarm broadcasts, which carry their instructions in extras. When the reset
 * flag is true, a positive id cancels that one mind's current alarm, stops the trigger service and
 * removes the notification with that id; without a positive id, every mind is dismissed. Otherwise
 * a positive id loads the mind and, if it is active, triggers its alarm at the volume in the
 * intent. The widget is refreshed after either path, and an intent with no extras is ignored.
 */
package com.galsara.apps.remind;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.mindobjects.Minds;
import com.galsara.common.L;

public class MindBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
    	L.d("broadcast received");
		Bundle extras = intent.getExtras();

		if (extras != null) {
	    	if (extras.containsKey(Mind.INTENT_RESET_FIELD) && extras.getBoolean(Mind.INTENT_RESET_FIELD)) {
	    		// TriggerService adds the id to its dismiss intent only when separate
	    		// notifications are on. Otherwise the id falls back to -1 here and all minds are
	    		// dismissed.
	    		long id = extras.getLong(Mind.INTENT_ID_FIELD, -1L);
	    		if (id > 0) {
					SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
					if (db == null)
						return;
					Mind m = new Mind();
					if (m.load(id, db)) {
						m.cancelCurrent(context, false, false, true);
					}
					Mind.stopTriggerService(context);
		            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		            // The notification id is the mind id narrowed to int, the same id
		            // TriggerService posts under in separate mode.
		            notificationManager.cancel(Long.valueOf(id).intValue());
	    		}
	    		else {
	    	    	L.d("cancelling");
	    			Minds.dismissAll(context.getApplicationContext());
	    		}
			}
	    	else {
	    		// With no default given, a missing id reads as 0, which fails the positive check
	    		// below.
	    		long id = extras.getLong(Mind.INTENT_ID_FIELD);
	    		L.d("extra id - " + String.valueOf(id));
	    		if (id > 0) {
					SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
					Mind m = new Mind();
					if (m.load(id, db) && m.isActive()) {
	    		    	L.d("notification");
	    				int volume = intent.getExtras().getInt(Mind.INTENT_VOLUME_FIELD);
	    				m.triggerAlarm(context, volume);
					}
	    		}
			}
			WidgetProvider.updateWidget(context);
		}
	}
}
