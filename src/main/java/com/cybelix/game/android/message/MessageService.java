/*
 * Polls a web service for messages in the background and reschedules its own polling alarm.
 * onStartCommand hands the work to checkMessageAsync, which runs at most one CheckingMessageThread
 * at a time; the thread calls checkMessage and then clears the field. checkMessage polls only when
 * forced or when PushNotificationManager says a check is due, books the next alarm before
 * fetching, and stops the service in every case. PushNotificationManager holds the last message
 * time, the retry count and the check time shared across runs.
 */
package com.cybelix.game.android.message;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cybelix.game.android.app.AppConfig;
import com.cybelix.game.android.message.model.Message;
import com.cybelix.game.android.message.service.WebServiceClient;
import com.cybelix.game.android.utils.Log;

import java.util.List;

public class MessageService extends Service {
    private static final String TAG = "MessageService";

    public static final String EXTRA_SOURCE = "source";
    public static final String EXTRA_FORCE = "force";
    public static final String EXTRA_DELAY = "delay";
    public static final String SOURCE_ALARM = "source_alarm";

    public static final long DEFAULT_DELAY = 30000;

    private PushNotificationManager mPushNotificationManager;
    private WebServiceClient mWebServiceClient;
    private AlarmController mAlarmController;

    /**
     * Non-null while a check runs; a start that arrives during that time is dropped rather than
     * queued.
     */
    private Thread mCheckingMessageThread = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        mPushNotificationManager = PushNotificationManager.getInstance();
        mWebServiceClient = WebServiceClient.getInstance();
        mAlarmController = new AlarmController(this, getServicePendingIntent());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand with flags %d", flags);
        if (intent != null) {
            if (AppConfig.getInstance().isPushNotificationEnabled()) {
                boolean force = intent.getBooleanExtra(EXTRA_FORCE, false);
                String source = intent.getStringExtra(EXTRA_SOURCE);
                Log.d(TAG, "source: " + source);
                // Starts from the service's own alarm always count as forced.
                force = force || SOURCE_ALARM.equals(source);
                checkMessageAsync(force);
            } else {
                // Disabling push also cancels the polling alarm so it stops restarting the
                // service.
                mAlarmController.cancelAlarm();
                stop();
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every alarm start carries source_alarm, which onStartCommand treats as forced.
     */
    private PendingIntent getServicePendingIntent() {
        Intent intent = new Intent(this, MessageService.class);
        intent.putExtra(EXTRA_SOURCE, SOURCE_ALARM);
        return PendingIntent.getService(this, 0, intent, 0);
    }

    private void checkMessage(boolean force) {
        if (force || mPushNotificationManager.shouldCheckMessage()) {
            // Booked before the network call, so polling continues even if the fetch fails; the
            // next time is 30 minutes out or a random point in the 8 to 10 window.
            mAlarmController.setupNextAlarm();
            checkMessageExpanded();
        }
        stop();
    }

    private void checkMessageAsync(boolean force) {
        if (mCheckingMessageThread == null) {
            mCheckingMessageThread = new CheckingMessageThread(force);
            mCheckingMessageThread.start();
        }
    }

    private void stop() {
        stopSelf();
    }

    private void checkMessageExpanded() {
        PushNotificationManager pm = mPushNotificationManager;
        try {
            Log.d(TAG, "Start checking message...");
            List<Message> messages = mWebServiceClient.getMessages(pm.getLastMessageTime());

            if (messages != null && messages.size() > 0) {
                Log.d(TAG, "Receive message " + messages);
                handleMessages(messages);
            } else {
                Log.d(TAG, "Checking message returned null");
            }
            // Reached only without an exception, an empty result included, so any successful call
            // clears pending retries.
            pm.setRemainderRetryCount(0);
        } catch (Exception e) {
            Log.d(TAG, "Retrieve message error", e);
            // From 0, a failure sets MAX_RETRY_COUNT; each later failure counts it down by one
            // until it reaches 0 again.
            int remainderRetryCount = pm.getRemainderRetryCount();
            if (remainderRetryCount > 0) {
                remainderRetryCount--;
                pm.setRemainderRetryCount(remainderRetryCount);
            } else {
                pm.setRemainderRetryCount(PushNotificationManager.MAX_RETRY_COUNT);
            }
        } finally {
            pm.updateCheckMessageTime();
        }
    }

    private void handleMessages(List<Message> messages) {
        PushNotificationManager pm = mPushNotificationManager;
        // Only a positive maximum is saved, so an unusable result keeps the next fetch asking from
        // the last known time.
        long time = Message.getMaxMessageTime(messages);
        if (time > 0) {
            pm.setLastMessageTime(time);
        }
        int newMessageCount = MessagesStore.getInstance().putMessages(messages);

        // Only the first message's command runs, and only if the store reports new messages.
        if (newMessageCount > 0) {
            messages.get(0).executeCommand(getBaseContext());
        }
    }

    private class CheckingMessageThread extends Thread {
        private final boolean mForce;

        public CheckingMessageThread(boolean force) {
            mForce = force;
        }

        @Override
        public void run() {
            checkMessage(mForce);
            // Cleared after checkMessage returns so the next start can launch a new check.
            mCheckingMessageThread = null;
        }
    }
}
