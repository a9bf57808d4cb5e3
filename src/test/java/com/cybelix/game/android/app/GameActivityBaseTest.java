/*
 * Robolectric tests that launch XMZClient and check what its base class does. They cover tracking
 * version updates, installing a launcher shortcut once, skipping the message service when push is
 * off, showing a notice while paused, passing activity results to listeners, and opening a
 * feedback page after uninstall. setUp resets the static event lists and the call log. restart
 * reruns the application's onCreate before building a new activity, to mimic a fresh launch.
 * tearDown undoes static registrations so that tests do not affect each other.
 */
package com.cybelix.game.android.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.belugaboost.BelugaBoostAnalytics;
import com.cybelix.gamexianmozhi.XMZClient;
import com.tendcloud.tenddata.TalkingDataGA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameActivityBaseTest {

	/**
	 * A shared log that the three listeners append to. add returns true, so First's "&& false"
	 * makes it decline, while Second accepts.
	 */
	static final List<String> CALLS = new ArrayList<String>();

	public static class First {
		public static boolean onActivityResult(int request, int result, Intent data) {
			return CALLS.add("First " + request) && false;
		}
	}

	public static class Second {
		public static boolean onActivityResult(int request, int result, Intent data) {
			return CALLS.add("Second " + request);
		}
	}

	public static class Third {
		public static boolean onActivityResult(int request, int result, Intent data) {
			return CALLS.add("Third " + request);
		}
	}

	private Application app;
	private PackageInfo info;
	private Thread.UncaughtExceptionHandler handler;
	private ActivityController<XMZClient> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The permission and a fixed device id let the device-id lookup succeed; the uninstall
		// test expects that id in its URL.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setDeviceId("861234");
		// This mutable package info lets tests change the version code and install times that the
		// app reads.
		info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Saved because starting the app can install a new default handler; tearDown puts this one
		// back.
		handler = Thread.getDefaultUncaughtExceptionHandler();
		BelugaBoostAnalytics.EVENTS.clear();
		TalkingDataGA.EVENTS.clear();
		CALLS.clear();
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(handler);
		for (Class<?> c : Arrays.asList(First.class, Second.class, Third.class)) {
			GameActivityBase.removeActivityResultListener(c);
		}
	}

	private XMZClient start() {
		controller = Robolectric.buildActivity(XMZClient.class).setup();
		return controller.get();
	}

	private XMZClient restart() {
		// Rerunning onCreate on the same application mimics a new process start, while the stored
		// preferences persist.
		app.onCreate();
		return start();
	}

	private List<String> updates() {
		return BelugaBoostAnalytics.EVENTS.stream().filter(e -> e.startsWith("event update")).collect(Collectors.toList());
	}

	private List<Intent> shortcuts() {
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()))
				.collect(Collectors.toList());
	}

	@Test
	public void updateIsTrackedOnlyWhenTheVersionCodeRises() {
		start();
		restart();
		// A second launch with the same version code is not counted as an update.
		assertEquals(Arrays.asList(), updates());
		info.versionCode = 2;
		restart();
		restart();
		// Only the first launch after the code rises is counted; the launch after that sees the
		// new code as already known.
		assertEquals(Arrays.asList("event update 1.0 (1) xmz-default 1"), updates());
	}

	@Test
	public void pushSettingOffStartsNoMessageService() {
		AppConfig.getInstance().setValue("push_notification_enable", false);
		start();
		// Idling 60 seconds of fake time runs any delayed task, so a service start scheduled for
		// later would still be seen.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void shortcutIsInstalledOnTheFirstLaunchOnly() {
		start();
		restart();
		// Two launches give one broadcast, because the first-launch flag is cleared after the
		// first launch.
		assertEquals(1, shortcuts().size());
		Intent shortcut = shortcuts().get(0);
		assertEquals("XMZ游戏", shortcut.getCharSequenceExtra(Intent.EXTRA_SHORTCUT_NAME).toString());
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("com.cybelix.game.xianmozhi:drawable/icon", icon.resourceName);
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(XMZClient.class.getName(), target.getComponent().getClassName());
	}

	@Test
	public void pauseShowsTheBackgroundNoticeAndResumeCancelsIt() {
		start();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		controller.pause();
		assertTrue(BelugaBoostAnalytics.EVENTS.contains("onPause") && TalkingDataGA.EVENTS.contains("onPause"));
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("XMZ游戏正在后台运行", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getResources().getIdentifier("ic_notification_icon", "drawable", app.getPackageName()), n.icon);
		controller.resume();
		// Notification id 0, posted on pause, is cancelled on resume, leaving no notifications.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void unhandledResultsGoToTheListenersUntilOneTakesThem() {
		XMZClient client = start();
		for (Class<?> c : Arrays.asList(First.class, Second.class, Third.class)) {
			GameActivityBase.addActivityResultListener(c);
		}
		Intent request = new Intent("some.action");
		client.startActivityForResult(request, 77);
		shadowOf(client).receiveResult(request, Activity.RESULT_OK, null);
		// The activity does not handle request code 77, so the listeners run in order. First
		// records the call and declines, Second records it and accepts, and Third is never called.
		assertEquals(Arrays.asList("First 77", "Second 77"), CALLS);
	}

	@Test
	public void uninstallWatcherOpensTheFeedbackUrlOnceTheAppIsGone() throws Exception {
		info.firstInstallTime = 1000;
		info.lastUpdateTime = 2000;
		XMZClient client = start();
		client.uninstallWatcherStart("http://127.0.0.1:18765/uninstalled");
		String expected = "http://127.0.0.1:18765/uninstalled?pn=com.cybelix.game.xianmozhi&v=1&s=xmz-default"
				+ "&id=861234&m=" + Build.MODEL + "&it=1000&ut=2000&t=" + ShadowSystem.currentTimeMillis();
		Thread.sleep(1500);
		// Nothing opens while the data folder still exists.
		assertNull(shadowOf(app).getNextStartedActivity());
		try (Stream<java.nio.file.Path> files = Files.walk(new File(app.getApplicationInfo().dataDir).toPath())) {
			// Reverse path order deletes files before the folders that hold them, so the whole
			// data folder goes, mimicking an uninstall.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		Intent opened = null;
		// Polls up to 50 times at 100 ms each, about 5 seconds, for the watcher to notice.
		for (int i = 0; i < 50 && opened == null; i++) {
			Thread.sleep(100);
			opened = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(expected, opened.getDataString());
	}
}
