/*
 * Re-arms reminders after the device boots. It loads every row of the minds table whose active
 * column is nonzero into a Minds collection. For each one it recomputes the next scheduled time
 * from the current moment and saves the state back through the same writable database.
 */
package com.galsara.apps.remind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.mindobjects.MindObject;
import com.galsara.apps.remind.mindobjects.Minds;
import com.galsara.common.L;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		L.d("boot broadcast received");
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
		Cursor c = db.rawQuery("select * from " + DatabaseHelper.TABLE_MINDS + " where active != 0;", null);
		Minds ms = new Minds();
		ms.loadFromCursor(c);
		c.close();
		Calendar now = Calendar.getInstance();
		for (MindObject mo : ms) {
			// Each element is cast to Mind, so the collection filled from this cursor must hold
			// only Mind objects.
			Mind m = (Mind)mo;
			m.updateNextScheduledTime(context, now, true, false);
			m.saveState(db);
		}
	}
}
