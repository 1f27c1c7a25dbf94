/*
 * Robolectric tests of how music reaches the watch. play builds a player's MediaController over a
 * dynamic proxy of ISessionController, lists it among the active sessions and sets it playing.
 * change then pushes later play states through the shadow's callbacks. The tests check the texts
 * the watch shows, the play states and titles broadcast as
 * "de.elteLio.allInOne.updateMusicInformation", and how skip commands from the watch reach the
 * session or go out as media buttons.
 */
package de.elteLio.allInOne.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Process;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.control.Util;
import de.elteLio.allInOne.gui.MainActivity;
import de.elteLio.allInOne.stubs.Host;
import de.elteLio.allInOne.stubs.PebbleWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * Filled by every session play creates, in call order; JUnit makes a new test instance for
     * each test, so it starts empty.
     */
    private final List<String> skips = new ArrayList<>();

    /**
     * A player's media session, as the system lists it among the active ones: its controller
     * records the transport commands it gets.
     */
    private MediaController play(String artist, String title) {
        // attachInterface makes queryLocalInterface on this binder return the proxy, and asBinder
        // returns the binder, so the controller keeps working with the same object.
        final Binder binder = new Binder();
        final ISessionController session = (ISessionController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ISessionController.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    // Only next and previous are recorded; other calls just get a default answer.
                    if (method.getName().equals("next") || method.getName().equals("previous")) {
                        skips.add(method.getName());
                    }
                    // boolean methods get false and int methods 0, because a proxy that returns
                    // null for a primitive result throws; object results get null.
                    return method.getReturnType() == boolean.class ? false
                            : method.getReturnType() == int.class || method.getReturnType() == long.class ? 0 : null;
                });
        binder.attachInterface(session, ISessionController.class.getName());
        MediaController controller = new MediaController(Host.app(), new MediaSession.Token(Process.myUid(), session));
        shadowOf(controller).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_TITLE, title).build());
        MediaSessionManager sessions = (MediaSessionManager) Host.app().getSystemService(Context.MEDIA_SESSION_SERVICE);
        // The shadow session manager now lists the controller among the active sessions, where the
        // app's listener finds it.
        shadowOf(sessions).addController(controller);
        Host.watch.settle();
        change(controller, PlaybackState.STATE_PLAYING);
        return controller;
    }

    /** The player changes its play state. */
    private static void change(MediaController controller, int state) {
        // The state is stored before the callback fires, so a listener that reads getPlaybackState
        // inside the callback sees the new one.
        shadowOf(controller).setPlaybackState(state(state));
        shadowOf(controller).executeOnPlaybackStateChanged(state(state));
        Host.watch.settle();
    }

    private static PlaybackState state(int state) {
        // Position 0 and speed 1; only the state matters to these tests.
        return new PlaybackState.Builder().setState(state, 0, 1f).build();
    }

    /**
     * Fails with a NullPointerException if the watch has had no message with the key.
     */
    private static String text(PebbleWatch watch, int key) {
        return watch.last(key).getString(key);
    }

    @Test
    public void nowPlayingBecomesTheWatchTextUntilTheMusicStops() {
        MainActivity main = Host.startMain().get();
        PebbleWatch watch = Host.watch;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // When no music plays, the upper text falls back to the next event, and with the empty
        // calendar of this start that is the no_events text.
        prefs.edit().putInt("whenNotPlayingKey", Util.TextType.NextEvent.ordinal()).apply();

        MediaController session = play("The Artist", "The Song");
        watch.settle();
        // While playing, the title goes to the upper text and the artist to the lower one.
        assertEquals("The Song", text(watch, PebbleConnection.UPPER_TEXT_KEY));
        assertEquals("The Artist", text(watch, PebbleConnection.LOWER_TEXT_KEY));

        // Update chosen on the General tab for while music plays.
        prefs.edit().putInt("whenPlayingKey", 1).apply();
        // Called directly so the service applies the newly stored preference at once.
        main.getPebbleService().handleSecondText();
        watch.settle();
        assertTrue(text(watch, PebbleConnection.UPPER_TEXT_KEY).startsWith(Host.app().getString(R.string.weather_update)));

        change(session, PlaybackState.STATE_PAUSED);
        // Pausing ends the playing case, so the upper text returns to the next-event choice.
        assertEquals(Host.app().getString(R.string.no_events), text(watch, PebbleConnection.UPPER_TEXT_KEY));
    }

    @Test
    public void onlyChangesAgainstThePlayStateAreSent() {
        Host.startMain();
        final List<Integer> sent = new ArrayList<>();
        final List<String> titles = new ArrayList<>();
        // Collects the play state and the title from each broadcast, in the order sent.
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("playstateKey")) {
                    sent.add(intent.getIntExtra("playstateKey", -1));
                }
                if (intent.hasExtra("titleKey")) {
                    titles.add(intent.getStringExtra("titleKey"));
                }
            }
        }, new IntentFilter("de.elteLio.allInOne.updateMusicInformation"));

        MediaController session = play("A", "B");
        Host.watch.settle();
        // play already sent PLAYING (3). After that, only PAUSED (2) and the last PLAYING (3)
        // differ from what was last sent; stopping right after pausing adds nothing.
        int[] states = {PlaybackState.STATE_PLAYING, PlaybackState.STATE_BUFFERING, PlaybackState.STATE_PLAYING,
                PlaybackState.STATE_PAUSED, PlaybackState.STATE_STOPPED, PlaybackState.STATE_PLAYING};
        for (int state : states) {
            change(session, state);
        }

        // Playing, paused, playing again: buffering and a repeated or already known state are not sent.
        assertEquals("[3, 2, 3]", sent.toString());

        // A second player starts; the first session, still followed, sends its next track once.
        play("C", "D");
        // Titles broadcast while the second player started are dropped, so only the first
        // session's next track is counted.
        titles.clear();
        MediaMetadata next = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "E").build();
        shadowOf(session).setMetadata(next);
        shadowOf(session).executeOnMetadataChanged(next);
        Host.watch.settle();
        assertEquals("[E]", titles.toString());
    }

    @Test
    public void trackChangeFromTheWatchSkipsOnTheSessionAndPlaysTheTone() {
        Host.startMain();
        final List<Integer> tones = new ArrayList<>();
        // Each write of audio data adds one entry, so the list counts the tones played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tones.add(data.length));
        play("A", "B");
        Host.watch.settle();

        // The watch sends key 94: value 1 skips to the next track and value 2 to the previous one.
        Host.watch.send(94, 1);
        Host.watch.settle();
        Host.watch.send(94, 2);
        Host.watch.settle();

        assertEquals("[next, previous]", skips.toString());
        // One tone for each skip command.
        assertEquals(2, tones.size());

        // With the alternative control, the media button for next goes down and up.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // With this set, a skip no longer calls the session; it goes out as media-button
        // broadcasts instead.
        prefs.edit().putBoolean(Host.app().getString(R.string.alternative_music_control_key), true).apply();
        Host.watch.send(94, 1);
        Host.watch.settle();
        List<String> keys = new ArrayList<>();
        // Only media-button broadcasts count; their key codes are collected in order.
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                keys.add(String.valueOf(((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode()));
            }
        }
        // Key down and key up, sent as one intent that the host does not copy.
        assertEquals("[" + KeyEvent.KEYCODE_MEDIA_NEXT + ", " + KeyEvent.KEYCODE_MEDIA_NEXT + "]", keys.toString());
    }
}
