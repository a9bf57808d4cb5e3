/*
 * Schedules local notifications requested through start intents and shows them when the matching
 * alarm calls the service back. A request without source_alarm picks a scheduling mode from
 * notification_type. It builds a NotificationController and an AlarmController that share the
 * index mAlarmNum, stores both in parallel lists, then advances mAlarmNum. The alarm's
 * PendingIntent restarts this service with source_alarm and that index as request_code, so
 * handleAlarmController can find the pair, send the notification and, for repeating requests, book
 * the next window. All controllers live only in memory and are cancelled in onDestroy.
 */
package com.cybelix.game.android.message;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cybelix.game.android.app.AppConfig;
import com.cybelix.game.android.utils.Log;

import java.util.ArrayList;

public class LocalPushService extends Service {
    private static final String TAG = "LocalPushLog";

    /**
     * source_alarm in this extra marks a callback from a scheduled alarm rather than a new
     * request.
     */
    public static final String EXTRA_SOURCE = "source";

    public static final String SOURCE_ALARM = "source_alarm";

    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_REQUEST_CODE = "request_code";
    public static final String EXTRA_REPEAT = "repeat";
    public static final String EXTRA_NOTIFICATION_TYPE = "notification_type";

    public static final String EXTRA_START_HOUR = "start_hour";
    public static final String EXTRA_END_HOUR = "end_hour";
    public static final String EXTRA_FORCE_NEXT_DAY = "force_next_day";
    public static final String EXTRA_DELAY = "delay";

    private static final boolean mIsTest = false;

    /**
     * Holds the size of both lists whenever a request arrives, because each handler adds one item
     * to each list before it is incremented, so a request code always equals a list position.
     */
    private int mAlarmNum = 0;

    /**
     * Callers send ordinal() as an int, so reordering these constants changes how values already
     * in use are read.
     */
    public static enum NotificationType {
        kNotificationTypeDelay,
        kNotificationTypeBetweenHours,
        kNotificationTypeBetweenHoursWithDelay
    }

    private ArrayList<AlarmController> mAlarmControllers;
    private ArrayList<NotificationController> mNotificationControllers;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mAlarmControllers = new ArrayList<AlarmController>();
        mNotificationControllers = new ArrayList<NotificationController>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand with flags %d", flags);
        if (intent != null) {
            if (AppConfig.getInstance().isPushNotificationEnabled()) {
                String pSource = intent.getStringExtra(EXTRA_SOURCE);
                Log.d(TAG, "source : %s", pSource);

                if (SOURCE_ALARM.equals(pSource)) {
                    handleAlarmController(intent);
                } else {
                    // A missing notification_type reads as 0, the delay type; any value other than
                    // the first two ordinals falls through to the between-hours-with-delay
                    // handler.
                    int pType = intent.getIntExtra(EXTRA_NOTIFICATION_TYPE, 0);

                    /**
                     * @see NotificationType
                     */
                    if (NotificationType.kNotificationTypeDelay.ordinal() == pType) {
                        Log.d(TAG, "handleDelayNotification");
                        handleDelayNotification(intent);
                    } else if (NotificationType.kNotificationTypeBetweenHours.ordinal() == pType) {
                        Log.d(TAG, "handleBetweenHourNotification");
                        handleBetweenHourNotification(intent);
                    } else {
                        Log.d(TAG, "handleBetweenHourWithDelayNotification");
                        handleBetweenHourWithDelayNotification(intent);
                    }

                    // Only new requests use up an index; alarm callbacks reuse the one they carry.
                    mAlarmNum++;
                }
            } else {
                // With push disabled the service stops, and onDestroy then cancels every alarm and
                // notification scheduled so far.
                stopSelf();
            }
        }

        // NOT_STICKY means a killed service is not restarted until a new intent arrives, and its
        // lists then start empty.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancelling through the same PendingIntents removes the alarms from AlarmManager; without
        // this they would still restart the service later.
        for (AlarmController pAlarmController : mAlarmControllers) {
            pAlarmController.cancelAlarm();
        }

        for (NotificationController pNotificationController : mNotificationControllers) {
            pNotificationController.cancelNotification();
        }

        super.onDestroy();
    }

    /**
     * Intent matching ignores extras, so the distinct request code keeps each alarm's
     * PendingIntent separate. An existing one with the same code gets this alarm's extras.
     */
    private PendingIntent getAlarmPendingIntent(int requestCode, boolean isRepeat, int notificationType) {
        Intent intent = new Intent(this, LocalPushService.class);
        intent.putExtra(EXTRA_SOURCE, SOURCE_ALARM);
        intent.putExtra(EXTRA_REPEAT, isRepeat);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_NOTIFICATION_TYPE, notificationType);
        return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens the app's launcher activity; NEW_TASK is required because a Service is not an Activity
     * context. Request code 0 with no flags means every notification shares one such
     * PendingIntent.
     */
    private PendingIntent getNotificationPendingIntent() {
        String pPackageName = getPackageName();
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(pPackageName);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
    }

    /**
     * delay is milliseconds from now, and the alarm and the notification time are both now plus
     * delay, so 60000 fires one minute after the request; this type never repeats.
     */
    private void handleDelayNotification(Intent intent) {
        String pTitle = intent.getStringExtra(EXTRA_TITLE);
        String pContent = intent.getStringExtra(EXTRA_CONTENT);

        NotificationController pNotificationController = new NotificationController(LocalPushService.this, getNotificationPendingIntent(), mAlarmNum);
        mNotificationControllers.add(pNotificationController);

        int pInterval = intent.getIntExtra(EXTRA_DELAY, 0);

        AlarmController pAlarmController = new AlarmController(LocalPushService.this, getAlarmPendingIntent(mAlarmNum, false, NotificationType.kNotificationTypeDelay.ordinal()));
        mAlarmControllers.add(pAlarmController);
        pAlarmController.setupNoCheckNextAlarm(pInterval);
        pNotificationController.setNotification(pTitle, pContent, System.currentTimeMillis() + pInterval);
    }

    private void handleBetweenHourNotification(Intent intent) {
        String pTitle = intent.getStringExtra(EXTRA_TITLE);
        String pContent = intent.getStringExtra(EXTRA_CONTENT);
        NotificationController pNotificationController = new NotificationController(LocalPushService.this, getNotificationPendingIntent(), mAlarmNum);
        mNotificationControllers.add(pNotificationController);

        // Missing hours give a 20 to 22 window.
        int pStartHour = intent.getIntExtra(EXTRA_START_HOUR, 20);
        int pEndHour = intent.getIntExtra(EXTRA_END_HOUR, 22);
        // force_next_day skips today's window even when it is still ahead.
        boolean pForceNextDay = intent.getBooleanExtra(EXTRA_FORCE_NEXT_DAY, false);

        boolean isRepeat = intent.getBooleanExtra(EXTRA_REPEAT, false);

        AlarmController pAlarmController = new AlarmController(LocalPushService.this, getAlarmPendingIntent(mAlarmNum, isRepeat, NotificationType.kNotificationTypeBetweenHours.ordinal()));
        mAlarmControllers.add(pAlarmController);
        pAlarmController.setAlarmParameter(pStartHour, pEndHour);
        // The boolean overload applies only the force flag, with no delay.
        long sendTime = pAlarmController.getNextRandAlarmTime(pForceNextDay);
        pAlarmController.setupAlarmAt(sendTime);
        pNotificationController.setNotification(pTitle, pContent, sendTime);
    }

    private void handleBetweenHourWithDelayNotification(Intent intent) {
        String pTitle = intent.getStringExtra(EXTRA_TITLE);
        String pContent = intent.getStringExtra(EXTRA_CONTENT);
        NotificationController pNotificationController = new NotificationController(LocalPushService.this, getNotificationPendingIntent(), mAlarmNum);
        mNotificationControllers.add(pNotificationController);

        int pStartHour = intent.getIntExtra(EXTRA_START_HOUR, 20);
        int pEndHour = intent.getIntExtra(EXTRA_END_HOUR, 22);
        boolean isRepeat = intent.getBooleanExtra(EXTRA_REPEAT, false);
        // The delay in milliseconds shifts "now" before the today-or-tomorrow choice: at 18:30 a
        // 3-hour delay gives 21:30, which is past start 20, so tomorrow's window is used.
        int pDelay = intent.getIntExtra(EXTRA_DELAY, 0);

        AlarmController pAlarmController = new AlarmController(LocalPushService.this, getAlarmPendingIntent(mAlarmNum, isRepeat, NotificationType.kNotificationTypeBetweenHoursWithDelay.ordinal()));
        mAlarmControllers.add(pAlarmController);
        pAlarmController.setAlarmParameter(pStartHour, pEndHour);
        // The int widens to long, so the delay overload runs and not the boolean one.
        long sendTime = pAlarmController.getNextRandAlarmTime(pDelay);
        pAlarmController.setupAlarmAt(sendTime);
        pNotificationController.setNotification(pTitle, pContent, sendTime);
    }

    /**
     * Runs when a scheduled alarm restarts the service; request_code is the index set in
     * getAlarmPendingIntent.
     */
    private void handleAlarmController(Intent intent) {
        int pRequestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);

        // controllers are lost when the service is recreated, so the index may be unknown
        NotificationController pNotificationController = pRequestCode >= 0 && pRequestCode < mNotificationControllers.size()
                ? mNotificationControllers.get(pRequestCode) : null;
        if (pNotificationController != null) {
            pNotificationController.sendNotification();
        }

        boolean isRepeat = intent.getBooleanExtra(EXTRA_REPEAT, false);
        if (isRepeat) {
            AlarmController pAlarmController = pRequestCode >= 0 && pRequestCode < mAlarmControllers.size()
                    ? mAlarmControllers.get(pRequestCode) : null;
            if (pAlarmController != null) {
                // The alarm fired at or after the start hour, so the no-argument call picks the
                // next day's window, using the hours stored by setAlarmParameter.
                long sendTime = pAlarmController.getNextRandAlarmTime();
                pAlarmController.setupAlarmAt(sendTime);
                if (pNotificationController != null) {
                    // Passes the rescheduled time to the paired notification controller.
                    pNotificationController.updateSendTime(sendTime);
                }
            }
        }
    }
}
