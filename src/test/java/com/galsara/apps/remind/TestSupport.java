package com.galsara.apps.remind;

import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.ui.adapters.AdPoweredAdapter;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields between the tests of one sandbox, while each test gets a new
 * application and database: the process-wide instances are dropped before each test.
 */
public final class TestSupport {
	private TestSupport() {
	}

	/**
	 * Must run before the first getInstance of each test, or the previous test's database is
	 * reused.
	 */
	public static void resetStatics() throws Exception {
		clear(DatabaseHelper.class, "instance");
		clear(AdPoweredAdapter.class, "mInterstitialAd");
	}

	/** A new one-off reminder with the app's defaults and the given name, not yet saved. */
	public static Mind oneOff(String name) {
		Mind m = new Mind();
		m.initDefaults(RuntimeEnvironment.getApplication(), false);
		m.setName(name);
		// Repeat type 0 is the one-off case, as MindScheduleTest also uses it.
		m.setRepeatType(0);
		return m;
	}

	/**
	 * Works only on static fields; for an instance field, set(null, …) throws
	 * NullPointerException, and a renamed field throws NoSuchFieldException.
	 */
	static void clear(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
