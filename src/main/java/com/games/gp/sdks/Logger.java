/*
 * Sends the SDK's info, debug and error messages to the Android log, all under one shared tag.
 */
package com.games.gp.sdks;

import android.util.Log;

/**
 * SDK日志
 */
public class Logger {
	private static final String TAG = "GPSDK";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
