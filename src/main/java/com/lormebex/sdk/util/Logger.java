/*
 * Sends Android log output through one shared threshold, logLevel, so that each call writes via
 * android.util.Log only when its own level is at or above that threshold. The long-named methods
 * forward to the one-letter ones.
 */
package com.lormebex.sdk.util;

import android.util.Log;

public class Logger {

	public static int LOG_LEVEL_VERBOSE = 0;
	public static int LOG_LEVEL_DEBUG = 1;
	public static int LOG_LEVEL_INFO = 2;
	public static int LOG_LEVEL_WARN = 3;
	public static int LOG_LEVEL_ERROR = 4;

	/**
	 * The default of INFO (2) suppresses d and v but lets i, w and e through.
	 */
	public static int logLevel = LOG_LEVEL_INFO;

	/** The levels SDKSettings.enableDebugLogging switches between: everything, or nothing. */
	public static final int LEVEL_ON = LOG_LEVEL_VERBOSE;
	/**
	 * This is 5, above every level, so even e's check of 4 >= 5 fails and nothing is written.
	 */
	public static final int LEVEL_OFF = LOG_LEVEL_ERROR + 1;

	private String tag = null;

	public static Logger getLogger(String tag) {
		return null;
	}

	public static void d(String TAG, String message) {
		if (logLevel <= LOG_LEVEL_DEBUG) {
			Log.d(TAG, message);
		}
	}

	public static void v(String TAG, String message) {
		if (logLevel <= LOG_LEVEL_VERBOSE) {
			Log.v(TAG, message);
		}
	}

	public static void w(String TAG, String message) {
		if (LOG_LEVEL_WARN >= logLevel) {
			Log.w(TAG, message);
		}
	}

	public static void e(String TAG, String message) {
		if (LOG_LEVEL_ERROR >= logLevel) {
			Log.e(TAG, message);
		}
	}

	public static void i(String TAG, String message) {
		if (LOG_LEVEL_INFO >= logLevel) {
			Log.i(TAG, message);
		}
	}

	public static void debug(String TAG, String message) {
		d(TAG, message);
	}

	/**
	 * This goes out at debug level, so the default threshold hides it.
	 */
	public static void log(String TAG, String message) {
		d(TAG, message);
	}

	public static void info(String TAG, String message) {
		i(TAG, message);
	}

	public static void error(String TAG, String message) {
		e(TAG, message);
	}
}
