/*
 * Drives alarms end to end. Each alarm is scheduled through AlarmManager.getInstance(), fired
 * through Robolectric's ShadowAlarmManager, and judged by its effects on notifications, other
 * alarms, watch texts and stored preferences. localTime() moves the default time zone so the local
 * clock reads a chosen hour and minute. This lets the energy-saving window checks in
 * Util.canStartUpdateAlarms and PebbleService.setNextEnergySavingAlarm run at fixed times of day.
 * The zone is reset after each test.
 */
package de.elteLio.allInOne.control;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.stubs.Host;
import de.elteLio.allInOne.stubs.PebbleWatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());

    @After
    public void tearDown() {
        TimeZone.setDefault(null);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((android.app.AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
    }

    private static void fire(int type) {
        // Host.idle() after firing lets the receiver and the service finish before the checks run.
        alarms().fireAlarm(Host.alarm(type));
        Host.idle();
    }

    /** Sets the phone's clock zone so that the local time of day is hour:minute now. */
    private static void localTime(int hour, int minute) {
        long utcMinutes = Calendar.getInstance().getTimeInMillis() / 60000 % 1440;
        // Same formula as a shift to noon, but aimed at hour:minute and kept within ±12 h.
        // Example: 03:00 wanted at 600 UTC minutes gives 180 - 600 = -420, then (-420 + 2160) %
        // 1440 = 300, minus 720 is -420, so UTC-7.
        long offset = ((hour * 60 + minute - utcMinutes) % 1440 + 1440 + 720) % 1440 - 720;
        TimeZone.setDefault(new SimpleTimeZone((int) offset * 60000, "local"));
    }

    private static String dayAndTime(long millis) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(millis);
        // Any other day of the year counts as tomorrow, which covers every expected alarm below.
        int days = at.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR) ? 1 : 0;
        // Minutes are not padded, so six o'clock reads "6:0".
        return (days == 0 ? "today " : "tomorrow ") + at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE);
    }

    @Test
    public void firedAlarmsReachTheServiceAndDoTheirWork() {
        Host.startMain();
        PebbleWatch watch = Host.watch;

        // Weather: with the location provider off, the notification asks for it.
        AlarmManager.getInstance().setWeatherAlarm(Host.app(), 0, 15);
        fire(AlarmReceiver.weatherAlarmType);
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(Host.app().getString(R.string.add_location_access),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

        // Energy saving starts: the weather alarm stops and the next energy-saving alarm is set.
        prefs.edit().putInt("energySavingModeKey", 2).apply();
        // Passing true marks this alarm as the start of energy saving; the alarm set further down
        // passes false for its end.
        AlarmManager.getInstance().setEnergySavingAlarm(Host.app(), 0, true);
        fire(AlarmReceiver.energySavingAlarmType);
        assertNull(Host.alarm(AlarmReceiver.weatherAlarmType));
        assertNotNull(Host.alarm(AlarmReceiver.energySavingAlarmType));

        // Energy saving ends: the weather alarm runs again.
        prefs.edit().putInt("energySavingModeKey", 1).apply();
        AlarmManager.getInstance().setEnergySavingAlarm(Host.app(), 0, false);
        fire(AlarmReceiver.energySavingAlarmType);
        assertNotNull(Host.alarm(AlarmReceiver.weatherAlarmType));

        // An event alarm refreshes a calendar text; with the watch away it is due on the next connect.
        prefs.edit().putInt("whenNotPlayingKey", Util.TextType.NextEvent.ordinal()).apply();
        watch.forget();
        AlarmManager.getInstance().setEventAlarm(Host.app(), 0);
        fire(AlarmReceiver.eventAlarmType);
        watch.settle();
        // No events are stored, so the upper text is the no_events string.
        assertEquals(Host.app().getString(R.string.no_events), watch.last(PebbleConnection.UPPER_TEXT_KEY).getString(PebbleConnection.UPPER_TEXT_KEY));
        watch.disconnect();
        // Cleared first, so a true value afterwards can only come from the alarm fired while
        // disconnected.
        prefs.edit().putBoolean("resendNextEventDue", false).apply();
        AlarmManager.getInstance().setEventAlarm(Host.app(), 0);
        fire(AlarmReceiver.eventAlarmType);
        assertTrue(prefs.getBoolean("resendNextEventDue", false));
    }

    @Test
    public void updateAlarmsMayRunOutsideTheEnergySavingWindowOnly() {
        prefs.edit().putInt("energySavingModeKey", 0).apply();
        // Mode 0 gives false and mode 1 true; only mode 2 is checked against the time of day.
        assertFalse(Util.canStartUpdateAlarms(prefs));
        prefs.edit().putInt("energySavingModeKey", 1).apply();
        assertTrue(Util.canStartUpdateAlarms(prefs));

        // Over midnight, 22:00 to 06:00 (the defaults).
        prefs.edit().putInt("energySavingModeKey", 2).apply();
        // Rows are hour, minute and 1 where update alarms may start; 03:00 and 22:30 fall inside
        // the 22:00 to 06:00 window, 12:00 outside it.
        int[][] overMidnight = {{3, 0, 0}, {12, 0, 1}, {22, 30, 0}};
        for (int[] at : overMidnight) {
            localTime(at[0], at[1]);
            // The message names the local time that failed.
            assertEquals(at[0] + ":" + at[1], at[2] == 1, Util.canStartUpdateAlarms(prefs));
        }

        // Within a day, 10:00 to 15:00.
        prefs.edit().putInt("energySavingFromKey", 600).putInt("energySavingToKey", 900).apply();
        // 09:00 and 16:00 lie outside the window, 12:00 inside it.
        int[][] withinDay = {{9, 0, 1}, {12, 0, 0}, {16, 0, 1}};
        for (int[] at : withinDay) {
            localTime(at[0], at[1]);
            assertEquals(at[0] + ":" + at[1], at[2] == 1, Util.canStartUpdateAlarms(prefs));
        }
    }

    @Test
    public void theNextEnergySavingAlarmIsTheNextStartOrEndOfTheWindow() {
        Host.newProcess();
        PebbleService service = Robolectric.buildService(PebbleService.class).create().get();
        prefs.edit().putInt("energySavingModeKey", 2).apply();
        // Row order matters: preferences are not cleared between rows, so the rows using defaults
        // come before 600 and 900 are stored.
        Object[][] cases = {
                // from, to (none stored: 22:00 and 06:00), now (hour, minute), expected alarm,
                // energy saving then starts
                {null, null, 3, 0, "today 6:0", false},
                {null, null, 12, 0, "today 22:0", true},
                {null, null, 23, 55, "tomorrow 6:0", false},
                {600, 900, 9, 0, "today 10:0", true},
                {600, 900, 12, 0, "today 15:0", false},
                {600, 900, 16, 0, "tomorrow 10:0", true},
        };
        for (Object[] c : cases) {
            // A null bound keeps whatever is stored.
            if (c[0] != null) {
                prefs.edit().putInt("energySavingFromKey", (Integer) c[0]).putInt("energySavingToKey", (Integer) c[1]).apply();
            }
            localTime((Integer) c[2], (Integer) c[3]);

            // Called directly on the service rather than through a fired alarm.
            service.setNextEnergySavingAlarm();

            ShadowAlarmManager.ScheduledAlarm alarm = Host.alarm(AlarmReceiver.energySavingAlarmType);
            assertEquals(c[4], dayAndTime(alarm.triggerAtTime));
            // MODE_KEY is "true" when the alarm starts energy saving; at 12:00 the next edge is
            // 22:00, the start of the default window.
            assertEquals(String.valueOf(c[5]), shadowOf(alarm.operation).getSavedIntent().getStringExtra(AlarmReceiver.MODE_KEY));
        }
    }
}
