/*
 * Schedules and cancels three kinds of system alarms, all aimed at AlarmReceiver: a repeating
 * weather alarm, a one-shot energy-saving alarm that carries an on/off mode, and a one-shot event
 * alarm. Each kind is told apart by its AlarmReceiver type constant, which serves both as the
 * EXTRA_KEY extra and as the PendingIntent request code. The request code is what lets the cancel
 * methods find the alarm again. getInstance hands out one shared instance that holds no state of
 * its own, so every call works only through the Context passed in.
 */
package de.elteLio.allInOne.control;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AlarmManager instance = null;

    private AlarmManager() {
    }

    public static AlarmManager getInstance() {
        if (instance == null)
            instance = new AlarmManager();

        return instance;
    }


    /**
     * Sets a repeating wall-clock alarm that wakes the device; startAt is in epoch milliseconds.
     * The interval is frequencyInMinutes times 60000 ms, so 15 gives 900000. Because of
     * FLAG_UPDATE_CURRENT, a later call reuses the same PendingIntent with fresh extras, and the
     * new schedule replaces the old one.
     */
    public void setWeatherAlarm(Context context, long startAt, int frequencyInMinutes) {
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(AlarmReceiver.EXTRA_KEY, AlarmReceiver.weatherAlarmType);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, AlarmReceiver.weatherAlarmType, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.setRepeating(
                android.app.AlarmManager.RTC_WAKEUP,
                startAt,
                1000 * 60 * frequencyInMinutes,
                alarmIntent
        );
    }

    /**
     * Clears any pending energy-saving alarm, then sets a one-shot wake-up alarm. enabled is sent
     * as the string "true" or "false" under MODE_KEY, and AlarmReceiver reads it back with
     * getString.
     */
    public void setEnergySavingAlarm(Context context, long startAt, boolean enabled) {
        cancelEnergySavingAlarm(context);
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(AlarmReceiver.EXTRA_KEY, AlarmReceiver.energySavingAlarmType);
        intent.putExtra(AlarmReceiver.MODE_KEY, String.valueOf(enabled));
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, AlarmReceiver.energySavingAlarmType, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.set(
                android.app.AlarmManager.RTC_WAKEUP,
                startAt,
                alarmIntent
        );
    }

    /**
     * One-shot wake-up alarm at startAt epoch milliseconds. Calling again replaces the earlier
     * event alarm, because the request code and Intent are the same.
     */
    public void setEventAlarm(Context context, long startAt) {
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(AlarmReceiver.EXTRA_KEY, AlarmReceiver.eventAlarmType);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, AlarmReceiver.eventAlarmType, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.set(
                android.app.AlarmManager.RTC_WAKEUP,
                startAt,
                alarmIntent
        );
    }

    public void cancelEventAlarm(Context context) {
        // This Intent has no extras, yet it still matches the scheduled one. PendingIntent
        // matching compares the request code and the Intent's target, not its extras.
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, AlarmReceiver.eventAlarmType, intent, 0);
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

    }

    public void cancelWeatherAlarm(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, AlarmReceiver.weatherAlarmType, intent, 0);
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Private because only setEnergySavingAlarm uses it, to clear the previous alarm before
     * setting a new one.
     */
    private void cancelEnergySavingAlarm(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, AlarmReceiver.energySavingAlarmType, intent, 0);
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
