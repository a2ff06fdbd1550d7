/*
 * Tests PatternsActivity through its pattern list and its editor panel under Robolectric. The
 * helpers lay the list out at a fixed size, click row views, move seek bars with key presses, and
 * set number pickers the way a finished wheel scroll would. Results are checked against the
 * patterns and minds tables, and patterns() renders rows as id:order_num:name in list order. Each
 * test starts from the stored patterns with a new activity.
 */
package com.galsara.apps.remind.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.TestSupport;
import com.galsara.common.DateUtils;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PatternsActivityTest {
	private PatternsActivity activity;
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStatics();
		// Built after the reset, so the activity starts from the stored patterns.
		activity = Robolectric.buildActivity(PatternsActivity.class).setup().get();
		db = DatabaseHelper.getInstance(activity).getWritableDatabase();
	}

	private RecyclerView list() {
		// Posted work runs first, and the fixed 480×2000 layout then gives every row a child view
		// that getChildAt can reach.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView rv = (RecyclerView) activity.findViewById(android.R.id.list);
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 2000);
		return rv;
	}

	private void click(int row, int id) {
		list().getChildAt(row).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int row, int id) {
		return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String patterns() {
		// The inner query sorts by order_num, so group_concat joins rows in list order.
		return DatabaseUtils.stringForQuery(db, "select group_concat(_id || ':' || order_num || ':' || name, ' ')"
				+ " from (select * from patterns order by order_num)", null);
	}

	private void key(int seekBar, int keyCode) {
		// One key-down on a focused seek bar moves it by one step, right up and left down.
		activity.findViewById(seekBar).onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/** Sets a picker as a finished scroll of the wheel does, telling its listener. */
	private void pick(int picker, int value) throws Exception {
		// setValueInternal is private; passing true makes the picker notify its listener as a user
		// change does, which setValue alone would not.
		Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
		m.setAccessible(true);
		m.invoke(activity.findViewById(picker), value, true);
	}

	@Test
	public void editorControlsStorePatternAndRescheduleItsReminders() throws Exception {
		Calendar next = Calendar.getInstance();
		next.add(Calendar.HOUR, 2);
		String at = DateUtils.dateToDatabaseFormat(next);
		// An active reminder on pattern 4, two hours ahead, shows that saving the pattern
		// reschedules its alarms.
		db.execSQL("insert into minds (active, dead, patternId, repeat_type, schedule_time, next_trigger)"
				+ " values (1, 0, 4, 0, ?, ?)", new Object[] {at, at});

		// Before editing, row 3 is pattern 4.
		assertEquals("With pre-alarm", text(3, R.id.pattern_name));
		click(3, R.id.pattern_data);
		((TextView) activity.findViewById(R.id.tvPatternName)).setText("Edited");
		key(R.id.sbPaCount, KeyEvent.KEYCODE_DPAD_RIGHT);      // 1 -> 2 prealarms
		pick(R.id.npPaIntervalMins, 3);
		// As the stored values below show, a seconds value of 2 stands for 20 s here, so 3 min +
		// 20 s = 200 s, and 7 min with 5 gives 470 s.
		pick(R.id.npPaIntervalSecs, 2);                          // 3:20
		key(R.id.sbACount, KeyEvent.KEYCODE_DPAD_LEFT);        // 4 -> 3 alarms
		pick(R.id.npAIntervalMins, 7);
		pick(R.id.npAIntervalSecs, 5);                           // 7:50
		key(R.id.sbAIntervalDelta, KeyEvent.KEYCODE_DPAD_LEFT);  // -10 s
		key(R.id.sbAVolume, KeyEvent.KEYCODE_DPAD_RIGHT);      // 2 -> 3
		key(R.id.sbAVolumeDelta, KeyEvent.KEYCODE_DPAD_LEFT);  // 1 -> 0
		activity.findViewById(R.id.bSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Columns in order are name, prealarm count, prealarm interval, alarm count, initial
		// interval, interval delta, initial volume and volume delta.
		assertEquals("Edited 2 200 3 470 -10 3 0", DatabaseUtils.stringForQuery(db, "select name || ' ' || prealarm_count"
				+ " || ' ' || prealarm_interval || ' ' || alarm_count || ' ' || initial_interval || ' ' || interval_delta"
				+ " || ' ' || initial_volume || ' ' || volume_delta from patterns where _id = 4", null));
		// the reminder on this pattern now rings first two prealarms of 200 s before its time
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Two prealarms 200 s apart put the first one 2 × 200 = 400 s before the reminder time;
		// both sides are compared in whole seconds.
		assertEquals(next.getTimeInMillis() / 1000 - 400, shadowOf(am).getNextScheduledAlarm().getTriggerAtMs() / 1000);
		assertEquals("Edited", text(3, R.id.pattern_name));

		// the last position of the alarm count means unlimited, stored as 0
		click(0, R.id.pattern_data);
		// Ten steps right go past the end of the alarm count bar, leaving it on its last position.
		for (int i = 0; i < 10; i++) key(R.id.sbACount, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(" unlimited", text(R.id.tvSectionACount));
		// leaving by back saves; cancel discards
		activity.onBackPressed();
		click(0, R.id.pattern_data);
		((TextView) activity.findViewById(R.id.tvPatternName)).setText("Cancelled");
		// The back press saved the unlimited count, which shows as the infinity sign, while
		// cancelling drops the new name, so row 0 keeps "Single alarm".
		activity.cancelEditor();
		assertEquals("\u221E", text(0, R.id.pattern_description_count));
		assertEquals("Single alarm", text(0, R.id.pattern_name));

		// a stored prealarm interval past ten minutes is shown and kept by a change of seconds
		db.execSQL("update patterns set prealarm_interval = 900 where _id = 5");
		click(4, R.id.pattern_data);
		assertEquals(15, ((NumberPicker) activity.findViewById(R.id.npPaIntervalMins)).getValue());
		// Both pickers keep the stored 15 minutes, and a seconds value of 1 adds 10 s, giving 910.
		pick(R.id.npPaIntervalSecs, 1);
		activity.findViewById(R.id.bSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("910", DatabaseUtils.stringForQuery(db, "select prealarm_interval from patterns where _id = 5", null));

		// the floating button makes a new pattern at the end
		activity.findViewById(R.id.floating_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) activity.findViewById(R.id.tvPatternName)).setText("New");
		activity.findViewById(R.id.bSave).performClick();
		assertEquals(7, list().getAdapter().getItemCount());
		assertEquals("New", text(6, R.id.pattern_name));
	}

	@Test
	public void dragByHandleStoresOrder() {
		// The gesture starts at x = 10, halfway down the first row; twenty moves of an eighth of a
		// row carry it 2.5 rows down.
		RecyclerView rv = list();
		int h = rv.getChildAt(0).getHeight();
		float y = h / 2f;
		rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int i = 1; i <= 20; i++) {
			rv.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, 10, y + i * h / 8f, 0));
			// Lays the list out again after each move so the moved row's position shows during the
			// drag.
			list();
		}
		rv.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 10, y + 2.5f * h, 0));
		// Single alarm (id 1) ends at position 2; order_num is rewritten from 0 in the new order.
		assertEquals("2:0:Six alarms 3:1:Until dismissed 1:2:Single alarm 4:3:With pre-alarm 5:4:Persistent 6:5:Silent", patterns());
	}

	@Test
	public void deleteUndoConfirmAndLastPattern() {
		// The explain button toasts the full description, one part per line.
		click(1, R.id.explain);
		assertEquals("6 alarms\nlow volume\nevery 10 min 0 s", ShadowToast.getTextOfLatestToast().toString());

		// unused: goes at once; Undo stores it again
		click(1, R.id.delete);
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("1:1:Single alarm 3:3:Until dismissed 4:4:With pre-alarm 5:5:Persistent 6:6:Silent", patterns());
		Snackbar.SnackbarLayout snack = findSnack(activity.getWindow().getDecorView());
		// Undo stores the pattern again under a new id, 7, at its old position, 2.
		snack.findViewById(android.support.design.R.id.snackbar_action).performClick();
		assertEquals(6, list().getAdapter().getItemCount());
		assertEquals("Six alarms", text(1, R.id.pattern_name));
		assertEquals("1:1:Single alarm 7:2:Six alarms 3:3:Until dismissed 4:4:With pre-alarm 5:5:Persistent 6:6:Silent", patterns());

		// used by reminders: asks, then deletes the pattern and its reminders
		db.execSQL("insert into minds (active, patternId) values (0, 3), (0, 3), (0, 4)");
		click(2, R.id.delete);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("This pattern is used by 2 reminders. Delete it?", message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals(0, DatabaseUtils.longForQuery(db, "select count(*) from patterns where _id = 3", null));
		assertEquals(1, DatabaseUtils.longForQuery(db, "select count(*) from minds", null));
		// Row 2 is now pattern 4, whose single reminder gets the singular message.
		click(2, R.id.delete);
		assertEquals("This pattern is used by a reminder. Delete it?", message(ShadowDialog.getLatestDialog()));

		// the last one stays
		db.execSQL("delete from patterns where _id <> 1");
		// A new activity picks up the single remaining pattern, whose delete is refused with a
		// toast.
		activity = Robolectric.buildActivity(PatternsActivity.class).setup().get();
		click(0, R.id.delete);
		assertEquals("The last pattern cannot be deleted", ShadowToast.getTextOfLatestToast());
		assertEquals("1:1:Single alarm", patterns());
	}

	private static String message(Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Depth-first search of the view tree that returns the first SnackbarLayout found, or null if
	 * none.
	 */
	private static Snackbar.SnackbarLayout findSnack(View v) {
		if (v instanceof Snackbar.SnackbarLayout) return (Snackbar.SnackbarLayout) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Snackbar.SnackbarLayout s = findSnack(((ViewGroup) v).getChildAt(i));
			if (s != null) return s;
		}
		return null;
	}
}
