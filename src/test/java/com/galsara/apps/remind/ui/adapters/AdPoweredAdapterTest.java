/*
 * Checks that the missed-alarms list in TriggeredStatsActivity puts an ad row between two reminder
 * rows, and that the row follows the "s_ads" preference. setUp seeds the database that missedList
 * later reads, so it must run before any test. The test checks the ad on first, then writes the
 * preference as false. It then checks the disabled disclaimer twice: once after rebinding the same
 * adapter, and once in a newly built activity.
 */
package com.galsara.apps.remind.ui.adapters;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.TestSupport;
import com.galsara.apps.remind.ui.activities.TriggeredStatsActivity;
import com.galsara.common.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdPoweredAdapterTest {
	@Before
	public void setUp() throws Exception {
		// Runs before the database is touched, so the helper fetched next is the one left after
		// TestSupport's reset.
		TestSupport.resetStatics();
		SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// Two minds with ids 1 and 2, each with one trigger stamped now, give the two reminder
		// rows that missedList expects around the ad row.
		for (int i = 1; i <= 2; i++) {
			ContentValues mind = new ContentValues();
			mind.put("_id", i);
			mind.put("name", "Mind " + i);
			db.insert("minds", null, mind);
			ContentValues trigger = new ContentValues();
			trigger.put("mindId", i);
			trigger.put("trigger_time", DateUtils.dateToDatabaseFormat(Calendar.getInstance()));
			db.insert("triggers", null, trigger);
		}
	}

	/** The missed-alarms list, its ad row checked to sit after the first row. */
	private RecyclerView missedList() {
		TriggeredStatsActivity a = Robolectric.buildActivity(TriggeredStatsActivity.class).setup().get();
		// Idling the main looper lets work posted during setup finish before the children are
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = (RecyclerView) a.findViewById(android.R.id.list);
		// Three children means row, ad, row; the ad row is told apart by having no R.id.name view.
		assertEquals(3, list.getChildCount());
		assertNotNull(list.getChildAt(0).findViewById(R.id.name));
		assertNull(list.getChildAt(1).findViewById(R.id.name));
		assertNotNull(list.getChildAt(2).findViewById(R.id.name));
		return list;
	}

	private static void assertShowsAd(View row, boolean ad) {
		// With the ad on, the wrapper is visible and the disabled disclaimer is gone; with it off,
		// the two swap.
		assertEquals(ad ? View.VISIBLE : View.GONE, row.findViewById(R.id.ad_wrapper).getVisibility());
		assertEquals(ad ? View.GONE : View.VISIBLE, row.findViewById(R.id.ad_disclaimer_disabled).getVisibility());
	}

	@Test
	public void adRowFollowsTheAdsSetting() {
		RecyclerView list = missedList();
		View on = list.getChildAt(1);
		assertShowsAd(on, true);
		// The string resource holds HTML, so fromHtml strips the markup to get the plain text the
		// TextView shows.
		String link = Html.fromHtml(RuntimeEnvironment.getApplication().getString(R.string.ad_disclaimer_link)).toString();
		assertEquals(link, ((TextView) on.findViewById(R.id.ad_fullscreen_link)).getText().toString());
		// no interstitial has loaded without a network: the tap does nothing
		on.findViewById(R.id.ad_fullscreen_link).performClick();

		// commit() writes at once, so the rebind triggered next already reads false.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("s_ads", false).commit();
		list.getAdapter().notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		assertShowsAd(list.getChildAt(1), false);
		// A fresh activity and adapter must also honour the stored setting, not only the rebound
		// row.
		assertShowsAd(missedList().getChildAt(1), false);
	}
}
