/*
 * Forwards to android.util.Log after printf-style formatting. Info, warning and error messages are
 * always written, while verbose and debug messages depend on sDebug, which init sets.
 */
package com.cybelix.game.android.utils;

import android.content.Context;

/**
 * Logging front for the app. Messages take String.format arguments; verbose and debug messages are
 * written only when the app was initialised as debuggable.
 */
public class Log {

	/**
	 * Starts true, so debug output is written until init sets the flag.
	 */
	private static boolean sDebug = true;

	public static void init(Context context, boolean debuggable) {
		sDebug = debuggable;
	}

	public static void v(String tag, String format, Object... args) {
		if (sDebug) {
			android.util.Log.v(tag, format(format, args));
		}
	}

	public static void d(String tag, String format, Object... args) {
		if (sDebug) {
			android.util.Log.d(tag, format(format, args));
		}
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (sDebug) {
			android.util.Log.d(tag, String.valueOf(msg), tr);
		}
	}

	public static void i(String tag, String format, Object... args) {
		android.util.Log.i(tag, format(format, args));
	}

	public static void w(String tag, String format, Object... args) {
		android.util.Log.w(tag, format(format, args));
	}

	public static void e(String tag, String format, Object... args) {
		android.util.Log.e(tag, format(format, args));
	}

	public static void e(String tag, Throwable tr) {
		// A throwable with no message is logged as "null", followed by its stack trace.
		android.util.Log.e(tag, String.valueOf(tr.getMessage()), tr);
	}

	private static String format(String format, Object... args) {
		// With no arguments the text is used as is, so a stray % in a plain message does not
		// throw, and a null message becomes "null". With arguments, String.format runs, and a
		// format that does not match them throws.
		return (args == null || args.length == 0) ? String.valueOf(format) : String.format(format, args);
	}
}
