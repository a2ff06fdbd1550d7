/*
 * Drives the reminders list in MindsActivity, a ViewPager whose tabs each hold a RecyclerView,
 * through the rows' own buttons. It checks the database, the alarm count and which tabs name each
 * reminder. The helpers chain together: page finds a tab's fragment and lays its list out, rows
 * keeps only holders that have a name view, names reads their text, and click finds a row by name
 * and idles the looper. The assertions show tab 0 listing both reminders, tab 1 (the starting tab)
 * the active ones, tab 2 the disabled ones, and tab 3 the one enabled without a next time.
 */
package com.galsara.apps.remind.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.TestSupport;
import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.ui.activities.MindInfoActivity;
import com.galsara.apps.remind.ui.activities.MindsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MindsAdapterTest {
	private SQLiteDatabase db;
	private MindsActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStatics();
		db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	private Mind mind(String name) {
		Mind m = TestSupport.oneOff(name);
		m.save(RuntimeEnvironment.getApplication(), db, true);
		return m;
	}

	private Mind load(long id) {
		Mind m = new Mind();
		// Returns null when Mind.load reports failure, which is how a deletion is asserted.
		return m.load(id, db) ? m : null;
	}

	private void open() {
		activity = Robolectric.buildActivity(MindsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ViewPager pager() {
		return (ViewPager) activity.findViewById(R.id.pager);
	}

	/** the list of a tab, laid out tall enough for every row */
	private RecyclerView page(int i) {
		// The "android:switcher:<pager id>:<position>" tag is the one FragmentPagerAdapter gives
		// its page fragments.
		Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.data_holder)
				.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager().getId() + ":" + i);
		RecyclerView list = (RecyclerView) f.getView().findViewById(android.R.id.list);
		// Measured and laid out by hand at 2000 px tall so a view holder exists for every adapter
		// position; findViewHolderForAdapterPosition below only finds laid-out holders.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	/** the reminders' rows of a tab in order, placeholder rows left out */
	private List<View> rows(int i) {
		RecyclerView list = page(i);
		List<View> res = new ArrayList<>();
		for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
			View v = list.findViewHolderForAdapterPosition(p).itemView;
			// Rows without a name view, such as placeholders, are dropped, so indexes in the
			// result count reminders only.
			if (v.findViewById(R.id.name) != null)
				res.add(v);
		}
		return res;
	}

	private List<String> names(int i) {
		List<String> res = new ArrayList<>();
		for (View v : rows(i))
			res.add(((TextView) v.findViewById(R.id.name)).getText().toString());
		return res;
	}

	private void click(int page, String name, int id) {
		// The name must be listed on that tab; otherwise indexOf gives -1 and get throws.
		rows(page).get(names(page).indexOf(name)).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void toggleDeleteAndUndo() {
		long one = mind("One").getId();
		mind("Two");
		open();
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Each of the two active one-off reminders has one alarm scheduled.
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());
		assertEquals(Arrays.asList("Two", "One"), names(0));
		assertEquals(1, pager().getCurrentItem());
		// A tap on the row itself starts MindInfoActivity with the reminder's id as "mind_id";
		// "One" is the second row on tab 0.
		rows(0).get(1).performClick();
		Intent info = shadowOf(activity).getNextStartedActivity();
		assertEquals(MindInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(one, info.getLongExtra("mind_id", -1));

		// Disabling drops the alarm count from 2 to 1 and moves "One" from tab 1 to tab 2.
		click(1, "One", R.id.enable);
		assertFalse(load(one).isActive());
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		assertEquals(Arrays.asList("Two"), names(1));
		assertEquals(Arrays.asList("One"), names(2));

		// Enabling again restores the second alarm and moves "One" back to tab 1.
		click(2, "One", R.id.enable);
		assertTrue(load(one).isActive());
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());
		assertEquals(Arrays.asList(), names(2));
		assertTrue(names(1).contains("One"));

		// After the delete, the row goes from both tabs and the database; the snackbar's undo then
		// restores it, its alarm included.
		click(1, "One", R.id.delete);
		assertEquals(null, load(one));
		assertEquals(Arrays.asList("Two"), names(0));
		assertEquals(Arrays.asList("Two"), names(1));
		activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("One", "Two"), names(0));
		assertEquals(2, names(1).size());
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void enablingWithoutNextTimeExpires() {
		// A one-off reminder (repeat type 0) set five hours in the past is saved and then
		// deactivated, so it starts on tab 2.
		Mind m = new Mind();
		m.initDefaults(RuntimeEnvironment.getApplication(), false);
		m.setName("Old");
		m.setRepeatType(0);
		Calendar past = Calendar.getInstance();
		past.add(Calendar.HOUR_OF_DAY, -5);
		m.setScheduledAt(past);
		m.save(RuntimeEnvironment.getApplication(), db, true);
		m.deactivateAndSaveState(RuntimeEnvironment.getApplication(), db);
		open();
		pager().setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Old"), names(2));

		ImageView icon = (ImageView) rows(2).get(0).findViewById(R.id.enable);
		// With no future time to schedule, enabling leaves it active but dead: the icon becomes
		// ic_alarm_dead and the row moves to tab 3.
		icon.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.ic_alarm_dead, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertTrue(load(m.getId()).isActive() && load(m.getId()).isDead());
		assertEquals(Arrays.asList(), names(2));
		assertEquals(Arrays.asList("Old"), names(3));

		// the only reminder of a tab deleted and brought back: its empty text goes again
		pager().setCurrentItem(3, false);
		click(3, "Old", R.id.delete);
		// The empty-text view is a sibling of the list inside the list's parent.
		View empty = ((View) page(3).getParent()).findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Old"), names(3));
		assertEquals(View.GONE, empty.getVisibility());
	}
}
