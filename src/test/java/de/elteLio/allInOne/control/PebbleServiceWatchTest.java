/*
 * Starts the app's main part through Host and checks what reaches PebbleWatch as the phone
 * changes. Battery, ringer mode, signal strength and network broadcasts each lead to a value under
 * its own key. Connecting and disconnecting the watch start and stop the weather alarm, and
 * connecting resends settings. Messages sent from the watch with watch.send(key, value) store the
 * watch type and start the background image transfer, stop it, or request an update. Each check
 * follows watch.settle().
 */
package de.elteLio.allInOne.control;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.getpebble.android.kit.util.PebbleDictionary;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.stubs.Host;
import de.elteLio.allInOne.stubs.PebbleWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PebbleServiceWatchTest {

    private static long value(PebbleDictionary message, int key) {
        return message.getUnsignedIntegerAsLong(key);
    }

    /**
     * Scale 100 makes the level a percentage, so level 55 arrives as 55.
     */
    private static Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    @Test
    public void phoneStateChangesReachTheWatch() {
        Host.startMain();
        PebbleWatch watch = Host.watch;
        Context app = Host.app();

        app.sendBroadcast(battery(55));
        watch.settle();
        assertEquals(55, value(watch.last(PebbleConnection.BATTERY_KEY), PebbleConnection.BATTERY_KEY));
        int count = watch.received().size();
        app.sendBroadcast(battery(55));
        watch.settle();
        // The same level again adds no message.
        assertEquals(count, watch.received().size());

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        watch.settle();
        // The value sent is AudioManager's own ringer constant.
        assertEquals(AudioManager.RINGER_MODE_SILENT, value(watch.last(PebbleConnection.RING_MODE_KEY), PebbleConnection.RING_MODE_KEY));

        // -60 dBm on GSM is full signal.
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Only the GSM part carries a reading; the other technologies are built with their
        // defaults.
        shadowOf(telephony).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(),
                new CellSignalStrengthGsm(-60, 0, Integer.MAX_VALUE), new CellSignalStrengthWcdma(),
                new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
        watch.settle();
        assertEquals(4, value(watch.last(PebbleConnection.SIGNAL_STRENGTH_KEY), PebbleConnection.SIGNAL_STRENGTH_KEY));

        changeNetwork(ConnectivityManager.TYPE_MOBILE);
        // Mobile data arrives as 2 and Wi-Fi as 1.
        assertEquals(2, value(watch.last(PebbleConnection.INTERNET_CONNECTION_KEY), PebbleConnection.INTERNET_CONNECTION_KEY));
        // Coming online restarts the alarms; a change between networks does not.
        assertTrue(weatherAlarmSet());
        // Cancelled first, so a missing alarm after the switch shows the switch did not set it
        // again.
        AlarmManager.getInstance().cancelWeatherAlarm(app);
        changeNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(1, value(watch.last(PebbleConnection.INTERNET_CONNECTION_KEY), PebbleConnection.INTERNET_CONNECTION_KEY));
        assertFalse(weatherAlarmSet());
    }

    private static void changeNetwork(int type) {
        Host.network(type);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Settled here so callers can check the watch at once.
        Host.watch.settle();
    }

    private static boolean weatherAlarmSet() {
        return Host.alarm(AlarmReceiver.weatherAlarmType) != null;
    }

    @Test
    public void connectRestartsAlarmsAndResendsSettingsAndDisconnectStopsTheWeatherAlarm() {
        Host.startMain();
        PebbleWatch watch = Host.watch;
        // Starting the main part alone does not set the weather alarm.
        assertFalse(weatherAlarmSet());

        watch.connect();
        watch.settle();
        assertTrue(weatherAlarmSet());
        assertNotNull(watch.last(PebbleConnection.COLOR_SCHEME_KEY));
        // Colour scheme and energy-saving start are among the settings resent on connect.
        assertNotNull(watch.last(PebbleConnection.ENERGY_SAVING_FROM_KEY));

        watch.disconnect();
        watch.settle();
        assertFalse(weatherAlarmSet());
    }

    @Test
    public void watchTypeIsStoredAndTheBackgroundImageSentInChunks() throws Exception {
        Host.startMain();
        PebbleWatch watch = Host.watch;
        Context app = Host.app();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        try (FileOutputStream upper = app.openFileOutput("RECT_UPPER_1.png", Context.MODE_PRIVATE);
             FileOutputStream lower = app.openFileOutput("RECT_LOWER_1.png", Context.MODE_PRIVATE)) {
            // 500 and 1000 zero bytes; only the lengths matter to the checks below.
            upper.write(new byte[500]);
            lower.write(new byte[1000]);
        }
        // Points the stored image at the upper file and switches background images on.
        prefs.edit().putString("backgroundImageBasaltKey", "RECT_UPPER_1.png")
                .putBoolean(app.getString(R.string.use_background_image_key), true).apply();
        watch.forget();

        // Key 97 with value 1 reports the watch type, stored as Basalt.
        watch.send(97, 1);
        watch.settle();

        assertEquals(Util.WatchType.Basalt, Util.getWatchType(app));
        List<String> image = new ArrayList<>();
        for (PebbleDictionary message : watch.received()) {
            // Each message is reduced to its kind and its number or length, so the transfer's
            // order can be compared as one string.
            if (message.contains(PebbleConnection.NETDL_IMAGE_PART_KEY)) {
                image.add("part " + message.getInteger(PebbleConnection.NETDL_IMAGE_PART_KEY));
            } else if (message.contains(PebbleConnection.NETDL_BEGIN_KEY)) {
                image.add("begin " + value(message, PebbleConnection.NETDL_BEGIN_KEY));
            } else if (message.contains(PebbleConnection.NETDL_DATA_KEY)) {
                image.add("data " + message.getBytes(PebbleConnection.NETDL_DATA_KEY).length);
            } else if (message.contains(PebbleConnection.NETDL_END_KEY)) {
                image.add("end");
            }
        }
        // The lower part (1) goes first, its 1000 bytes split into 800 and 200; the upper part's
        // 500 fit in one data message.
        assertEquals("[part 1, begin 1000, data 800, data 200, end, part 0, begin 500, data 500, end]", image.toString());

        // Stop transmission: the image is queued again from its first part.
        watch.forget();
        // Key 92 with value 0 is the stop message from the watch.
        watch.send(92, 0);
        watch.settle();
        assertEquals(1L, (long) watch.received().get(0).getInteger(PebbleConnection.NETDL_IMAGE_PART_KEY));
    }

    @Test
    public void updateRequestFromTheWatchRunsTheUpdate() {
        Host.startMain();
        PebbleWatch watch = Host.watch;
        watch.forget();

        // Key 95 asks for an update; weekday and font messages show that it ran.
        watch.send(95, 0);
        watch.settle();

        assertNotNull(watch.last(PebbleConnection.WEEKDAYS_KEY));
        assertNotNull(watch.last(PebbleConnection.FONT_KEY));
    }
}
