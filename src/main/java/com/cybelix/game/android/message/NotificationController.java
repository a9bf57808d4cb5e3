/*
 * Builds and posts status-bar notifications under a single fixed id, so each post replaces the one
 * before it. setNotification prepares a notification and keeps it, the no-argument
 * sendNotification posts that kept notification, and updateSendTime changes its timestamp before
 * posting. The two-argument sendNotification builds and posts a separate notification at once
 * without changing the kept one.
 */
package com.cybelix.game.android.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.cybelix.game.android.utils.Log;

/**
 * 状态栏Notification通知管理类
 */
public class NotificationController {
    
    private Context mContext;
    
    private final NotificationManager mNotificationManager;
    private final PendingIntent mAction;
    private final int mNotificationId;
    private static String TAG = "NotificationController";
    /**
     * Null until setNotification succeeds; while null, sendNotification() and updateSendTime do
     * nothing.
     */
    Notification mNotification;

    public NotificationController(Context context, PendingIntent pendingIntent, int notificationId) {
    	mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mAction = pendingIntent;
        mNotificationId = notificationId;
        mNotification = null;
    }
    
    public void sendNotification(){
    	if(mNotification != null){
    		mNotificationManager.notify(mNotificationId, mNotification);
    	}
    }
    
    
    public void cancelNotification(){
        // Removes whatever notification is showing under this id, whichever method posted it.
        mNotificationManager.cancel(mNotificationId);
    }
    
    public void setNotification(String title, String content, long sendTime){
        try {// 该处失败，将会导致永远无法创建Notification
            Notification n = new Notification();
            // getIdentifier returns 0 if no drawable named "icon" exists in the app's package.
            n.icon = mContext.getResources().getIdentifier("icon", "drawable", mContext.getPackageName());
            n.setLatestEventInfo(mContext, title, content, mAction);
            n.contentView.setTextColor(android.R.id.title, 0xff379c00);
            n.when = sendTime;
            n.flags |= Notification.FLAG_AUTO_CANCEL;// 添加该标记，可以自动删除Notification
            // Clearing defaults and sound keeps the notification silent, with no default sound,
            // vibration or lights.
            n.defaults = 0;
            n.sound = null;
            mNotification = n;
        } catch (Exception e) {
        	Log.d(TAG, "setNotification Exception: %s", e.getLocalizedMessage());
        }
    }
    
    public void updateSendTime(long sendTime){
    	if(mNotification != null){
    		// Changes only the kept object; the new time appears after the next
    		// sendNotification().
    		mNotification.when = sendTime;
    	}
    }
    
    /**
     * Uses the "ic_notification_icon" drawable and the current time, and posts under the same id
     * as the kept notification, so it replaces it on screen.
     */
    public void sendNotification(String title, String content) {
        Notification n = new Notification();
        n.icon = mContext.getResources().getIdentifier("ic_notification_icon", "drawable",
                mContext.getPackageName());
        n.setLatestEventInfo(mContext, title, content, mAction);
        n.contentView.setTextColor(android.R.id.title, 0xff379c00);
        n.when = System.currentTimeMillis();
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.defaults = 0;
        n.sound = null;
        mNotificationManager.notify(mNotificationId, n);
    }

}
