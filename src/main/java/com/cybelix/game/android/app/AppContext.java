package com.cybelix.game.android.app;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The application context, reachable from anywhere once the application has started.
 */
public class AppContext extends ContextWrapper {

	private static AppContext sInstance;

	private AppContext(Context base) {
		super(base);
	}

	public static void init(Context context) {
		sInstance = new AppContext(context);
	}

	public static AppContext getInstance() {
		return sInstance;
	}

	public CharSequence getAppLabel() {
		return AppUtils.getAppName(this);
	}
}
