/*
 * Wraps the analytics library in static calls. initBeluga builds a user config from the app id and
 * channel id in CommonSettings, hands it to the library and initialises it. trackUpdate reports an
 * upgrade once per new version code. The remaining methods forward events and main-activity
 * lifecycle calls to the library's shared instance.
 */
package com.cybelix.game.android.tracker;

import android.content.Context;

import com.belugaboost.BelugaBoostAnalytics;
import com.belugaboost.UserConfig;
import com.cybelix.game.android.app.AppConfig;
import com.cybelix.game.android.app.AppUtils;
import com.cybelix.game.android.app.CommonSettings;

/**
 * 负责数据统计的相关功能。
 */
public class BelugaTracker {
	private static final String LAST_VERSION_CODE_KEY = "LAST_VERSION_CODE_KEY";
	private static final String LAST_VERSION_NAME_KEY = "LAST_VERSION_NAME_KEY";
	private static final String UPDATE_CATEGORY = "update";
	
	/**
	 * 2 * 60 * 1000 = 120000 milliseconds.
	 */
	public static final int BELUGABOOST_ANALYTICS_DEFAULT_SEND_TRACK_INTERVAL = 2 * 60 * 1000; // 2 minutes
	private static String mAppId;

	/**
	 * 初始化统计功能。
	 */
	public static void initBeluga(Context context) {
		mAppId = CommonSettings.getSharedInstance().getBelugaAppId();
		String channelID = CommonSettings.getSharedInstance().getChannelId();
		UserConfig config = new UserConfig(mAppId, channelID);
		BelugaBoostAnalytics.setUserConfig (config); // Set UserConfig
		BelugaBoostAnalytics.init(context);			
	}
	
	/**
	 * 统计升级事件。
	 */
	public static void trackUpdate(Context context) {
		final int currentVersionCode = AppUtils.getVersionCode(context);
		final int lastVersionCode = AppConfig.getInstance().getValue(
				LAST_VERSION_CODE_KEY, 0);
		// Only an increase counts; a same or lower version code does nothing. On a first install
		// the stored code defaults to 0, so no event is sent but the current version is still
		// recorded. Example: stored 12 with name "1.2" and current 13 sends category "update",
		// action "1.2 (12)", the channel id as label and value 1, then stores 13.
		if (currentVersionCode > lastVersionCode) {
			final String currentVersionName = AppUtils.getVersionName(context);
			if (lastVersionCode > 0) {
				// Falls back to the current name if no name was stored alongside the code.
				String lastVersionName = AppConfig.getInstance().getValue(
						LAST_VERSION_NAME_KEY, currentVersionName);
				String oldVersion = String.format("%s (%d)", lastVersionName,
						lastVersionCode);
				String channelName = CommonSettings.getSharedInstance()
						.getChannelId();
				trackEvent(UPDATE_CATEGORY, oldVersion, channelName, 1);
			}
			AppConfig.getInstance().setValue(LAST_VERSION_CODE_KEY,
					currentVersionCode);
			AppConfig.getInstance().setValue(LAST_VERSION_NAME_KEY,
					currentVersionName);
		}
	}
	
	/**
	 * 统计事件。
	 * @param category 分类
	 * @param action	动作
	 * @param label     标签
	 * @param value     值，
	 */
	public static void trackEvent(String category, String action, String label, int value) {
		BelugaBoostAnalytics.getInstance().trackEvent(category, action, label, value);
	}

	/**
	 * 在Main Activity 的 onCreate中调用此方法。
	 */
	public static void onCreat(Context context) {
		BelugaBoostAnalytics.getInstance().onCreate(context);
	}

	/**
	 * 在Main Activity 的 onResume中调用此方法。
	 */
	public static void onResume(Context context) {
		BelugaBoostAnalytics.getInstance().onResume(context);
	}

	/**
	 * 在Main Activity 的 onPause中调用此方法。
	 */
	public static void onPause(Context context) {
		BelugaBoostAnalytics.getInstance().onPause(context);
	}


	
}
