/*
 * Drives the reminder editor fragment, found by the "editor_tag" tag in MindsActivity, through its
 * own controls. It checks the stored Mind, the scheduled alarm, toasts and the lists. idle
 * advances the main looper by one second so posted and short-delayed work runs. scroll sets a
 * NumberPicker the way a fling ends, so the editor's listeners react. setTime opens the time
 * dialog and confirms a value. Each test starts from a reset database, so the first saved reminder
 * is read back as id 1. The tests cover quick and advanced adds, the 12-hour display, closing by
 * back versus cancel, and editors opened by intent.
 */
package com.galsara.apps.remind.ui.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.TestSupport;
import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.ui.activities.MindsActivity;
import com.galsara.apps.remind.ui.activities.base.BaseListActivity;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;

/** The reminder editor in MindsActivity, driven through its own controls (locale en-US). */
@RunWith(RobolectricTestRunner.class)
public class MindEditorFragmentTest {
	private Context ctx;
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStatics();
		ctx = RuntimeEnvironment.getApplication();
		db = DatabaseHelper.getInstance(ctx).getWritableDatabase();
	}

	private static void idle() {
		// idleFor rather than idle also runs tasks posted with a delay of up to one second.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static View editor(MindsActivity a) {
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("editor_tag");
		// Null when no editor fragment is attached, which is how a closed editor is asserted.
		return f == null ? null : f.getView();
	}

	/** Ends a scroll of the picker on value, as a user's fling does. */
	private static void scroll(View root, int id, int value) throws Exception {
		// The private method is reached by reflection; the true argument asks for the change to be
		// reported to listeners, as a user's scroll would be.
		Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
		m.setAccessible(true);
		m.invoke(root.findViewById(id), value, true);
	}

	private static int value(View root, int id) {
		return ((NumberPicker) root.findViewById(id)).getValue();
	}

	private static void setTime(View root, int hour, int minute) {
		root.findViewById(R.id.timePicker).performClick();
		// The latest dialog is the one the click above just opened.
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private Mind stored(long id) {
		Mind m = new Mind();
		return m.load(id, db) ? m : null;
	}

	private Mind quickMind(String name) {
		Mind m = new Mind();
		m.initDefaults(ctx, true);
		m.setName(name);
		m.save(ctx, db, true);
		return m;
	}

	@Test
	public void quickAddIsStoredScheduledAndListed() throws Exception {
		MindsActivity a = Robolectric.buildActivity(MindsActivity.class).setup().get();
		a.findViewById(R.id.fabAddQuick).performClick();
		idle();
		View v = editor(a);
		((EditText) v.findViewById(R.id.tvMindName)).setText("Pills");
		setTime(v, 10, 15);
		// Clicking cbOnOff, then choosing units at position 0 and scrolling the interval to 30, is
		// what gives the stored REPEAT_EVERY, minutes, 30.
		v.findViewById(R.id.cbOnOff).performClick();
		((Spinner) v.findViewById(R.id.sRepeatUnits)).setSelection(0);
		// Spinner selection reaches its listener through posted work, hence the idle.
		idle();
		scroll(v, R.id.npRepeat, 30);
		v.findViewById(R.id.bSave).performClick();
		idle();

		Mind m = stored(1);
		assertEquals("Pills", m.getName());
		assertTrue(m.isQuick() && m.isActive() && !m.isDead());
		assertEquals(Mind.REPEAT_EVERY, m.getRepeatType());
		assertEquals(Mind.REPEAT_UNITS_MINUTE, m.getRepeatUnits());
		assertEquals(30, m.getRepeatInterval());
		long next = m.getNextScheduledTime().getTimeInMillis();
		long now = System.currentTimeMillis();
		// The next time must fall between one second ago and 30 minutes from now.
		assertTrue(next > now - 1000 && next <= now + 30 * 60 * 1000);
		// Starting at 10:15 and stepping by 30 minutes gives only minute 15 or 45, both 15 modulo
		// 30.
		assertEquals(15, m.getNextScheduledTime().get(Calendar.MINUTE) % 30);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm is set for exactly the reminder's next time.
		assertEquals(next, alarm.getTriggerAtMs());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Next alarm: "));

		assertNull(editor(a));
		Fragment pager = a.getSupportFragmentManager().findFragmentById(R.id.data_holder);
		RecyclerView active = (RecyclerView) pager.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView().findViewById(android.R.id.list);
		active.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// The list is laid out by hand so getChildAt(0) has a child; a count of 1 means no
		// placeholder row was added.
		active.layout(0, 0, 480, 800);
		assertEquals(1, active.getAdapter().getItemCount());
		assertEquals("Pills", ((TextView) active.getChildAt(0).findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void advancedAddDateDaysSleepAndCustomSound() throws Exception {
		ActivityController<MindsActivity> ac = Robolectric.buildActivity(MindsActivity.class).setup();
		MindsActivity a = ac.get();
		a.findViewById(R.id.fabAddAdvanced).performClick();
		idle();
		View v = editor(a);
		// en-US: month, day, year. A change of month clamps the day to the month's length.
		scroll(v, R.id.npFirst, Calendar.JANUARY);
		scroll(v, R.id.npSecond, 31);
		scroll(v, R.id.npFirst, Calendar.FEBRUARY);
		Calendar feb = Calendar.getInstance();
		feb.set(value(v, R.id.npThird), Calendar.FEBRUARY, 1);
		assertEquals(feb.getActualMaximum(Calendar.DAY_OF_MONTH), value(v, R.id.npSecond));
		// the date dialog reaches a day the month shown before does not have
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		v.findViewById(R.id.datePicker).performClick();
		DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dd.updateDate(year, Calendar.JANUARY, 31);
		dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		setTime(v, 10, 30);

		// days of month, then a second tap clears it; days of week with Sunday added
		v.findViewById(R.id.bTypeDayOfMonth).performClick();
		idle();
		assertEquals(10, ((ViewGroup) v.findViewById(R.id.llScheduleHolder)).getChildCount());
		v.findViewById(R.id.bTypeDayOfMonth).performClick();
		idle();
		// A second tap on the same type removes the schedule holder altogether.
		assertNull(v.findViewById(R.id.llScheduleHolder));
		v.findViewById(R.id.bTypeDayOfWeek).performClick();
		idle();
		// The first checkbox of the first child row is Sunday; together with the cbOnOff click
		// below, this yields the stored REPEAT_EVERY | REPEAT_DAY_OF_WEEK.
		CheckBox sunday = (CheckBox) ((ViewGroup) v.findViewById(R.id.llScheduleHolder)).getChildAt(0).findViewById(R.id.cbItem1);
		assertEquals("Sunday", sunday.getText().toString());
		sunday.performClick();
		v.findViewById(R.id.cbOnOff).performClick();
		v.findViewById(R.id.cbSectionSleep).performClick();
		// days turn the sleep window off; hours again turn the still checked window back on
		((Spinner) v.findViewById(R.id.sRepeatUnits)).setSelection(2);
		idle();
		((Spinner) v.findViewById(R.id.sRepeatUnits)).setSelection(1);
		idle();

		v.findViewById(R.id.bChooseSound).performClick();
		// Item 3 of the sound dialog asks for READ_EXTERNAL_STORAGE; the grant is then fed back
		// with result 0 (PERMISSION_GRANTED), which starts the ringtone picker.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		ShadowActivity sa = shadowOf(a);
		ShadowActivity.PermissionsRequest request = sa.getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
		Intent picker = sa.getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri bell = Uri.parse("content://media/internal/audio/bell.ogg");
		sa.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
		// The picked URI is delivered, then the activity pauses and resumes as it does when
		// returning from the picker, before the label is read.
		ac.pause().resume();
		idle();
		// The label ends with the URI's last path segment.
		assertEquals("Sound: Custom (bell.ogg)", ((TextView) editor(a).findViewById(R.id.tvSectionSoundName)).getText().toString());
		editor(a).findViewById(R.id.bSave).performClick();
		idle();

		Mind m = stored(1);
		Calendar at = m.getScheduledAt();
		// Calendar.MONTH is zero-based, so January appears as 0 in the expected string.
		assertEquals(year + "-0-31 10:30", at.get(Calendar.YEAR) + "-" + at.get(Calendar.MONTH) + "-" + at.get(Calendar.DATE) + " " + at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
		assertTrue(!m.isQuick() && !m.isDead());
		assertEquals(Mind.REPEAT_EVERY | Mind.REPEAT_DAY_OF_WEEK, m.getRepeatType());
		assertEquals(63, m.getRepeatDays());
		assertTrue(m.getIsSleepTime());
		assertEquals(bell.toString(), m.getOwnSound());
		assertTrue(m.getNextScheduledTime().getTimeInMillis() > System.currentTimeMillis());
	}

	@Test
	public void twelveOClockOnTheTwelveHourPickers() throws Exception {
		Mind m = TestSupport.oneOff("Lunch");
		Calendar noon = Calendar.getInstance();
		noon.add(Calendar.DATE, 1);
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		m.setScheduledAt(noon);
		m.save(ctx, db, true);
		// The editor opens straight from the intent built for this reminder's id, with no tap
		// needed.
		MindsActivity a = Robolectric.buildActivity(MindsActivity.class, BaseListActivity.getActivityIntentForEdit(ctx, 1, m.getId())).setup().get();
		View v = editor(a);
		assertEquals(12, value(v, R.id.npHrs));
		// 12:00 shows as 12 PM on the 12-hour pickers, not as 0.
		assertEquals("PM", ((TextView) v.findViewById(R.id.tvAmPm)).getText().toString());

		setTime(v, 0, 45);
		// 0:45 shows as 12 AM, yet is stored with HOUR_OF_DAY 0.
		assertEquals(12, value(v, R.id.npHrs));
		assertEquals("AM", ((TextView) v.findViewById(R.id.tvAmPm)).getText().toString());
		v.findViewById(R.id.bSave).performClick();
		idle();
		Calendar at = stored(m.getId()).getScheduledAt();
		assertEquals("0:45", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
	}

	@Test
	public void editFromRowBackSavesCancelDiscards() throws Exception {
		quickMind("Tea");
		MindsActivity a = Robolectric.buildActivity(MindsActivity.class).setup().get();
		Fragment pager = a.getSupportFragmentManager().findFragmentById(R.id.data_holder);
		RecyclerView active = (RecyclerView) pager.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView().findViewById(android.R.id.list);
		active.getChildAt(0).findViewById(R.id.edit).performClick();
		idle();
		EditText name = (EditText) editor(a).findViewById(R.id.tvMindName);
		assertEquals("Tea", name.getText().toString());
		name.setText("Green tea");
		// Back closes the editor and saves the edited name.
		a.onBackPressed();
		idle();
		assertNull(editor(a));
		assertEquals("Green tea", stored(1).getName());

		a.openEditor(1, 1, null);
		idle();
		((EditText) editor(a).findViewById(R.id.tvMindName)).setText("Coffee");
		Toolbar tb = (Toolbar) a.findViewById(R.id.tbMain);
		// The visible toolbar item titled with action_cancel_edit is run, which closes the editor
		// without saving "Coffee".
		for (int i = 0; i < tb.getMenu().size(); i++) {
			MenuItem item = tb.getMenu().getItem(i);
			if (item.isVisible() && ctx.getString(R.string.action_cancel_edit).equals(item.getTitle().toString())) {
				tb.getMenu().performIdentifierAction(item.getItemId(), 0);
			}
		}
		idle();
		assertNull(editor(a));
		assertEquals("Green tea", stored(1).getName());
	}

	@Test
	public void intentOpensEditorCopyAsAdvancedAndDeletedMind() throws Exception {
		// the widget's add button: a new quick reminder
		MindsActivity a = Robolectric.buildActivity(MindsActivity.class, BaseListActivity.getActivityIntentForEdit(ctx, 1, -1)).setup().get();
		assertEquals(View.VISIBLE, editor(a).findViewById(R.id.copy_as_advanced).getVisibility());

		// the info screen's edit button: copy a quick reminder as an advanced one
		Mind quick = quickMind("Walk");
		a = Robolectric.buildActivity(MindsActivity.class, BaseListActivity.getActivityIntentForEdit(ctx, 1, quick.getId())).setup().get();
		View v = editor(a);
		assertEquals("Walk", ((EditText) v.findViewById(R.id.tvMindName)).getText().toString());
		// Copying shows the advanced sections, such as sound. Saving writes a new reminder under
		// the next id and finishes the activity, while the original stays quick.
		v.findViewById(R.id.copy_as_advanced).performClick();
		idle();
		assertEquals(View.VISIBLE, v.findViewById(R.id.card_sound).getVisibility());
		v.findViewById(R.id.bSave).performClick();
		idle();
		assertTrue(a.isFinishing());
		assertTrue(stored(quick.getId()).isQuick());
		Mind copy = stored(quick.getId() + 1);
		assertEquals("Walk", copy.getName());
		assertTrue(!copy.isQuick());

		// deleted while its editor is open
		ActivityController<MindsActivity> ac = Robolectric.buildActivity(MindsActivity.class, BaseListActivity.getActivityIntentForEdit(ctx, 1, copy.getId())).setup();
		// The reminder is deleted after the editor opened; on resume it fails to reload, shows
		// mind_unavailable, finishes, and is not written back.
		copy.removeFromDatabase(ctx, db);
		ac.pause().resume();
		assertEquals(ctx.getString(R.string.mind_unavailable), ShadowToast.getTextOfLatestToast());
		assertTrue(ac.get().isFinishing());
		assertNull(stored(copy.getId()));
	}
}
