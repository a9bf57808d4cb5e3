/*
 * Builds the GET URLs for fetching one or several messages by appending a path segment and a fixed
 * set of query parameters to a host URI. Every value except the time is read once in the
 * constructor, from the application context and the default locale. A locale change after
 * construction is therefore not reflected in later URLs.
 */
package com.cybelix.game.android.message.service;

import android.content.Context;
import android.net.Uri;

import com.cybelix.game.android.app.AppContext;
import com.cybelix.game.android.app.AppUtils;
import com.cybelix.game.android.utils.SecurityUtil;

import java.util.Locale;

public class WebServiceUrlBuilder {

	private static final String MESSAGE_PATH = "message.json";
	private static final String MULTIPLE_MESSAGE_PATH = "messages.json";
	private static final String PACKAGE_NAME = "pname";
	private static final String VERSION = "version";
	private static final String LOCALE = "locale";
	private static final String SOURCE = "source";
	private static final String HASH = "hash";
	private static final String INSTALLATION_ID = "iid";
	private static final String TIME = "t";
	
	private final Uri mHostUri;
	private final String mPackageName;
	private final String mVersion;
	private final String mLocale;
	private final String mSource;
	private final String mHash;
	private final String mInstallationId;
	
	/**
	 * Needs AppContext to be ready; the version code becomes its decimal string and the locale its
	 * toString form, such as "en_US".
	 */
	public WebServiceUrlBuilder(String host) {
		Context context = AppContext.getInstance();
		mHostUri = Uri.parse(host);
		mPackageName = context.getPackageName();
		mVersion = String.valueOf(AppUtils.getVersionCode(context));
		mLocale = Locale.getDefault().toString();
		// source carries the package name, the same value as pname.
		mSource = context.getPackageName();
		// hash and iid are computed the same way, as the MD5 of the device id, so both parameters
		// carry the same value.
		mHash = SecurityUtil.md5Hash(AppUtils.getDeviceId(context));
		mInstallationId = SecurityUtil.md5Hash(AppUtils.getDeviceId(context));
	}
	
	private Uri getBaseUri() {
		return mHostUri;
	}
	
	public String buildForSingleMessage(long timeMillis) {
        Uri.Builder builder =
            getBaseUri().buildUpon()
                .appendPath(MESSAGE_PATH)
                .appendQueryParameter(PACKAGE_NAME, mPackageName)
                .appendQueryParameter(VERSION, mVersion)
                .appendQueryParameter(LOCALE, mLocale)
                .appendQueryParameter(SOURCE, mSource)
                .appendQueryParameter(HASH, mHash)
                .appendQueryParameter(INSTALLATION_ID, mInstallationId)
                .appendQueryParameter(TIME, String.valueOf(timeMillis));
        return builder.toString();
	}
	
	public String buildForMultipleMessages(long timeMillis) {
        Uri.Builder builder =
            getBaseUri().buildUpon()
                .appendPath(MULTIPLE_MESSAGE_PATH)
                .appendQueryParameter(PACKAGE_NAME, mPackageName)
                .appendQueryParameter(VERSION, mVersion)
                .appendQueryParameter(LOCALE, mLocale)
                .appendQueryParameter(SOURCE, mSource)
                .appendQueryParameter(HASH, mHash)
                .appendQueryParameter(INSTALLATION_ID, mInstallationId)
                .appendQueryParameter(TIME, String.valueOf(timeMillis));
        return builder.toString();
	}
}
