package com.lormebex.sdk.utils;

import android.util.Log;

public class Logger {

	public static int LOG_LEVEL_VERBOSE = 0;
	public static int LOG_LEVEL_DEBUG = 1;
	public static int LOG_LEVEL_INFO = 2;
	public static int LOG_LEVEL_WARN = 3;
	public static int LOG_LEVEL_ERROR = 4;

	/**
	 * A message prints only when its level is at least this threshold; at the default INFO (2), d
	 * and v are dropped.
	 */
	public static int LOG_LEVEL = LOG_LEVEL_INFO;

	private String tag = null;

	public static Logger getLogger(String tag) {
		return null;
	}

	public static void d(String TAG, String message) {
		// Same threshold test as w, e and i, with the operands swapped.
		if (LOG_LEVEL <= LOG_LEVEL_DEBUG) {
			Log.d(TAG, message);
		}
	}

	public static void v(String TAG, String message) {
		if (LOG_LEVEL <= LOG_LEVEL_VERBOSE) {
			Log.v(TAG, message);
		}
	}

	public static void w(String TAG, String message) {
		if (LOG_LEVEL_WARN >= LOG_LEVEL) {
			Log.w(TAG, message);
		}
	}

	public static void e(String TAG, String message) {
		if (LOG_LEVEL_ERROR >= LOG_LEVEL) {
			Log.e(TAG, message);
		}
	}

	public static void i(String TAG, String message) {
		if (LOG_LEVEL_INFO >= LOG_LEVEL) {
			Log.i(TAG, message);
		}
	}
}
