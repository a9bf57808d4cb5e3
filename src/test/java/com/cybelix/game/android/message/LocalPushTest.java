/*
 * Tests local push scheduling. PushNotificationManager starts LocalPushService, which sets an RTC
 * alarm for each push and posts a notification when the alarm's intent comes back. AlarmController
 * draws random times inside an hour window. The start helper hands the service the start intent
 * PushNotificationManager recorded. The fire helper moves Robolectric's clock to the next alarm
 * and replays its saved intent, so start must come before fire. Expected ranges are built with
 * at(day, hour) in the default zone.
 */
package com.cybelix.game.android.message;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

import com.cybelix.game.android.app.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {

	/**
	 * One hour in milliseconds. An int is enough because it is only multiplied by hour counts
	 * below one day.
	 */
	private static final int HOUR = 3600000;
	private Application app;
	private ServiceController<LocalPushService> controller;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notes;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildService(LocalPushService.class).create();
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
		notes = shadowOf(app.getSystemService(NotificationManager.class));
	}

	/**
	 * Delivers the start intent recorded by the shadow application to the already created service,
	 * with start id 1.
	 */
	private void start() {
		controller.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
	}

	/**
	 * Takes and removes the earliest scheduled alarm, sets the clock to its trigger time and
	 * delivers its saved intent with start id 2, as a real firing would.
	 */
	private ScheduledAlarm fire() {
		ScheduledAlarm a = alarms.getNextScheduledAlarm();
		SystemClock.setCurrentTimeMillis(a.triggerAtTime);
		controller.get().onStartCommand(shadowOf(a.operation).getSavedIntent(), 0, 2);
		return a;
	}

	/** The app's System.currentTimeMillis is Robolectric's clock, set from 1970; new Date() stays real. */
	private static long at(int day, int hour) {
		// Month and minute are fixed, so only day and hour vary; day 3 at a given hour is exactly
		// 24 hours after day 2 at that hour.
		return new GregorianCalendar(1970, 0, day, hour, 0).getTimeInMillis();
	}

	private static void within(long t, long from, long to) {
		// Half-open check, inclusive of from and exclusive of to; the failure message shows the
		// offending time.
		assertTrue(new Date(t) + " outside", t >= from && t < to);
	}

	private static String title(Notification n) {
		return String.valueOf(shadowOf(n).getContentTitle());
	}

	@Test
	public void delayPushAlarmsAtNowPlusDelayAndNotifiesWhenFired() {
		// t0 is read before the request and the upper bound after start, so trigger minus 60000
		// must fall between those two real clock readings.
		long t0 = new Date().getTime();
		PushNotificationManager.startLocalPushForceEx(app, "T", "C", 60000);
		start();
		ScheduledAlarm a = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, a.type);
		within(a.triggerAtTime - 60000, t0, new Date().getTime() + 1);
		assertEquals(0, notes.size());
		fire();
		assertEquals("T", title(notes.getNotification(0)));
		assertEquals("C", String.valueOf(shadowOf(notes.getNotification(0)).getContentText()));
	}

	@Test
	public void windowPushAlarmsInTodaysWindowAndRepeatsNextDay() {
		// At 10:00 on day 2 the 12 to 14 window is still ahead, so the first alarm lands in it.
		// Firing must leave exactly one follow-up alarm in day 3's window, and the posted
		// notification's when must equal that next trigger.
		SystemClock.setCurrentTimeMillis(at(2, 10));
		PushNotificationManager.startLocalPushForceEx(app, "T", "C", 12, 14, true, false);
		start();
		within(fire().triggerAtTime, at(2, 12), at(2, 14));
		assertEquals("T", title(notes.getNotification(0)));
		assertEquals(1, alarms.getScheduledAlarms().size());
		long next = alarms.peekNextScheduledAlarm().triggerAtTime;
		within(next, at(3, 12), at(3, 14));
		assertEquals(next, notes.getNotification(0).when);
	}

	@Test
	public void windowWithDelayTakesTheDayOfNowPlusDelay() {
		// Now plus the three-hour delay is 13:00 on day 2, yet the expected alarm lies in day 3's
		// 12 to 14 window. No further alarm remains after firing.
		SystemClock.setCurrentTimeMillis(at(2, 10));
		PushNotificationManager.startLocalPushForceEx(app, "T", "C", 12, 14, false, 3 * HOUR);
		start();
		within(fire().triggerAtTime, at(3, 12), at(3, 14));
		assertEquals("T", title(notes.getNotification(0)));
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void pushesKeepApartAndStopCancelsAll() {
		// A's delay counts from the real clock, which is far past day 3, so window push B fires
		// first. B posts under id 1 while id 0 stays empty, so the two pushes use separate ids.
		SystemClock.setCurrentTimeMillis(at(2, 10));
		PushNotificationManager.startLocalPushForceEx(app, "A", "a", 1000);
		start();
		PushNotificationManager.startLocalPushForceEx(app, "B", "b", 12, 14, false, true);
		start();
		within(fire().triggerAtTime, at(3, 12), at(3, 14));
		assertNull(notes.getNotification(0));
		assertEquals("B", title(notes.getNotification(1)));
		// The one alarm left is A's. Stopping must stop the service, and destroying it must clear
		// every alarm and notification.
		assertEquals(1, alarms.getScheduledAlarms().size());
		PushNotificationManager.stopLocalPushEx(app);
		assertEquals(LocalPushService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		controller.destroy();
		assertEquals(0, alarms.getScheduledAlarms().size() + notes.size());
	}

	@Test
	public void pushDisabledStopsTheService() {
		// With push disabled in AppConfig, the service stops itself on start and schedules
		// nothing.
		AppConfig.getInstance().setValue("push_notification_enable", false);
		PushNotificationManager.startLocalPushForceEx(app, "T", "C", 1000);
		start();
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void randomTimeWrapsMidnightAndStartHourMeansNextDay() {
		// Only the random time computation is used here, so no pending intent is passed. A 22 to 2
		// window crosses midnight: from 10:00 on day 2, every draw must fall between 22:00 that
		// day and 02:00 on day 3. When the current time equals the start hour, the draw moves to
		// 22:00 on day 3 through 02:00 on day 4.
		AlarmController c = new AlarmController(app, null);
		c.setAlarmParameter(22, 2);
		SystemClock.setCurrentTimeMillis(at(2, 10));
		for (int i = 0; i < 20; i++) {
			within(c.getNextRandAlarmTime(), at(2, 22), at(3, 2));
		}
		SystemClock.setCurrentTimeMillis(at(2, 22));
		within(c.getNextRandAlarmTime(), at(3, 22), at(4, 2));
	}

	/** new Date() reads the real clock, so the default time zone is set to one where it is now hour:minute. */
	private static void localTimeIs(int hour, int minute) {
		// The offset is the target time of day minus the real UTC time of day, taken modulo a day.
		// For example, wanting 12:00 at 05:30 UTC gives +6.5 hours; wanting 07:45 at 20:00 UTC
		// gives -12.25 hours, and a negative offset is still a valid zone.
		long day = 24L * HOUR;
		TimeZone.setDefault(new SimpleTimeZone((int) ((hour * HOUR + minute * 60000L - new Date().getTime() % day) % day), "T"));
	}

	@Test
	public void setupNextAlarmRequestsAgainInHalfAnHourOrInTheWindowThatStepEnters() {
		// The default zone is saved and restored in finally, because localTimeIs changes it for
		// the whole JVM.
		TimeZone zone = TimeZone.getDefault();
		try {
			PendingIntent op = PendingIntent.getBroadcast(app, 0, new Intent(), 0);
			// At noon local time the alarm must be set half an hour after the request, bounded by
			// real clock readings taken around the call.
			localTimeIs(12, 0);
			long t0 = new Date().getTime();
			new AlarmController(app, op).setupNextAlarm();
			ScheduledAlarm a = alarms.peekNextScheduledAlarm();
			assertEquals(AlarmManager.RTC, a.type);
			within(a.triggerAtTime - HOUR / 2, t0, new Date().getTime() + 1);

			// At 07:45 the half-hour step reaches 08:15, inside a window that starts at 08:00.
			// Each alarm must therefore fall between 08:00 and 10:00, plus a second of slack.
			// Three draws must differ by more than a second, which shows the time is random. eight
			// is built after the zone change, so it is today's 08:00 in that zone.
			localTimeIs(7, 45);
			Calendar eight = Calendar.getInstance();
			eight.set(Calendar.HOUR_OF_DAY, 8);
			eight.set(Calendar.MINUTE, 0);
			eight.set(Calendar.SECOND, 0);
			eight.set(Calendar.MILLISECOND, 0);
			long earliest = Long.MAX_VALUE;
			long latest = Long.MIN_VALUE;
			for (int i = 0; i < 3; i++) {
				new AlarmController(app, op).setupNextAlarm();
				long t = alarms.peekNextScheduledAlarm().triggerAtTime;
				within(t, eight.getTimeInMillis(), eight.getTimeInMillis() + 2 * HOUR + 1000);
				earliest = Math.min(earliest, t);
				latest = Math.max(latest, t);
			}
			assertTrue("random times", latest - earliest > 1000);
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
