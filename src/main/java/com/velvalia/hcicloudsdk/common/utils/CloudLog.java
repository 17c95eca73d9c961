package com.velvalia.hcicloudsdk.common.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SDK's log, on java.util.logging so that the PC parts run on a plain JVM: v and d are FINER
 * and FINE, i is INFO, w is WARNING and e is SEVERE, each under the tag's logger.
 */
public class CloudLog {

	public static void v(String tag, String message) {
		log(Level.FINER, tag, message);
	}

	public static void d(String tag, String message) {
		log(Level.FINE, tag, message);
	}

	public static void i(String tag, String message) {
		log(Level.INFO, tag, message);
	}

	public static void w(String tag, String message) {
		log(Level.WARNING, tag, message);
	}

	public static void e(String tag, String message) {
		log(Level.SEVERE, tag, message);
	}

	private static void log(Level level, String tag, String message) {
		Logger.getLogger(tag).log(level, message);
	}
}
