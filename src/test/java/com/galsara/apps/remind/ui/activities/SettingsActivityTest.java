/*
 * Tests SettingsActivity under Robolectric: its toolbar, its preference list, and mainly the
 * volume list preference in the first row. Choosing an entry in that preference's dialog changes
 * its summary and stores "alarm" or "notif" under s_respect_volume. A second activity then shows
 * the stored choice, and its back arrow finishes it. Each list is measured and laid out by hand
 * before rows are read, because the rows are only reachable as laid-out children.
 */
package com.galsara.apps.remind.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galsara.apps.remind.R;
import com.galsara.apps.remind.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.resetStatics();
	}

	@Test
	public void volumePreferenceShowsAndStoresEachChange() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Toolbar tb = (Toolbar) activity.findViewById(R.id.tbMain);
		assertEquals("Settings", tb.getTitle().toString());
		assertNotNull(tb.getNavigationIcon());
		RecyclerView rv = ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
				.findFragmentById(R.id.prefs_wrapper)).getListView();
		// The preference list adapter holds five items.
		assertEquals(5, rv.getAdapter().getItemCount());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("Use the pattern volume", summary(rv));
		// The default passed here is false, so a true result comes from the app.
		assertTrue(prefs.getBoolean("s_turn_on_screen", false));

		// Entry 1 of the dialog is "alarm" and entry 2 is "notif", as the stored values show.
		choose(rv, 1);
		assertEquals("Follow the alarm volume", summary(rv));
		assertEquals("alarm", prefs.getString("s_respect_volume", null));
		choose(rv, 2);
		assertEquals("Follow the notification volume", summary(rv));
		assertEquals("notif", prefs.getString("s_respect_volume", null));

		// a new screen shows the stored value
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		rv = ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
				.findFragmentById(R.id.prefs_wrapper)).getListView();
		assertEquals("Follow the notification volume", summary(rv));
		tb = (Toolbar) activity.findViewById(R.id.tbMain);
		for (int i = 0; i < tb.getChildCount(); i++) {
			if (tb.getChildAt(i) instanceof ImageButton) { // the back arrow
				tb.getChildAt(i).performClick();
			}
		}
		assertTrue(activity.isFinishing());
	}

	/**
	 * The volume preference is the first row; layout makes it a child before its summary is read.
	 */
	private static String summary(RecyclerView rv) {
		layout(rv);
		return ((TextView) rv.getChildAt(0).findViewById(android.R.id.summary)).getText().toString();
	}

	/**
	 * Clicking the first row opens the list dialog, and its ListView has to be laid out before an
	 * item can be clicked by position.
	 */
	private static void choose(RecyclerView rv, int item) {
		layout(rv);
		rv.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		layout(lv);
		shadowOf(lv).performItemClick(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void layout(View v) {
		// Exactly 480 wide and at most 1000 tall; layout then uses the height the view asked for.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		v.layout(0, 0, 480, v.getMeasuredHeight());
	}
}
