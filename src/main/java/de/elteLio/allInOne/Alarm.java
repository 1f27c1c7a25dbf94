/*
 * Schedules wake-up alarms through AlarmManager and relays each one that fires as a new broadcast
 * with action BROADCAST_ACTION. Each set method tags an explicit intent for this receiver with one
 * of four type constants. It uses that same constant as the PendingIntent request code, so each
 * type owns one alarm slot that a later set call replaces and the matching cancel method clears.
 * When an alarm fires, onReceive holds a partial wake lock while it copies the type into the relay
 * broadcast, plus the mode string for energy saving. Weather and battery alarms repeat;
 * energy-saving and event alarms fire once.
 */
package de.elteLio.allInOne;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public class Alarm extends BroadcastReceiver {
	
	public static final String BROADCAST_ACTION    = "de.elteLio.allInOne.alarm";
	public static final String EXTRA_KEY 		   = "EXTRA_KEY";
	public static final String MODE_KEY			   = "MODE_KEY";
	
	/**
	 * The four type values double as request codes below, so they must stay distinct; two types
	 * sharing a value would overwrite each other's alarm.
	 */
	public static final int weatherAlarmType	   = 0;
	public static final int batteryAlarmType	   = 1;
	public static final int energySavigAlarmType   = 2;
	public static final int eventAlarmType		   = 3;

	@Override
	public void onReceive(Context context, Intent intentBroadcast) {
		
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "Alarm");
		
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		// The lock keeps the CPU running until the relay broadcast has been sent, and the finally
		// block releases it even if reading the extras throws.
		wl.acquire();
		
		try {
		
			if (intentBroadcast.hasExtra(EXTRA_KEY)) {
				
					Intent i = new Intent(BROADCAST_ACTION);
					
					// A type outside the four cases still reaches sendBroadcast, with an intent
					// that carries no EXTRA_KEY.
					switch(intentBroadcast.getExtras().getInt(EXTRA_KEY)) {
					
						case weatherAlarmType:
							Log.i("de.elteLio.pebbleGestureHandlerDebug", "Was weather alarm");
							i.putExtra(EXTRA_KEY, weatherAlarmType);
							break;
							
						case batteryAlarmType:
							Log.i("de.elteLio.pebbleGestureHandlerDebug", "Was batteryAlarm alarm");
							i.putExtra(EXTRA_KEY, batteryAlarmType);
							break;
							
						case energySavigAlarmType:
							Log.i("de.elteLio.pebbleGestureHandlerDebug", "Was energySaving alarm");
							i.putExtra(EXTRA_KEY, energySavigAlarmType);
							// The mode is passed on as the string stored by setEnergySavingAlarm,
							// "true" or "false", not as a boolean.
							i.putExtra(MODE_KEY, intentBroadcast.getExtras().getString(MODE_KEY));
							break;
							
						case eventAlarmType:
							Log.i("de.elteLio.pebbleGestureHandlerDebug", "Was event alarm");
							i.putExtra(EXTRA_KEY, eventAlarmType);
							break;
				}
				
				context.sendBroadcast(i);
			}
		}
		
		finally {
			wl.release();
		}
	}
	
	
	public void setWeatherAlarm(Context context, long startInMillis, int interval) { 

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, Alarm.class);
		
		i.putExtra(EXTRA_KEY, weatherAlarmType);

        PendingIntent pi = PendingIntent.getBroadcast(context, weatherAlarmType, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // interval is in minutes and is turned into milliseconds with int arithmetic, so 15 gives
        // 900000. FLAG_UPDATE_CURRENT keeps one pending intent per type and refreshes its extras.
        am.setRepeating(AlarmManager.RTC_WAKEUP, startInMillis, interval*60*1000, pi);
	}
	
	public void setBatteryAlarm(Context context, long startInMillis, int interval) { 

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, Alarm.class);
		
		i.putExtra(EXTRA_KEY, batteryAlarmType);

        PendingIntent pi = PendingIntent.getBroadcast(context, batteryAlarmType, i, PendingIntent.FLAG_UPDATE_CURRENT);

        am.setRepeating(AlarmManager.RTC_WAKEUP, startInMillis, interval*60*1000, pi);
	}
	
	public void setEnergySavingAlarm(Context context, long startInMillis, boolean flag) {
		
		// Cancelling first clears the previous one-shot alarm of this type before the new mode is
		// stored.
		cancelEnergySavingAlarm(context);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, Alarm.class);
		
		i.putExtra(EXTRA_KEY, energySavigAlarmType);
		i.putExtra(MODE_KEY, String.valueOf(flag));

        PendingIntent pi = PendingIntent.getBroadcast(context, energySavigAlarmType, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, startInMillis, pi);
		
	}
	
	public void setDateAlarm(Context context, long startInMillis) {
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, Alarm.class);
		
		i.putExtra(EXTRA_KEY, eventAlarmType);

        PendingIntent pi = PendingIntent.getBroadcast(context, eventAlarmType, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // A later call replaces the pending event alarm because the request code and target match,
        // so only one event alarm is pending at a time.
        am.set(AlarmManager.RTC_WAKEUP, startInMillis, pi);
		
	}
	
	public void cancelWeatherAlarm(Context context) {
		
		Intent intent = new Intent(context, Alarm.class);
		// The intent carries no extras yet still matches the scheduled one, since PendingIntent
		// matching compares target and request code but ignores extras.
		PendingIntent sender = PendingIntent.getBroadcast(context, weatherAlarmType, intent, 0);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	
	}
	
	public void cancelBatteryAlarm(Context context) {
		
		Intent intent = new Intent(context, Alarm.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, batteryAlarmType, intent, 0);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
		
	}
	
	public void cancelEnergySavingAlarm(Context context) {
		
		Intent intent = new Intent(context, Alarm.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, energySavigAlarmType, intent, 0);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
		
	}
	
	public void cancelEventAlarm(Context context) {
		
		Intent intent = new Intent(context, Alarm.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, eventAlarmType, intent, 0);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
}
