/*
 * Follows music players on older Android versions through their broadcasts and passes track and
 * play state to the given PebbleService. The constructor builds one receiver, reads the default
 * preferences and calls setPlayer, which registers that receiver for the actions of the player
 * stored in the preferences. Each broadcast is handled one interval later. Artist and track are
 * forwarded when both are present, and the AudioManager play state is forwarded at most once per
 * interval.
 */
package de.elteLio.allInOne.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.control.PebbleService;
import de.elteLio.allInOne.control.Util;

public class MusicReceiverIceCreamSandwich{

    private final BroadcastReceiver trackReceiver;
    private final SharedPreferences prefs;
    /**
     * Time in milliseconds of the last play state sent; starting at zero lets the first check
     * pass.
     */
    private Long lastUpdate = 0L;
    private final int minDelayBetweenUpdate = 1000;
    private final PebbleService service;
    private IntentFilter intentFilter;

    public MusicReceiverIceCreamSandwich(final PebbleService serviceParam) {

        // The runnable reads the service field only when it runs, so this receiver can be built
        // before service is assigned further down.
        trackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Waits minDelayBetweenUpdate milliseconds on a Handler bound to the Looper of the
                // thread running onReceive, then reads the extras and the audio state.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        String artist = intent.getStringExtra("artist");
                        String track = intent.getStringExtra("track");

                        if (artist != null && track != null) {
                            service.setMusicInformation(artist, track);
                        }
                        AudioManager mgr = (AudioManager) service.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

                        // Send the play state at most once per delay interval
                        boolean isPlaying = mgr.isMusicActive();
                        // Example: if a state was sent at 5000 ms, no state is sent for broadcasts
                        // handled up to 6000 ms, and the first one after that sends again.
                        if (System.currentTimeMillis() > lastUpdate + minDelayBetweenUpdate) {
                            service.setPlayState(isPlaying);
                            lastUpdate = System.currentTimeMillis();
                        }
                    }
                }, minDelayBetweenUpdate);
            }
        };

        prefs = PreferenceManager.getDefaultSharedPreferences(serviceParam);


        Log.i(Util.LOG_TAG, "Is not KitKat, using BroadCastReceiver");
        // service and prefs must both be set before setPlayer, which reads them.
        service = serviceParam;
        setPlayer();
    }

    public void setPlayer() {

        Context context = service.getApplicationContext();
        // A non-null filter means an earlier call registered the receiver, so it is removed before
        // it is registered again. The first call, from the constructor, skips this.
        if (intentFilter != null)
            context.unregisterReceiver(trackReceiver);

        // Defaults to 0 when nothing is stored. A value that matches no case leaves the filter
        // without actions, so the receiver is registered but receives no broadcasts.
        int player = prefs.getInt(context.getString(R.string.music_player_key), 0);


        intentFilter = new IntentFilter();

        // The PowerAmpPlayer case listens to four actions: meta, play state, completion and queue
        // changes. Every other case listens to a single metachanged action.
        switch (player) {
            case Util.PowerAmpPlayer:
                intentFilter.addAction("com.android.music.metachanged");
                intentFilter.addAction("com.android.music.playstatechanged");
                intentFilter.addAction("com.android.music.playbackcomplete");
                intentFilter.addAction("com.android.music.queuechanged");
                break;
            case Util.HTCPlayer:
                intentFilter.addAction("com.htc.music.metachanged");
                break;
            case Util.LastFMPlayer:
                intentFilter.addAction("fm.last.android.metachanged");
                break;
            case Util.WinampPlayer:
                intentFilter.addAction("com.nullsoft.winamp.metachanged");
                break;
            case Util.AmazonPlayer:
                intentFilter.addAction("com.amazon.mp3.metachanged");
                break;
            case Util.MiuiPlayer:
                intentFilter.addAction("com.miui.player.metachanged");
                break;
            case Util.RealPlayer:
                intentFilter.addAction("com.real.IMP.metachanged");
                break;
            case Util.SonyPlayer:
                intentFilter.addAction("com.sonyericsson.music.metachanged");
                break;
            case Util.RdioPlayer:
                intentFilter.addAction("com.rdio.android.metachanged");
                break;
            case Util.SamsungPlayer:
                intentFilter.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
                break;
            case Util.ApolloPlayer:
                intentFilter.addAction("com.andrew.apollo.metachanged");
                break;
        }

        service.getApplicationContext().registerReceiver(trackReceiver, intentFilter);

    }

    /**
     * Unregisters the receiver; the service calls this when it is destroyed.
     */
    public void unregister() {
        service.getApplicationContext().unregisterReceiver(trackReceiver);
    }
}
