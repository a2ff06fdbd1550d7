/*
 * Builds and refreshes a home-screen widget that lists the two soonest live reminders and offers
 * two tap targets. updateWidget broadcasts the REFRESH action, and onReceive turns that broadcast
 * into a call to onUpdate. onUpdate renders the layout through getWidgetLayout and pushes it to
 * every instance of this provider. getWidgetLayout loads active, non-dead rows from the database,
 * formats up to two lines with the time and a rounded hour count, and attaches the list and
 * add-reminder PendingIntents. The mContext field is shared state that onReceive or onUpdate must
 * set before getWidgetLayout runs.
 */
package com.galsara.apps.remind;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.widget.RemoteViews;

import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.mindobjects.Minds;
import com.galsara.apps.remind.ui.activities.MindsActivity;
import com.galsara.apps.remind.ui.activities.base.BaseListActivity;
import com.galsara.apps.remind.ui.fragments.EditorFragment;
import com.galsara.common.L;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class WidgetProvider extends AppWidgetProvider
{

	/**
	 * Action string that links the sender, updateWidget, to the handler, onReceive.
	 */
	public static final String REFRESH = "com.galsara.apps.remind.APPWIDGET_UPDATE";
	private ComponentName thisWidget;
	/**
	 * Assigned in onUpdate and onReceive; getWidgetLayout reads it for the missed text and both
	 * PendingIntents, so it must be set before that method is called.
	 */
	private Context mContext;

	/**
	 * Collects the id of every placed instance of this provider and sends them under REFRESH; with
	 * no widget placed the id array is empty but the broadcast still goes out.
	 */
	public static void updateWidget(Context context)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisApp = new ComponentName(context, WidgetProvider.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisApp);
		Intent intentUpdate = new Intent();
		intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		intentUpdate.setAction(REFRESH);
		context.sendBroadcast(intentUpdate);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds)
	{

		L.i("onUpdate recived");
		
		mContext = context;
		
		thisWidget = new ComponentName(context, WidgetProvider.class);
		RemoteViews remoteViews = getWidgetLayout(R.layout.widget41, mContext);
		// Updating by ComponentName gives the same views to every instance, so the appWidgetIds
		// argument, which is null when the call comes from REFRESH, does not pick the targets.
		appWidgetManager.updateAppWidget(thisWidget, remoteViews);
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	protected RemoteViews getWidgetLayout(int id, Context context)
	{
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), id);

		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
		// The live reminders are sorted by their parsed next time (the stored text starts with the
		// day, so it does not sort by date); the two soonest fill the two text lines of the layout.
		Cursor c = db.rawQuery("select * from minds where active != 0 and dead = 0;", null);
		
		Minds minds = new Minds();
		minds.loadFromCursor(c);
		c.close();
		minds.sortByTriggerTime();
		
		Long now = Calendar.getInstance().getTimeInMillis();
		DateFormat df = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
		String unnamed = context.getString(R.string.unnamed_mind);
		
		// Both lines are blanked first so that when fewer than two reminders are live, a slot
		// keeps no text from an earlier render.
		remoteViews.setTextViewText(R.id.items, "");
		remoteViews.setTextViewText(R.id.items2, "");
		for (int i = 0; i < minds.size() && i < 2; i++)
		{
			Mind mind = minds.getMind(i);
			long next = mind.getNextScheduledTime().getTimeInMillis();
			Date nextDate = new Date(next);

			String sDiff = "";
			
			if (mind.isDead())
				sDiff = mContext.getString(R.string.missed);
			else
			{
				// hours until the reminder, shown to the nearest half hour
				double diff = Math.round((next - now)/3600000.0);
				// For example, 2 h 20 m gives 2.333; it rounds to 2, the remainder 0.333 is above
				// 0.25, and the output is "2.5". 1 h 40 m gives 1.667, which rounds to 2, and the
				// remainder -0.333 yields "1.5". 2 h 10 m stays "2".
				if ((next - now)/3600000.0 - diff > 0.25)
				{
					diff += 0.5;
					sDiff = String.format("%1.1f", diff);
				}
				else if ((next - now)/3600000.0 - diff < -0.25)
				{
					diff -= 0.5;
					sDiff = String.format("%1.1f", diff);
				}
				else
					sDiff = String.format("%1.0f", diff);
			}
			
			// A name that is empty after trimming is shown as the localized unnamed text.
			String name = mind.getName();
			if ("".equals(mind.getName().trim()))
					 name = unnamed;

			int tvId = R.id.items;
			if (i > 0)
				tvId = R.id.items2;
			
			
			// Anything under 30 minutes away, past times included, uses the soon format, which
			// takes no hour count.
			if ((next - now) < 30*60*1000 )
				remoteViews.setTextViewText(tvId, Html.fromHtml(context.getString(R.string.widget_line_format_soon, 
						df.format(nextDate), 
						name)));
			else
				remoteViews.setTextViewText(tvId, Html.fromHtml(context.getString(R.string.widget_line_format, 
						df.format(nextDate), 
						sDiff, 
						name)));
		}
		
		Intent listIntent = new Intent(context, MindsActivity.class);
        // Both intents open MindsActivity and differ only in extras, which PendingIntent matching
        // ignores, so they need different request codes to stay separate.
        PendingIntent pendingListIntent = PendingIntent.getActivity(mContext, 0, listIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
		remoteViews.setOnClickPendingIntent(R.id.widget_background, pendingListIntent);

		// Id -1 asks the editor for a new reminder rather than an existing one.
		Intent addAlarmIntent = BaseListActivity.getActivityIntentForEdit(context, EditorFragment.EDITOR_TYPE_MIND, -1L);
        PendingIntent pendingAddAlarmIntent = PendingIntent.getActivity(mContext, 1, addAlarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        remoteViews.setOnClickPendingIntent(R.id.widget_btn_addalarm, pendingAddAlarmIntent);
		
		return remoteViews;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
        final String action = intent.getAction();
        mContext = context;
        if (REFRESH.equals(action))
        {
        	// REFRESH rebuilds the views through onUpdate; the broadcast's id extra is not passed
        	// on.
        	onUpdate(context, AppWidgetManager.getInstance(context), null);
        }
         
        // A delete broadcast is routed to onDeleted with its single id and skips the superclass; a
        // missing id extra falls back to INVALID_APPWIDGET_ID and nothing happens.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
        {
            final int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
                this.onDeleted(context, new int[]{appWidgetId});
            }
        }
        else
        {
            super.onReceive(context, intent);
        }
    }
}
