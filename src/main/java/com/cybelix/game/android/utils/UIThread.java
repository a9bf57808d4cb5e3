package com.cybelix.game.android.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread.
 */
public class UIThread {

	private static Handler sHandler;

	public static void init() {
		sHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Runs at once when called on the main thread, otherwise posts to it.
	 */
	public static void run(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			getHandler().post(runnable);
		}
	}

	public static void runDelayed(Runnable runnable, long delayMillis) {
		getHandler().postDelayed(runnable, delayMillis);
	}

	private static synchronized Handler getHandler() {
		if (sHandler == null) {
			init();
		}
		return sHandler;
	}
}
