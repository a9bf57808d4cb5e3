/*
 * Checks that PhoneManager's static getters report the device, build, locale, screen, storage,
 * network and app facts that setUp plants in Robolectric's shadows. It also checks that vibrate
 * and openUrl act through the system services. setUp fakes the telephony ids and operator, the
 * secure settings id, storage block counts, the model and an active mobile connection. Only then
 * does it build an XMZClient activity, so the client starts with all of that state already in
 * place.
 */
package com.cybelix.game.android.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cybelix.gamexianmozhi.XMZClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVibrator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneManagerTest {

	private Application app;
	private TelephonyManager tm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Reading device and subscriber ids from TelephonyManager needs this permission, so it is
		// granted before any of them is queried.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		shadowOf(tm).setSubscriberId("460001234567890");
		shadowOf(tm).setSimOperatorName("中国移动");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// Registers the data directory with 1000 total blocks, 500 free and 400 available. The
		// test expects available and total sizes of 400 and 1000 times ShadowStatFs.BLOCK_SIZE, so
		// the free count of 500 is not what the available-size getter reports.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 400);
		ShadowBuild.setModel("MI 2S");
		// A connected TYPE_MOBILE network with subtype LTE is made the active one, which
		// getNetworkTypeName is expected to name as LTE.
		NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		lte.setSubtype(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(lte);
		// The activity starts after every fake is in place, so anything it reads at startup
		// already sees them.
		Robolectric.buildActivity(XMZClient.class).setup();
	}

	@Test
	@Config(qualifiers = "zh-rCN-w800dp-h480dp-land-hdpi")
	public void deviceFactsAreThisDevicesAppsAndSettingsOwn() {
		assertEquals("860000000000001", PhoneManager.getDeviceId());
		assertEquals("460001234567890", PhoneManager.getPhoneNumber());
		assertEquals("MI 2S", PhoneManager.getDeviceModel());
		assertEquals("zh", PhoneManager.getLanguage());
		assertEquals("1.0", PhoneManager.getVersionName());
		assertEquals("1", PhoneManager.getVersionCode());
		assertEquals("15", PhoneManager.getAndroidVersion());
		assertEquals("xmz-default", PhoneManager.getChannelId());
		assertEquals("1200*720", PhoneManager.getResolution());
		assertEquals(400L * ShadowStatFs.BLOCK_SIZE, PhoneManager.getAvailableInternalMemorySize());
		assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, PhoneManager.getTotalInternalMemorySize());
		assertEquals("6d7e9146fdc6416658b5e148489e7172", PhoneManager.getAndroidId());
		assertEquals("40bab137c0b007a222fa3fa1782c5ea7", PhoneManager.getPushDeviceToken());
		assertEquals("com.cybelix.game.xianmozhi", PhoneManager.getPackageName());
		assertEquals("LTE", PhoneManager.getNetworkTypeName());
		assertEquals("中国移动", PhoneManager.getOperatorName());
		assertEquals("XMZ游戏", PhoneManager.getAppName());
		assertEquals("", new PhoneManager().getShopItemFilter());
		// The client GUID must stay the same across repeated calls and across a second
		// AppConfig.init, so re-initializing the configuration must not produce a new one.
		String guid = PhoneManager.getClientGUID();
		assertEquals(guid, PhoneManager.getClientGUID());
		AppConfig.init(app);
		assertEquals(guid, PhoneManager.getClientGUID());
		// With the subscriber id cleared to null, getPhoneNumber must fall back to the string 0
		// rather than return null.
		shadowOf(tm).setSubscriberId(null);
		assertEquals("0", PhoneManager.getPhoneNumber());
	}

	@Test
	public void vibratesOnlyWhileDeviceShakeIsOnAndOpensUrlsInTheBrowser() {
		ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		AppConfig.getInstance().setValue("DeviceShake", false);
		PhoneManager.vibrate();
		assertFalse(vibrator.isVibrating());
		AppConfig.getInstance().setValue("DeviceShake", true);
		PhoneManager.vibrate();
		assertTrue(vibrator.isVibrating());

		// openUrl must start an ACTION_VIEW activity that carries the URL as its data. The shadow
		// application records that start, so no real browser is needed.
		PhoneManager.openUrl("http://127.0.0.1:18765/news");
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://127.0.0.1:18765/news"), browser.getData());
	}
}
