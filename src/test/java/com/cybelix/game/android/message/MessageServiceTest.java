/*
 * Runs MessageService against a local GameServer stub to check push message polling. It covers
 * which starts send a request, the query that is sent, how new messages are stored and the first
 * one notified, how the last message time and retry counter change, and which alarm and broadcast
 * starts follow. setUp resets the PushNotificationManager and WebServiceClient singletons by
 * reflection and destroys the MessagesStore, so no test sees another test's state. run waits for
 * the service to stop itself, because its work does not finish within the start call.
 */
package com.cybelix.game.android.message;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.cybelix.game.android.app.AppConfig;
import com.cybelix.game.android.message.model.Command;
import com.cybelix.game.android.message.service.WebServiceClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubs.servers.GameServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

	private Application app;
	private GameServer server;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Starts Robolectric's clock at the real current time instead of its default, so times the
		// service computes line up with real clock readings such as the alarm check in the first
		// test.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("867530912345678");
		// Nulling sInstance forces each singleton to be built again for this test's application.
		for (Class<?> c : new Class<?>[] { PushNotificationManager.class, WebServiceClient.class }) {
			Field f = c.getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		MessagesStore.destroyInstance();
		server = GameServer.start();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private Intent start(boolean force) {
		return new Intent(app, MessageService.class).putExtra("force", force);
	}

	/**
	 * Creates the service with the intent and start id 1, then polls every 50 ms, up to 200 times
	 * or about ten seconds, until it stops itself. If it has not stopped by then, the test fails.
	 */
	private void run(Intent intent) throws InterruptedException {
		MessageService service = Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1).get();
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(Command.Notification.NOTIFICATION_ID);
	}

	private PushNotificationManager pm() {
		return PushNotificationManager.getInstance();
	}

	@Test
	public void dueCheckStoresNewMessagesAndPostsTheFirstOnesNotification() throws Exception {
		server.addPushMessage(MessagesStoreTest.json(1, "news", 1000));
		server.addPushMessage(MessagesStoreTest.json(2, "news", 2000));
		run(start(false));

		// A recorded request line holds method, target and protocol separated by spaces; the
		// second token is the path with its query.
		Uri request = Uri.parse(server.requests().get(0).split(" ")[1]);
		assertEquals("/push/messages.json", request.getPath());
		assertEquals(app.getPackageName(), request.getQueryParameter("pname"));
		assertEquals(app.getPackageName(), request.getQueryParameter("source"));
		assertEquals("1", request.getQueryParameter("version"));
		assertEquals(Locale.getDefault().toString(), request.getQueryParameter("locale"));
		// hash and iid carry the same fixed value, and t is 0 because no last message time has
		// been stored yet.
		assertEquals("c7fdcbc18e37da49c717feeae3afeee9", request.getQueryParameter("hash"));
		assertEquals("c7fdcbc18e37da49c717feeae3afeee9", request.getQueryParameter("iid"));
		assertEquals("0", request.getQueryParameter("t"));
		// Both messages count as unread. The stored last time becomes the later of the two, 2000,
		// and the notification shows the first message.
		assertEquals(2, MessagesStore.getInstance().getUnreadMessageCount());
		assertEquals(2000, pm().getLastMessageTime());

		Notification n = notification();
		assertEquals("T1", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("D", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getResources().getIdentifier("ic_notification_icon", "drawable", app.getPackageName()), n.icon);
		Intent click = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DialogActivity.class.getName(), click.getComponent().getClassName());
		assertEquals("OpenURL", click.getStringExtra("command_action"));
		// The JSON value escapes slashes, so the URL's path appears as a backslash followed by a
		// slash in the raw string.
		assertTrue(click.getStringExtra("command_value").contains("127.0.0.1\\/1"));
		Intent delete = shadowOf(n.deleteIntent).getSavedIntent();
		assertEquals("Launch", delete.getStringExtra("command_action"));
		assertTrue(delete.getBooleanExtra("is_deleting_intent", false));

		// After the check, the service schedules its next run as a future RTC alarm whose intent
		// is tagged with SOURCE_ALARM.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
		assertEquals(MessageService.SOURCE_ALARM, shadowOf(alarm.operation).getSavedIntent().getStringExtra("source"));
	}

	@Test
	public void onlyADueForcedOrAlarmStartAsksAndA304ChangesNothing() throws Exception {
		server.addPushMessage(MessagesStoreTest.json(1, "news", 1000));
		// With the last time already at 1000, the request carries t=1000 and the message brings
		// nothing new. The time stays, the retries drop from 2 to 0, and nothing is stored or
		// notified.
		pm().setLastMessageTime(1000);
		pm().setRemainderRetryCount(2);
		run(start(false));
		assertTrue(server.requests().get(0).contains("t=1000"));
		assertEquals(1000, pm().getLastMessageTime());
		assertEquals(0, pm().getRemainderRetryCount());
		assertTrue(MessagesStore.getInstance().getAllMessages().isEmpty());
		assertNull(notification());

		// A second unforced start right after a check sends no request. A forced start and an
		// alarm start each do send one, bringing the count to 2 and then 3.
		run(start(false));
		assertEquals(1, server.requests().size());
		run(start(true));
		assertEquals(2, server.requests().size());
		// Firing the alarm records a service start, which run then executes.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		run(shadowOf(app).getNextStartedService());
		assertEquals(3, server.requests().size());
	}

	@Test
	public void knownMessagesMoveTheTimeButRunNoCommand() throws Exception {
		server.addPushMessage(MessagesStoreTest.json(1, "news", 1000));
		// The message is already in the store, so the check only advances the time to 1000 and
		// posts nothing.
		MessagesStore.getInstance().putMessages(MessagesStoreTest.messages(1, "news", 1000));
		run(start(true));
		assertEquals(1000, pm().getLastMessageTime());
		assertNull(notification());
	}

	@Test
	public void failedChecksCountRetriesDownThenStartAgainAtThree() throws Exception {
		// Every check fails with status 500. The counter reads 3 after the first failure and
		// counts down to 0, and the failure after that sets it to 3 again.
		server.setPushStatus(500);
		List<Integer> counts = new ArrayList<Integer>();
		for (int i = 0; i < 5; i++) {
			run(start(true));
			counts.add(pm().getRemainderRetryCount());
		}
		assertEquals(Arrays.asList(3, 2, 1, 0, 3), counts);
	}

	@Test
	public void disabledPushCancelsTheAlarmAndStops() throws Exception {
		run(start(true));
		assertEquals(1, alarms.getScheduledAlarms().size());
		// After disabling push, the forced start sends no request, as the count of 1 shows, and it
		// removes the alarm that the first run scheduled.
		AppConfig.getInstance().setValue("push_notification_enable", false);
		run(start(true));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(1, server.requests().size());
	}

	/**
	 * Sends the broadcast, lets the receiver run on the main looper and returns the service start
	 * it caused.
	 */
	private Intent broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		ShadowLooper.idleMainLooper();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void connectivityBackWithRetriesLeftForcesACheck() throws Exception {
		// With one retry left and the check time just recorded, the connectivity broadcast must
		// start a forced check. That check sends the single request.
		pm().setRemainderRetryCount(1);
		pm().updateCheckMessageTime();
		Intent retry = broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		assertTrue(retry.getBooleanExtra("force", false));
		run(retry);
		assertEquals(1, server.requests().size());
	}

	@Test
	public void otherBroadcastsStartTheNormalCheck() {
		// Reading with a default of true means each assertion requires an explicit false force
		// extra. With no retries left, a connectivity change starts an unforced check. With one
		// retry left, a boot broadcast is still unforced, and so is a connectivity change while no
		// network is active.
		assertFalse(broadcast(ConnectivityManager.CONNECTIVITY_ACTION).getBooleanExtra("force", true));
		pm().setRemainderRetryCount(1);
		assertFalse(broadcast(Intent.ACTION_BOOT_COMPLETED).getBooleanExtra("force", true));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(broadcast(ConnectivityManager.CONNECTIVITY_ACTION).getBooleanExtra("force", true));
	}
}
