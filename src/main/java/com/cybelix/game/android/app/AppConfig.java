/*
 * Wraps the app's default SharedPreferences as one process-wide object. init stores a context and
 * opens the preferences, and getInstance hands that object out, so init must run first or
 * getInstance returns null. Typed getters and setters sit under the named settings, which add
 * defaults for first launch and push notifications and keep a stored client id.
 */
package com.cybelix.game.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.cybelix.game.android.utils.SecurityUtil;

import java.io.File;
import java.util.UUID;

/**
 * The app's settings, kept in its default SharedPreferences file.
 */
public class AppConfig {

	private static final String KEY_PUSH_NOTIFICATION_ENABLE = "push_notification_enable";
	private static final String KEY_FIRST_LAUNCH = "first_launch";
	private static final String KEY_CLIENT_GUID = "client_guid";

	/**
	 * Set by init; each later call to init replaces it.
	 */
	private static AppConfig sInstance;

	private final Context mContext;
	private final SharedPreferences mPreferences;

	private AppConfig(Context context) {
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void init(Context context) {
		sInstance = new AppConfig(context);
	}

	public static AppConfig getInstance() {
		return sInstance;
	}

	public Context getAppContext() {
		return mContext;
	}

	/**
	 * Reading a key that was stored with another type throws ClassCastException, as
	 * SharedPreferences does.
	 */
	public boolean getValue(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public int getValue(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public String getValue(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	/**
	 * commit writes to disk before returning, so the value is on disk when each setter returns.
	 */
	public void setValue(String key, boolean value) {
		mPreferences.edit().putBoolean(key, value).commit();
	}

	public void setValue(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}

	public void setValue(String key, String value) {
		mPreferences.edit().putString(key, value).commit();
	}

	public boolean isPushNotificationEnabled() {
		return getValue(KEY_PUSH_NOTIFICATION_ENABLE, true);
	}

	public boolean isFirstLaunch() {
		return getValue(KEY_FIRST_LAUNCH, true);
	}

	public void saveFirstLaunch(boolean firstLaunch) {
		setValue(KEY_FIRST_LAUNCH, firstLaunch);
	}

	/**
	 * The folder name under the app's cache folder (the external one when there is one), made if
	 * missing.
	 */
	public String getCachePath(String name) {
		File base = mContext.getExternalCacheDir();
		if (base == null) {
			base = mContext.getCacheDir();
		}
		File dir = new File(base, name);
		// The path is returned whether or not mkdirs made the folder.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * Made once, at the first call, and kept.
	 */
	public String getClientGUID() {
		// A null default marks a missing id. Until the app's data is cleared, every later call
		// reads back the same stored UUID.
		String guid = getValue(KEY_CLIENT_GUID, (String) null);
		if (guid == null) {
			guid = UUID.randomUUID().toString();
			setValue(KEY_CLIENT_GUID, guid);
		}
		return guid;
	}

	public String getAndroidIdHash() {
		String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A missing Android id is hashed as an empty string, so the result is always a 32-digit
		// hex string.
		return SecurityUtil.md5Hash(androidId != null ? androidId : "");
	}
}
