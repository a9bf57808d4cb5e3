/*
 * Keeps message-polling state in the "c2dm" preferences and offers static helpers that start or
 * stop the message service and the local push service. The singleton loads the last message time
 * and id, the last check time and the retry count once, in its constructor. Each setter then
 * updates the field and commits the value right away, so reads come from memory. The local push
 * helpers differ only in the extras they put on the Intent and in the notification_type they pick.
 */
package com.cybelix.game.android.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cybelix.game.android.app.AppContext;

public class PushNotificationManager {
    
    public static final String MESSAGE_CENTER_TAB_ID = "message_center_tab";
    private static PushNotificationManager sInstance;
    
    private static final String PREF_LAST_CHECK_TIME = "pref_last_notif_check_time";
    private static final String PREF_LAST_MESSAGE_TIME = "last_message_time";
    private static final String PREF_LAST_MESSAGE_ID = "last_message_id";
    private static final String PREF_REMAINDED_RETRY_COUNT = "remainder_retry_count"; //消息重试次数
    
    /**
     * Interval in milliseconds, 13,800,000 ms being 230 minutes, that must pass after the last
     * check before shouldCheckMessage returns true.
     */
    private static final long CHECKING_INTERVAL = 13800000L;
    public static final int MAX_RETRY_COUNT = 3;
    
    private final SharedPreferences mPreferences;
    public static final String ACTION_MESSAGE_CENTER = "com.dolphin.browser.action.MESSAGE_CENTER";
    
    private long mLastMessageTime;
    private String mLastMessageId;
    private long mLastCheckTime;
    private int mRemainderRetryCount;
    /**
     * Created lazily without synchronization; the instance reads its preferences through
     * AppContext, so that must be ready first.
     */
    public static PushNotificationManager getInstance() {
    	if ( sInstance == null ) {
    		sInstance = new PushNotificationManager();
    	}
    	return sInstance;
    }

    private static final String TAG = "PushNotificationManager";
    private PushNotificationManager() {
        AppContext context = AppContext.getInstance();
        SharedPreferences pref = context.getSharedPreferences("c2dm", Context.MODE_PRIVATE);
        mLastMessageTime = pref.getLong(PREF_LAST_MESSAGE_TIME, 0);
        mLastMessageId = pref.getString(PREF_LAST_MESSAGE_ID, null);
        mLastCheckTime = pref.getLong(PREF_LAST_CHECK_TIME, 0);
        mRemainderRetryCount = pref.getInt(PREF_REMAINDED_RETRY_COUNT, 0);
        mPreferences = pref;
    }

    private static final String ACTION_MESSAGE_SERVICE = "com.dolphin.action.MESSAGE_SERVICE";
    
    

    public static void startEx(Context context) {
        PushNotificationManager.startForceEx(context,false);
    }
    
    /**
     * Any exception from startService is printed and swallowed, so callers aren't told that the
     * service didn't start.
     */
    public static void startForceEx(Context context, boolean force) {
        Intent intent = new Intent(context, MessageService.class);
        intent.putExtra("force", force);
        try {
        	context.startService(intent);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
    
    public static void stopEx(Context context) {
        Intent intent = new Intent(context, MessageService.class);
        context.stopService(intent);
    }

    public static void startLocalPushForceEx(Context context, String title, String content, int delayTimeInMilsec) {
    	Intent intent = new Intent(context, LocalPushService.class);
    	intent.putExtra("title", title);
    	intent.putExtra("content", content);
    	intent.putExtra("delay", delayTimeInMilsec);
    	// notification_type is sent as the enum constant's position, so reordering
    	// NotificationType changes the number sent for each mode.
    	intent.putExtra("notification_type", LocalPushService.NotificationType.kNotificationTypeDelay.ordinal());
    	try {
        	context.startService(intent);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * forceNextDay is sent as an extra; what the hour range and this flag mean is up to
     * LocalPushService.
     */
    public static void startLocalPushForceEx(Context context, String title, String content,int startHour, int endHour, boolean isRepeat, boolean forceNextDay) {
    	Intent intent = new Intent(context, LocalPushService.class);
    	intent.putExtra("title", title);
    	intent.putExtra("content", content);
    	intent.putExtra("start_hour", startHour);
    	intent.putExtra("end_hour", endHour);
    	intent.putExtra("repeat", isRepeat);
    	intent.putExtra("notification_type", LocalPushService.NotificationType.kNotificationTypeBetweenHours.ordinal());
    	intent.putExtra("force_next_day", forceNextDay);
    	try {
        	context.startService(intent);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    public static void startLocalPushForceEx(Context context, String title, String content,int startHour, int endHour, boolean isRepeat, int delayTimeInMilsec) {
    	Intent intent = new Intent(context, LocalPushService.class);
    	intent.putExtra("title", title);
    	intent.putExtra("content", content);
    	intent.putExtra("start_hour", startHour);
    	intent.putExtra("end_hour", endHour);
    	intent.putExtra("repeat", isRepeat);
    	intent.putExtra("notification_type", LocalPushService.NotificationType.kNotificationTypeBetweenHoursWithDelay.ordinal());
    	intent.putExtra("delay", delayTimeInMilsec);
    	try {
        	context.startService(intent);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    public static void stopLocalPushEx(Context context) {
        Intent intent = new Intent(context, LocalPushService.class);
        context.stopService(intent);
    }
    
    long getLastMessageTime() {
        return mLastMessageTime;
    }

    /**
     * commit writes to disk before returning, so the value is stored by the time the call ends.
     */
    void setLastMessageTime(long lastMessageTime) {
        this.mLastMessageTime = lastMessageTime;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(PREF_LAST_MESSAGE_TIME, lastMessageTime);
        editor.commit();
    }

    String getLastMessageId() {
        return mLastMessageId;
    }

    void setLastMessageId(String lastMessageId) {
        this.mLastMessageId = lastMessageId;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_LAST_MESSAGE_ID, lastMessageId);
        editor.commit();
    }
    
    public long getCheckMessageTime(){
    	return mLastCheckTime;
    }
    
    /**
     * Saves the same timestamp to memory and to preferences, which shouldCheckMessage then
     * compares against.
     */
    public void updateCheckMessageTime() {
    	long curTime = System.currentTimeMillis();
        mLastCheckTime = curTime;
        mPreferences.edit().putLong(PREF_LAST_CHECK_TIME, curTime).commit();
    }
    
    /**
     * With no stored check time the value is 0, so the first call returns true. If the clock is
     * set back below the last check time, the difference is negative and this stays false until
     * the clock passes that time plus the interval.
     */
    public boolean shouldCheckMessage() {
        long curTime = System.currentTimeMillis();
        return (curTime - mLastCheckTime > CHECKING_INTERVAL);
    }
    
    public int  getRemainderRetryCount(){
    	return mRemainderRetryCount;
    }
    
    /**
     * Only stores the value given; nothing here counts it down or checks it against
     * MAX_RETRY_COUNT.
     */
    public void setRemainderRetryCount(int retryCount){
    	mRemainderRetryCount = retryCount;
    	 mPreferences.edit().putInt(PREF_REMAINDED_RETRY_COUNT, retryCount).commit();
    }

}
