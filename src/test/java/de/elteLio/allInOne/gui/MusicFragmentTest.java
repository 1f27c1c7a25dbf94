/*
 * Robolectric test for the music tab, the page at index 4 of the main activity. It checks that the
 * player choice is hidden, then turns on gestures and alternative music control. It verifies that
 * both are stored as true and that the watch is sent gestures as 0.
 */
package de.elteLio.allInOne.gui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MusicFragmentTest {

    @Test
    public void gesturesAndAlternativeControlAreSavedAndTheGesturesSent() {
        MusicFragment music = Ui.tab(Host.startMain().get(), 4);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // Both preference keys come from string resources, so the taps and the reads use the same
        // keys.
        String gestures = Host.app().getString(R.string.enable_gestures_key);
        String alternative = Host.app().getString(R.string.alternative_music_control_key);
        // A system from KitKat on has no player choice.
        assertFalse(Ui.shows(music, Host.app().getString(R.string.music_player_key)));
        Host.watch.forget();

        // Both taps happen before one settle, so the last message reflects both changes.
        Ui.tap(music, gestures);
        Ui.tap(music, alternative);
        Host.watch.settle();

        // Both reads default to false, so true shows that the taps saved each setting.
        assertTrue(prefs.getBoolean(gestures, false));
        assertTrue(prefs.getBoolean(alternative, false));
        // Gestures are on for the watch only while music plays.
        assertEquals(0L, (long) Host.watch.last(PebbleConnection.GESTURES_ENABLE_KEY).getUnsignedIntegerAsLong(PebbleConnection.GESTURES_ENABLE_KEY));
    }
}
