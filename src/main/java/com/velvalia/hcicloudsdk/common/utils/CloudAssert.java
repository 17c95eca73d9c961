/*
 * Checks conditions in one of two modes: after debugMode a false condition fails through JUnit's
 * Assert with the tag prefixed, and otherwise it is only logged as an error.
 */
package com.velvalia.hcicloudsdk.common.utils;

import junit.framework.Assert;

public class CloudAssert {

	private static boolean isAssertEnable = false;

	public static void debugMode() {
		isAssertEnable = true;
	}

	public static void assertTrue(final String tag, final String message,
			final boolean condition) {
		if (isAssertEnable) {
			Assert.assertTrue("[" + tag + "] " + message, condition);
		} else if (!condition) {
			CloudLog.e(tag, message);
		}
	}

	public static void assertNotNull(final String tag, final String message,
			final Object... objects) {
		for (Object object : objects) {
			// In debug mode the first null argument throws and ends the loop; otherwise each null
			// logs the same message once.
			assertTrue(tag, message, object != null);
		}
	}
}
