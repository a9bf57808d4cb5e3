/*
 * Stand-in for the TalkingData game analytics SDK (an outside service): it sends nothing and
 * keeps what it is told in EVENTS.
 */
package com.tendcloud.tenddata;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TalkingDataGA {

	public static int sPlatformType;
	public static boolean DEBUG;

	public static final List<String> EVENTS = new CopyOnWriteArrayList<String>();

	public static void onResume(Context context) {
		EVENTS.add("onResume");
	}

	public static void onPause(Context context) {
		EVENTS.add("onPause");
	}
}
