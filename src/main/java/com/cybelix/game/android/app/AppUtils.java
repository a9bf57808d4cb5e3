/*
 * Static helpers that read facts from the package manager, telephony, display, storage and
 * connectivity services, and perform a few device actions such as vibrating, opening a URL and
 * keeping the screen on. Most take a context. The SIM helpers instead get telephony through the
 * context that AppConfig keeps, so AppConfig.init must have run before they are called.
 */
package com.cybelix.game.android.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cybelix.game.android.utils.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Facts about this device and app, and a few device actions.
 */
public class AppUtils {

	private static final String TAG = AppUtils.class.getSimpleName();

	private static final long VIBRATE_MILLIS = 300;

	// SIM operator codes (MCC + MNC) of the three Chinese carriers
	private static final List<String> CHINA_MOBILE = Arrays.asList("46000", "46002", "46004", "46007", "46008");
	private static final List<String> CHINA_UNICOM = Arrays.asList("46001", "46006", "46009");
	private static final List<String> CHINA_TELECOM = Arrays.asList("46003", "46005", "46011");

	/**
	 * Asks for this app's own package, which is always installed, so NameNotFoundException is
	 * turned into an unchecked IllegalStateException. Each version or time getter makes a fresh
	 * call.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int getVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	public static String getVersionName(Context context) {
		return getPackageInfo(context).versionName;
	}

	public static long getFirstInstallTime(Context context) {
		return getPackageInfo(context).firstInstallTime;
	}

	public static long getLastUpdateTime(Context context) {
		return getPackageInfo(context).lastUpdateTime;
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * Uses the context kept by AppConfig rather than a caller's, so it throws NullPointerException
	 * when AppConfig.init has not run.
	 */
	private static TelephonyManager getTelephonyManager() {
		return (TelephonyManager) AppConfig.getInstance().getAppContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The IMEI, or the Android id where the device has none.
	 */
	public static String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		if (deviceId == null) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}

	public static String getSIMIMSI() {
		return getTelephonyManager().getSubscriberId();
	}

	public static String getOperatorName() {
		return getTelephonyManager().getSimOperatorName();
	}

	/**
	 * getSimOperator gives the MCC and MNC as one digit string, which is matched exactly against
	 * the list. An empty or null operator matches no entry, so the method returns false.
	 */
	public static boolean isChinaMobile() {
		return CHINA_MOBILE.contains(getTelephonyManager().getSimOperator());
	}

	public static boolean isChinaUnicon() {
		return CHINA_UNICOM.contains(getTelephonyManager().getSimOperator());
	}

	public static boolean isChinaTelcom() {
		return CHINA_TELECOM.contains(getTelephonyManager().getSimOperator());
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * {width, height} of the screen in pixels.
	 */
	public static int[] getScreenWH(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public static long getAvailableInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Free bytes are available blocks times block size. For example, 1000 blocks of 4096 bytes
		// give 4,096,000. Both factors are longs, so large volumes do not overflow an int.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	public static long getTotalInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// The same product as above, but over all blocks, free or used.
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	/**
	 * The subtype (such as LTE) of a mobile network, the type (such as WIFI) of any other, or ""
	 * when there is no network.
	 */
	public static String getNetworkTypeName(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return "";
		}
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? info.getSubtypeName() : info.getTypeName();
	}

	public static void vibrate(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates once for VIBRATE_MILLIS (300 ms); the app needs the VIBRATE permission for
		// this.
		vibrator.vibrate(VIBRATE_MILLIS);
	}

	public static void openBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed because the context may be the application rather than an activity. Starting an
		// activity from a non-activity context without a new task is refused.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no browser or other app can handle the URL, the method only logs a warning and
			// returns.
			Log.w(TAG, "No application can handle url: " + url);
		}
	}

	/**
	 * FLAG_KEEP_SCREEN_ON on the window keeps the screen on only while this activity's window is
	 * visible, with no wake lock to release.
	 */
	public static void keepScreenOn(Activity activity, boolean on) {
		if (on) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
