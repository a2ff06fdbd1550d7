package com.galsara.apps.remind;

import com.galsara.apps.remind.ui.adapters.AdPoweredAdapter;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields between the tests of one sandbox, while each test gets a new
 * application and database: the process-wide instances are dropped before each test.
 */
public final class TestSupport {
	private TestSupport() {
	}

	public static void resetStatics() throws Exception {
		clear(DatabaseHelper.class, "instance");
		clear(AdPoweredAdapter.class, "mInterstitialAd");
	}

	private static void clear(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
