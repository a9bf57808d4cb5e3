/*
 * Turns each received broadcast into a start of the message polling path. It forces a check when
 * connectivity has just come back and earlier failed fetches left retries, and otherwise asks for
 * a normal start.
 */
package com.cybelix.game.android.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.NetworkUtil;

public class MessageTriggerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("C2DMService", "Receive intent " + intent.getAction());
        Log.d("C2DMService", "network is connected: " + NetworkUtil.isConnected(context));
        Log.d("C2DMService", "remainder retry count: " + PushNotificationManager.getInstance().getRemainderRetryCount());

        boolean needRetry = needRetry(context, intent);
        Log.d("C2DMService", "need retry: " + needRetry);

        if (needRetry) {
            PushNotificationManager.startForceEx(context, true);
        } else {
            PushNotificationManager.startEx(context);
        }
    }

    /**
     * True only for a connectivity-change broadcast while the network is up and the retry count
     * left by failed fetches is above 0.
     */
    private boolean needRetry(Context context, Intent intent) {
        return  ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                && NetworkUtil.isConnected(context)
                && PushNotificationManager.getInstance().getRemainderRetryCount() > 0;
    }
}
