/*
 * Builds reminders with the app's defaults, sets a repeat type and a start, and calls
 * updateNextScheduledTime with a chosen current time. Each test then checks whether the reminder
 * is dead and what its next scheduled time is. at clears seconds and milliseconds, so expected and
 * computed times compare to the millisecond.
 */
package com.galsara.apps.remind.mindobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galsara.apps.remind.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * Mind.updateNextScheduledTime on advanced reminders. All times lie in January and February of
 * the year after next: always in the future, and away from daylight saving changes.
 */
@RunWith(RobolectricTestRunner.class)
public class MindScheduleTest {
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStatics();
		ctx = RuntimeEnvironment.getApplication();
	}

	private static Calendar at(int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// Two years ahead keeps every time in the future whatever the current date.
		int year = c.get(Calendar.YEAR) + 2;
		c.clear();
		c.set(year, month, day, hour, minute);
		return c;
	}

	private Mind mind(int type, Calendar scheduledAt) {
		Mind m = new Mind();
		m.initDefaults(ctx, false);
		m.setRepeatType(type);
		m.setScheduledAt(scheduledAt);
		return m;
	}

	private static void assertNext(Calendar expected, Mind m) {
		// A dead reminder fails here, before its next time is compared.
		assertEquals(false, m.isDead());
		assertEquals(expected.getTime(), m.getNextScheduledTime().getTime());
	}

	@Test
	public void oneOffFiresOnceAtItsTime() {
		Mind m = mind(0, at(Calendar.JANUARY, 10, 10, 0));
		// Five days before the start, the next run is the start itself.
		m.updateNextScheduledTime(ctx, at(Calendar.JANUARY, 5, 12, 0), true, false);
		assertNext(at(Calendar.JANUARY, 10, 10, 0), m);

		m.updateNextScheduledTime(ctx, at(Calendar.JANUARY, 11, 12, 0), true, false);
		// Once its time has passed, a one-off reminder is dead with a next time of 0.
		assertTrue(m.isDead());
		assertEquals(0, m.getNextScheduledTime().getTimeInMillis());
	}

	@Test
	public void quickOneOffAtAPassedTimeOfDayFiresTomorrow() {
		Mind m = new Mind();
		m.initDefaults(ctx, true);
		m.setRepeatType(0);
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		// Midnight today has already passed, so setting only the time of day moves the reminder to
		// tomorrow.
		m.setScheduledAtTime(midnight);
		Calendar tomorrow = (Calendar) m.getScheduledAt().clone();
		midnight.add(Calendar.DATE, 1);
		assertEquals(midnight.get(Calendar.DATE), tomorrow.get(Calendar.DATE));

		// on saving and again after a reboot
		for (int i = 0; i < 2; i++) {
			// Recomputing at the current time keeps the next run tomorrow rather than moving it on
			// a further day.
			m.updateNextScheduledTime(ctx, Calendar.getInstance(), true, false);
			assertNext(tomorrow, m);
		}
	}

	@Test
	public void everyTwoHoursSkipsTheSleepWindow() {
		Mind m = mind(Mind.REPEAT_EVERY, at(Calendar.JANUARY, 5, 7, 0));
		m.setRepeatUnitsOrd(1);
		m.setRepeatInterval(2);
		m.updateNextScheduledTime(ctx, at(Calendar.JANUARY, 5, 12, 30), true, false);
		// Steps from 7:00 are 9:00, 11:00 and 13:00, so at 12:30 the next is 13:00.
		assertNext(at(Calendar.JANUARY, 5, 13, 0), m);

		// 12:00-17:00: the window's own bounds still fire
		m.setIsSleepTime(true);
		m.setSleepTimeFrom(12, 0);
		m.setSleepTimeTo(17, 0);
		m.updateNextScheduledTime(ctx, at(Calendar.JANUARY, 5, 12, 30), true, false);
		// 13:00 and 15:00 fall inside the window, so the next is 17:00, its upper bound.
		assertNext(at(Calendar.JANUARY, 5, 17, 0), m);

		// 22:00-08:00 runs through midnight
		m.setSleepTimeFrom(22, 0);
		m.setSleepTimeTo(8, 0);
		m.updateNextScheduledTime(ctx, at(Calendar.JANUARY, 5, 21, 30), true, false);
		// From 21:30 the steps 23:00, 1:00, 3:00, 5:00 and 7:00 fall in the window, so the next is
		// 9:00 the following day.
		assertNext(at(Calendar.JANUARY, 6, 9, 0), m);
	}

	@Test
	public void daysOfWeekPickTheNextAllowedDay() {
		Calendar monday = at(Calendar.JANUARY, 1, 10, 0);
		while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			monday.add(Calendar.DATE, 1);
		}
		Calendar wednesday = (Calendar) monday.clone();
		wednesday.add(Calendar.DATE, 2);
		Calendar noon = (Calendar) monday.clone();
		noon.set(Calendar.HOUR_OF_DAY, 12);

		// Monday is allowed, but its 10:00 has passed at noon
		Mind m = mind(Mind.REPEAT_DAY_OF_WEEK, at(Calendar.JANUARY, 1, 10, 0));
		// One bit per weekday at DAY_OF_WEEK minus 1: Monday 2 gives bit 1 and Wednesday 4 gives
		// bit 3, mask 10.
		m.setRepeatDays(1 << (Calendar.MONDAY - 1) | 1 << (Calendar.WEDNESDAY - 1));
		m.updateNextScheduledTime(ctx, noon, true, false);
		// The wednesday value is Monday 10:00 plus two days, so the run keeps the start's time of
		// day.
		assertNext(wednesday, m);

		// every day, but only on Wednesdays
		m = mind(Mind.REPEAT_EVERY | Mind.REPEAT_DAY_OF_WEEK, monday);
		m.setRepeatUnitsOrd(2);
		m.setRepeatInterval(1);
		m.setRepeatDays(1 << (Calendar.WEDNESDAY - 1));
		m.updateNextScheduledTime(ctx, noon, true, false);
		// A daily series from Monday is filtered to the allowed day, giving Wednesday 10:00.
		assertNext(wednesday, m);
	}

	@Test
	public void lastDayOfMonthBit() {
		Calendar lastOfFebruary = at(Calendar.FEBRUARY, 1, 10, 0);
		// Takes February's length from getActualMaximum, so the expected date holds in a leap year
		// too.
		lastOfFebruary.set(Calendar.DATE, lastOfFebruary.getActualMaximum(Calendar.DAY_OF_MONTH));

		Mind m = mind(Mind.REPEAT_DAY_OF_MONTH, at(Calendar.JANUARY, 5, 10, 0));
		m.setRepeatDaysOfMonth(0x80000000 | 1 << 14);
		m.updateNextScheduledTime(ctx, at(Calendar.FEBRUARY, 16, 12, 0), true, false);
		// From February 16 at noon the expected next run is the last day of February at 10:00.
		assertNext(lastOfFebruary, m);
	}

	@Test
	public void monthAndYearSteps() {
		Calendar lastOfFebruary = at(Calendar.FEBRUARY, 1, 10, 0);
		lastOfFebruary.set(Calendar.DATE, lastOfFebruary.getActualMaximum(Calendar.DAY_OF_MONTH));

		Mind m = mind(Mind.REPEAT_EVERY, at(Calendar.JANUARY, 31, 10, 0));
		m.setRepeatUnitsOrd(3);
		m.setRepeatInterval(1);
		m.updateNextScheduledTime(ctx, at(Calendar.FEBRUARY, 10, 12, 0), true, false);
		// A one-month step from January 31 is expected to land on February's last day, not to run
		// over into March.
		assertNext(lastOfFebruary, m);

		m.setRepeatUnitsOrd(4);
		m.updateNextScheduledTime(ctx, at(Calendar.FEBRUARY, 10, 12, 0), true, false);
		Calendar nextYear = at(Calendar.JANUARY, 31, 10, 0);
		nextYear.add(Calendar.YEAR, 1);
		// A one-year step from February 10 is expected to give January 31 of the following year at
		// 10:00.
		assertNext(nextYear, m);
	}
}
