package com.x0.strai.frep;

import android.util.Log;

/**
 * Debug output of the table helpers, written to the system log.
 */
public class DebugLog {
	static final String TAG = "frep";

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}
}
