/*
 * Schedules one PendingIntent with AlarmManager in one of three ways: repeating on elapsed time,
 * once at a wall-clock time, or at a random moment inside a daily hour window. The window defaults
 * to 8 to 10, and setAlarmParameter replaces it before the random-time methods are called.
 * calcNextTimeToRequest and isInSpecifiedPeriod always use the fixed 8 to 10 constants instead.
 * Each instance owns a single PendingIntent, so each new schedule replaces the earlier alarm, and
 * cancelAlarm clears whichever one is set.
 */
package com.cybelix.game.android.message;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.cybelix.game.android.utils.Log;

import java.util.Date;
import java.util.Random;

public class AlarmController {
    private static String LOGTAG = "C2DMService";

    /**
     * Thirty minutes in milliseconds; the default repeat step and the step that
     * calcNextTimeToRequest adds to the current time.
     */
    private static final long ALARM_INTERVAL = 30 * 60 * 1000;
    /**
     * Two hours in milliseconds, the length of the fixed 8 to 10 window.
     */
    private static final long SPECIFIED_PERIOD = 2 * 60 * 60 * 1000;
    private static final int START_HOUR = 8;
    private static final int END_HOUR = 10;

    private final AlarmManager mAlarmManager;
    private final PendingIntent mAction;

    private long mInterval;
    private int mStartHour;
    private int mEndHour;

    public AlarmController(Context context, PendingIntent action) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mAction = action;
        mInterval = ALARM_INTERVAL;
        mStartHour = START_HOUR;
        mEndHour = END_HOUR;
    }

    public void setupRepeatingAlarm() {
        setupRepeatingAlarm(ALARM_INTERVAL);
    }

    public void setupRepeatingAlarm(long interval) {
        setupRepeatingAlarm(interval, interval);
    }

    /**
     * ELAPSED_REALTIME counts from boot, so changes to the device clock do not shift the alarm,
     * and as a non-wakeup type it waits until the device is awake; delayTime sets only the first
     * trigger.
     */
    public void setupRepeatingAlarm(long delayTime, long interval) {
        Log.v(LOGTAG, "setupAlarm trigger after : " + interval + "ms");
        long triggerTime = SystemClock.elapsedRealtime() + delayTime;
        mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerTime, interval, mAction);
    }

    public void cancelAlarm() {
        Log.v(LOGTAG, "cancelAlarm");

        mAlarmManager.cancel(mAction);
    }

    /**
     * time is wall-clock milliseconds; RTC does not wake a sleeping device, so delivery waits
     * until it wakes.
     */
    public void setupAlarmAt(long time) {
        Log.v(LOGTAG, "setupAlarm trigger at : " + new Date(time).toLocaleString());
        mAlarmManager.set(AlarmManager.RTC, time, mAction);
    }

    public void setAlarmParameter(int startHour, int endHour) {
        mStartHour = startHour;
        mEndHour = endHour;
    }

    public long getNextRandAlarmTime() {
        return getNextRandAlarmTime(0, false);
    }

    public long getNextRandAlarmTime(long delay) {
        return getNextRandAlarmTime(delay, false);
    }

    public long getNextRandAlarmTime(boolean forceNextDay) {
        return getNextRandAlarmTime(0, forceNextDay);
    }

    /**
     * Picks a random instant in the window that starts at mStartHour: today if the delay-shifted
     * current hour is before the start, otherwise tomorrow. With start 20 and end 22 at 15:00 it
     * lands between 20:00 and 22:00 today; at 21:30 it lands in tomorrow's window, so a repeat
     * that fires inside the window moves on by a day.
     */
    public long getNextRandAlarmTime(long delay, boolean forceNextDay) {
        Date date = new Date(System.currentTimeMillis() + delay);
        int hour = date.getHours();

        // length of the window between start and end hour, wrapping past midnight
        long period = (mEndHour + 24 - mStartHour) % 24 * 60 * 60 * 1000;

        // Example of the wrap: start 22 and end 2 give (2 + 24 - 22) % 24 = 4 hours.
        return forceNextDay || hour >= mStartHour ?
                randomPeriod(date, mStartHour, period) + 24 * 60 * 60 * 1000 : randomPeriod(date, mStartHour, period);

    }

    public void setupNextRandAlarm() {
        long time = getNextRandAlarmTime();
        setupAlarmAt(time);
    }

    public long setupNextRandAlarmForTest() {
        return setupNextRandAlarmForTest(0);
    }

    /**
     * Test variant with the same today-or-tomorrow choice, but the random offset stays under 10
     * seconds after mStartHour:00:00; it also schedules the alarm and returns the time.
     */
    public long setupNextRandAlarmForTest(long delay) {
        Date date = new Date(System.currentTimeMillis() + delay);
        int hour = date.getHours();

        long time;

        if (hour < mStartHour) {
            time = randomPeriod(date, mStartHour, 10 * 1000);
        } else {
            time = randomPeriod(date, mStartHour, 10 * 1000) + 24 * 60 * 60 * 1000;
        }


        setupAlarmAt(time);

        return time;
    }

    /**
     * Fires interval milliseconds from now and ignores any hour window.
     */
    public void setupNoCheckNextAlarm(int interval) {
        Date now = new Date();
        setupAlarmAt(now.getTime() + interval);
    }

    public void setupNextAlarm() {
        long nextTime = calcNextTimeToRequest();
        setupAlarmAt(nextTime);
    }

    /**
     * A random time in the window is picked when a 30-minute step from before the window would
     * land at or past its start. Otherwise the next request is 30 minutes out.
     */
    private long calcNextTimeToRequest() {
        Date now = new Date();
        long nowTime = now.getTime();
        Date nextTime = new Date(nowTime + ALARM_INTERVAL);
        if (isBeforeSpecifiedPeriod(now) && !isBeforeSpecifiedPeriod(nextTime)) {
            return randomPeriod(now);
        } else {
            return nowTime + ALARM_INTERVAL;
        }
    }

    public boolean isInSpecifiedPeriod(Date date) {
        int hour = date.getHours();
        return hour >= START_HOUR && hour < END_HOUR;
    }

    private boolean isBeforeSpecifiedPeriod(Date date) {
        return date.getHours() < START_HOUR;
    }

    private boolean isAfterSpecifiedPeriod(Date date) {
        return date.getHours() >= END_HOUR;
    }

    private long randomPeriod(Date date) {
        return randomPeriod(date, START_HOUR, SPECIFIED_PERIOD);
    }

    /**
     * Mutates the passed Date to startHour:00:00 of its own day, leaving its sub-second part as
     * is, then adds a random offset below period; every caller passes a freshly made Date.
     */
    private long randomPeriod(Date date, int startHour, long period) {
        date.setHours(startHour);
        date.setMinutes(0);
        date.setSeconds(0);
        Random random = new Random();
        long randomTime = Math.abs(random.nextLong()) % period;
        return date.getTime() + randomTime;
    }
}
