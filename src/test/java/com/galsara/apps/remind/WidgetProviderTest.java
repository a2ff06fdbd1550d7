/*
 * Checks WidgetProvider's home-screen view. setUp places one widget with the widget41 layout, and
 * the tests save reminders through Mind.save. They then read the text of the items and items2
 * views, which show the nearest and the second nearest reminder, and click the background and the
 * add button. The nested shadow is registered through @Config so that a provider-wide update
 * reaches the placed widget's views.
 */
package com.galsara.apps.remind;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.ui.activities.MindsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetProviderTest.ShadowWidgets.class)
public class WidgetProviderTest {
	/** Robolectric leaves out the update by provider; the system applies it to each placed id. */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgets extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Sends the views to every widget id placed for the provider, which includes the one
			// created in setUp.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private Application app;
	private AppWidgetManager manager;
	private int widgetId;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStatics();
		app = RuntimeEnvironment.getApplication();
		manager = AppWidgetManager.getInstance(app);
		// Places one widget instance; its id is the one line reads from.
		widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget41);
	}

	/** Stores a reminder through the app's own save, which recomputes it and refreshes the widget. */
	private static void store(String name, Calendar at) {
		Application app = RuntimeEnvironment.getApplication();
		Mind m = new Mind();
		m.initDefaults(app, false);
		m.setName(name);
		m.setScheduledAt(at);
		m.save(app, DatabaseHelper.getInstance(app).getWritableDatabase(), true);
		// Runs the widget refresh posted during the save before the test reads the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Calendar inMinutes(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		return c;
	}

	private String line(int id) {
		// Reads from the views the shadow inflated for the placed widget, so each result reflects
		// the last update it got.
		return ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(id)).getText().toString();
	}

	@Test
	public void showsTwoNearestAndOpensScreens() {
		// With no reminders saved the first line is empty.
		assertEquals("", line(R.id.items));
		Calendar tea = inMinutes(100);
		String time = android.text.format.DateFormat.getTimeFormat(app).format(tea.getTime());
		store("Tea", tea);
		store("Call", inMinutes(20));
		// Call, 20 minutes away, is the nearest and fills items; Tea, 100 minutes away, fills
		// items2 with its time and "(1.5 h)".
		assertEquals(time + " (1.5 h) Tea", line(R.id.items2));
		assertEquals(true, line(R.id.items).endsWith(" Call"));
		// The 20-minute line has no hours part.
		assertFalse(line(R.id.items).contains(" h)"));

		View view = shadowOf(manager).getViewFor(widgetId);
		view.findViewById(R.id.widget_background).performClick();
		// Each getNextStartedActivity call consumes the intent, so the add-button check sees only
		// its own launch.
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(MindsActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(null, list.getExtras());
		view.findViewById(R.id.widget_btn_addalarm).performClick();
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals(MindsActivity.class.getName(), add.getComponent().getClassName());
		// The add button opens the same screen as the background, but with two extras where the
		// background sends none.
		assertEquals(2, add.getExtras().size());
	}

	@Test
	public void nearestAcrossMonthsAndYears() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		Calendar c = Calendar.getInstance();
		c.set(year + 2, Calendar.JANUARY, 1, 12, 0);
		// Saved latest first, so the widget must order reminders by time across a month and a year
		// change, not by the order they were saved in.
		store("Third", c);
		c.set(year + 1, Calendar.DECEMBER, 31, 12, 0);
		store("Second", c);
		c.set(year + 1, Calendar.DECEMBER, 30, 12, 0);
		store("First", c);
		assertEquals(true, line(R.id.items).endsWith(" First"));
		assertEquals(true, line(R.id.items2).endsWith(" Second"));
	}
}
