/*
 * Receives the alarms scheduled by AlarmManager and re-sends each one as an app broadcast with
 * action BROADCAST_ACTION, so other components can react to it. The alarm type in EXTRA_KEY is
 * copied across. For the energy-saving type, the MODE_KEY string is copied as well. A partial wake
 * lock keeps the CPU awake from the start of onReceive until the broadcast is handed off.
 */
package de.elteLio.allInOne.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String EXTRA_KEY = "EXTRA_KEY";
    public static final String MODE_KEY = "MODE_KEY";
    /**
     * These ints also serve as PendingIntent request codes in AlarmManager, so each value must
     * stay distinct.
     */
    public static final int weatherAlarmType = 0;
    public static final int energySavingAlarmType = 2;
    public static final String BROADCAST_ACTION =
            "de.elteLio.allInOne.alarm";
    public static final int eventAlarmType = 3;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(Util.LOG_TAG, "Alarm");

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wake_lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");

        // Held so the device cannot sleep while the relay broadcast is being built and sent.
        wake_lock.acquire();
        try {
            // An Intent without EXTRA_KEY produces no broadcast at all.
            if (intent.hasExtra(EXTRA_KEY)) {
                Intent broadcastIntent = new Intent(BROADCAST_ACTION);
                switch (intent.getExtras().getInt(EXTRA_KEY)) {
                    case weatherAlarmType:
                        Log.i(Util.LOG_TAG, "Was weather alarm");
                        broadcastIntent.putExtra(EXTRA_KEY, weatherAlarmType);
                        break;
                    case eventAlarmType:
                        Log.i(Util.LOG_TAG, "Was event alarm");
                        broadcastIntent.putExtra(EXTRA_KEY, eventAlarmType);
                        break;
                    case energySavingAlarmType:
                        Log.i(Util.LOG_TAG, "Was energySaving alarm");
                        broadcastIntent.putExtra(EXTRA_KEY, energySavingAlarmType);
                        // Passed on as the string "true" or "false" that setEnergySavingAlarm
                        // stored.
                        String mode = intent.getExtras().getString(MODE_KEY);
                        broadcastIntent.putExtra(MODE_KEY, mode);
                        break;
                }
                context.sendBroadcast(broadcastIntent);
            }
        } finally {
            // In a finally block, so the lock is released even if sending the broadcast throws.
            wake_lock.release();
        }
    }
}
