/*
 * Stand-in for the BelugaBoost analytics SDK (an outside service): it sends nothing and keeps what
 * it is told in EVENTS, one line each.
 */
package com.belugaboost;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BelugaBoostAnalytics {

	public static final List<String> EVENTS = new CopyOnWriteArrayList<String>();

	private static final BelugaBoostAnalytics INSTANCE = new BelugaBoostAnalytics();

	public static void setUserConfig(UserConfig config) {
		EVENTS.add("config " + config.appId + " " + config.channelId);
	}

	public static void init(Context context) {
		EVENTS.add("init");
	}

	public static BelugaBoostAnalytics getInstance() {
		return INSTANCE;
	}

	public void trackEvent(String category, String action, String label, int value) {
		EVENTS.add("event " + category + " " + action + " " + label + " " + value);
	}

	public void onCreate(Context context) {
		EVENTS.add("onCreate");
	}

	public void onResume(Context context) {
		EVENTS.add("onResume");
	}

	public void onPause(Context context) {
		EVENTS.add("onPause");
	}
}
