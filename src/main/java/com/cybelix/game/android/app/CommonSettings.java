/*
 * Loads assets/settings.properties once, on the first getSharedInstance call, and serves its
 * values through string getters that return "" for missing keys. The first call needs
 * AppContext.init to have run. A missing or unreadable file throws IllegalStateException instead
 * of leaving the settings empty.
 */
package com.cybelix.game.android.app;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Build settings read from assets/settings.properties.
 */
public class CommonSettings {

	private static final String SETTINGS_FILE = "settings.properties";

	private static CommonSettings sInstance;

	private final Properties mSettings = new Properties();

	private CommonSettings() {
		try {
			InputStream in = AppContext.getInstance().getAssets().open(SETTINGS_FILE);
			try {
				mSettings.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + SETTINGS_FILE, e);
		}
	}

	/**
	 * synchronized so that two threads calling at once load the file only one time.
	 */
	public static synchronized CommonSettings getSharedInstance() {
		if (sInstance == null) {
			sInstance = new CommonSettings();
		}
		return sInstance;
	}

	public String getChannelId() {
		return mSettings.getProperty("channel_id", "");
	}

	public String getShopItemFilter() {
		return mSettings.getProperty("shop_item_filter", "");
	}

	public String getPushNotificationUrl() {
		return mSettings.getProperty("push_notification_url", "");
	}

	public String getBelugaAppId() {
		return mSettings.getProperty("beluga_app_id", "");
	}

	public String getDPayDevId() {
		return mSettings.getProperty("dpay_dev_id", "");
	}

	public String getDPayAppId() {
		return mSettings.getProperty("dpay_app_id", "");
	}

	public String getPaymentNotifyServer() {
		return mSettings.getProperty("payment_notify_server", "");
	}

	public String getPaymentNotifyAppId() {
		return mSettings.getProperty("payment_notify_app_id", "");
	}

	public String getPaymentCallBackServer() {
		return mSettings.getProperty("payment_callback_server", "");
	}
}
