/*
 * A list of Mind records with helpers to dismiss every pending trigger, fetch typed elements, and
 * sort by next scheduled time or by name.
 */
package com.galsara.apps.remind.mindobjects;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.common.L;

import java.util.Collections;
import java.util.Comparator;

public class Minds extends MindObjectsList{
	@Override
	protected MindObject getNewMindObject() {
		return new Mind();
	}
	
	/**
	 * Loads each Mind that has a row in triggers and cancels its current alarm. The finally block
	 * empties triggers even when a cancel throws. After that, the trigger service is stopped and
	 * the notification with id 0 is cancelled.
	 */
	public static void dismissAll(Context context) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
		if (db != null) {
			Cursor c = db.rawQuery("select distinct mindId from triggers", null);
			try {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					Mind m = new Mind();
					if (m.load(c.getLong(0), db)) {
						m.cancelCurrent(context, true, false, false);
					}
				}
			} catch (Exception e) {
				L.e(e.getMessage());
			} finally {
				c.close();
				db.execSQL("delete from triggers");
			}
			Mind.stopTriggerService(context);
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(0);
		}
	}
	public Mind getMind(int index) {
		return (Mind)this.get(index);
	}
	
	public void sortByTriggerTime() {
		Collections.sort(this, new Comparator<MindObject>(){
			@Override
			public int compare(MindObject lhs, MindObject rhs) {
				Mind mi = (Mind)lhs;
				Mind mj = (Mind)rhs;
				long ti, tj;
				// Inactive or dead minds map to Long.MAX_VALUE, so they sort after all scheduled
				// ones. The explicit three-way comparison avoids the overflow that subtracting two
				// longs could cause.
				ti=(mi.isActive() && !mi.isDead()) ? mi.getNextScheduledTime().getTimeInMillis() : Long.MAX_VALUE;
				tj=(mj.isActive() && !mj.isDead()) ? mj.getNextScheduledTime().getTimeInMillis() : Long.MAX_VALUE;
				return (ti < tj) ? -1 : ((ti == tj) ? 0 : 1);
			}
		});						            		
	}
	
	public void sortByName() {
		Collections.sort(this, new Comparator<MindObject>(){
			@Override
			public int compare(MindObject lhs, MindObject rhs) {
				Mind mi = (Mind)lhs;
				Mind mj = (Mind)rhs;
				// Null names compare as empty strings, so unnamed minds sort first.
				String ni=(mi.getName()==null)?"":mi.getName();
				String nj=(mj.getName()==null)?"":mj.getName();
				return ni.compareTo(nj);
			}
		});						            		
	}
	
	@Override
	public boolean isEmpty() {
		// A list holding a single null element also counts as empty.
		return super.isEmpty() ||
		(this.size()==1 && this.get(0)==null);
	}
}
