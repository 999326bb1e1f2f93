/*
 * Thin wrappers over android.util.Log that write info, debug and error messages under three fixed
 * tags.
 */
package com.gardevex.frame.util;

import android.util.Log;

public class LogUtil {
	private static final String InfoTag = "myinfo";
	private static final String ErrorTag = "myerror";
	private static final String DebugTag = "caokao";

	public static void Log(String log) {
		Log.i(InfoTag, log);
	}

	public static void Debug(String debug) {
		Log.d(DebugTag, debug);
	}

	public static void Error(String error) {

		// A null error is replaced by a fixed placeholder message.
		if (error != null) {
			Log.e(ErrorTag, error);
		} else {
			Log.e(ErrorTag, "the error message is null");
		}
	}
}
