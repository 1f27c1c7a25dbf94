/*
 * Stores look preferences, sends the background, icon and time colours through the
 * PebbleConnection singleton, and reads the last value PebbleWatch received for each key. With no
 * watch type stored, the black-and-white values arrive. Once "watchTypeKey" is 1, the same calls
 * send the colour values.
 */
package de.elteLio.allInOne.connection;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.stubs.Host;
import de.elteLio.allInOne.stubs.PebbleWatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PebbleConnectionTest {

    @After
    public void tearDown() {
        // Host.newProcess() runs after the test as well as at its start.
        Host.newProcess();
    }

    private static long sent(PebbleWatch watch, int key) {
        // Last value the watch got for the key, read as an unsigned integer.
        return watch.last(key).getUnsignedIntegerAsLong(key);
    }

    @Test
    public void lookValuesFollowTheWatchType() {
        Host.newProcess();
        PebbleWatch watch = new PebbleWatch(Host.app(), true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // Background 1 and icon 0 are the black-and-white choices, 12 and 48 the colour ones; both
        // background-over flags are true.
        prefs.edit().putInt("backgroundColorBWKey", 1).putInt("backgroundColorKey", 12)
                .putInt("iconColorBWKey", 0).putInt("iconColorBey", 48)
                .putBoolean(Host.app().getString(R.string.background_over_status), true)
                .putBoolean(Host.app().getString(R.string.background_over_text), true).apply();
        // Sent at once, while the connection's message thread may still be starting.
        PebbleConnection connection = PebbleConnection.getInstance(Host.app());
        connection.sendBackgroundColor(true);
        connection.sendIconColor(true);
        connection.sendTimeColor(true);
        watch.settle();
        assertEquals(1, sent(watch, PebbleConnection.BACKGROUND_COLOR_KEY));
        assertEquals(0, sent(watch, PebbleConnection.ICON_COLOR_KEY));
        // No time colour is stored; 2 is what arrives with these settings and no watch type.
        assertEquals(2, sent(watch, PebbleConnection.TIME_COLOR_KEY));

        prefs.edit().putInt("watchTypeKey", 1).apply();
        connection.sendBackgroundColor(true);
        connection.sendIconColor(true);
        connection.sendTimeColor(true);
        connection.sendUseBackgroundOverStatusText(true);
        watch.settle();
        assertEquals(12, sent(watch, PebbleConnection.BACKGROUND_COLOR_KEY));
        assertEquals(48, sent(watch, PebbleConnection.ICON_COLOR_KEY));
        assertEquals(63, sent(watch, PebbleConnection.TIME_COLOR_KEY));
        // 3 arrives with both the status and text flags set.
        assertEquals(3, sent(watch, PebbleConnection.USE_BACKGROUND_OVER_STATUS_TEXT));
    }
}
