/*
 * Follows the active media session on Lollipop and later, rebroadcasts its metadata and play state
 * to the app, and skips tracks when asked. onCreate subscribes to active-session changes under
 * this listener's component and registers a receiver for the change-track action. On each session
 * change, a MediaController.Callback is moved onto the first controller in the list. That
 * controller's current metadata and state are then pushed at once. Updates go out on one reused
 * Intent whose extras clearIntent strips first, and a play state is sent only when it contradicts
 * Util.isPlaying. onDestroy undoes both registrations.
 */
package de.elteLio.allInOne.music;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.support.annotation.NonNull;
import android.util.Log;

import de.elteLio.allInOne.control.Util;

import java.util.List;

@TargetApi(21)
public class MusicReceiverLollipop extends NotificationListenerService implements MediaSessionManager.OnActiveSessionsChangedListener {

    private Intent intent;
    /**
     * The controller currently followed. It is null until the first non-empty session list
     * arrives, and next and prev do nothing while it is null.
     */
    private MediaController mediaController;
    private MediaController.Callback mediaControllerCallback;
    private BroadcastReceiver changeBroadcastReceiver;
    /**
     * The last state seen. -1 matches no PlaybackState constant, so the first non-null state
     * always counts as a change.
     */
    private int lastPlaystate = -1;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.i(Util.LOG_TAG, "Lollipop service created");
            intent = new Intent(Util.broadcastUpdateAction);

            MediaSessionManager mediaSessionManager = (MediaSessionManager) getApplicationContext().getSystemService(
                    Context.MEDIA_SESSION_SERVICE);
            // The component of this notification listener, which the session manager uses to check
            // access to active sessions.
            ComponentName service = new ComponentName(getApplicationContext().getPackageName(), MusicReceiverLollipop.class.getName());
            mediaSessionManager.addOnActiveSessionsChangedListener(this, service);

            changeBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent intent) {

                    if (intent.hasExtra(Util.changeTrackKey)) {
                        if (intent.getExtras().getInt(Util.changeTrackKey) == Util.musicControlNextKey)
                            next();
                        else if (intent.getExtras().getInt(Util.changeTrackKey) == Util.musicControlPrevKey)
                            prev();
                    }
                }
            };
            registerReceiver(changeBroadcastReceiver, new IntentFilter(Util.broadcastChangeTrackAction));

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same SDK guard as in onCreate, so the listener and the receiver are removed only when
        // they were added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((MediaSessionManager) getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE))
                    .removeOnActiveSessionsChangedListener(this);
            unregisterReceiver(changeBroadcastReceiver);
        }
    }

    private void next() {
        synchronized (this) {

            if (mediaController != null) {
                Log.i(Util.LOG_TAG, "Next Track, using MediaController");
                mediaController.getTransportControls().skipToNext();
            }
        }
    }

    private void prev() {
        synchronized (this) {

            if (mediaController != null) {
                Log.i(Util.LOG_TAG, "Prev Track, using MediaController");
                mediaController.getTransportControls().skipToPrevious();
            }
        }
    }

    private void playbackStateChanged(PlaybackState state) {

        if (state != null) {
            // Repeats of the same state are dropped before the check below.
            if (state.getState() != lastPlaystate) {
                // && binds tighter than ||. A state is sent when Util.isPlaying is true and the
                // session reports STATE_STOPPED or STATE_PAUSED, or when Util.isPlaying is false
                // and it reports STATE_PLAYING. Example: with Util.isPlaying true, a change from
                // STATE_PLAYING to STATE_PAUSED broadcasts the paused value, while STATE_BUFFERING
                // is only recorded.
                if (Util.isPlaying && (state.getState() == PlaybackState.STATE_STOPPED || state.getState() == PlaybackState.STATE_PAUSED) ||
                        !Util.isPlaying && state.getState() == PlaybackState.STATE_PLAYING) {
                    Log.i(Util.LOG_TAG, "PlaybackStateUpdate called: " + state.getState());
                    clearIntent();
                    intent.putExtra(Util.playstateKey, state.getState());
                    sendBroadcast(intent);
                }
                // Recorded even when nothing was sent, so each state is weighed once until it
                // changes.
                lastPlaystate = state.getState();
            }
        }
    }

    private void metaDataChanged(MediaMetadata metaData) {

        if (metaData != null) {
            String artist = metaData.getString(MediaMetadata.METADATA_KEY_ARTIST);
            // Null and empty strings both fall back, first to the album artist and then to the
            // literal Artist. A null or empty title likewise becomes Title.
            if (artist == null || artist.isEmpty()) {
                artist = metaData.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
                if (artist == null || artist.isEmpty()) {
                    artist = "Artist";
                }
            }
            String track = metaData.getString(MediaMetadata.METADATA_KEY_TITLE);
            if (track == null || track.isEmpty()) {
                track = "Title";
            }
            Log.i(Util.LOG_TAG, "MetadataUpdate called : " + artist + " - " + track);
            clearIntent();
            intent.putExtra(Util.artistKey, artist);
            intent.putExtra(Util.titleKey, track);
            sendBroadcast(intent);
        }
    }


    /**
     * Strips all three extras so each broadcast carries only the values of its own update.
     */
    private void clearIntent() {
        if (intent.hasExtra(Util.artistKey))
            intent.removeExtra(Util.artistKey);
        if (intent.hasExtra(Util.titleKey))
            intent.removeExtra(Util.titleKey);
        if (intent.hasExtra(Util.playstateKey))
            intent.removeExtra(Util.playstateKey);
    }

    @TargetApi(21)
    @Override
    public void onActiveSessionsChanged(List<MediaController> mediaControllers) {

        Log.i(Util.LOG_TAG, "sessions changed");

        // A null or empty list keeps the previous controller and its callback in place.
        if (mediaControllers == null || mediaControllers.isEmpty())
            return;

        // Only the first controller is followed, and the others in the list are ignored. The
        // callback leaves the controller followed before, so only one session sends updates.
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaControllerCallback);
        }
        mediaController = mediaControllers.get(0);

        // The callback is stored in the field so the next session change can unregister it from
        // this controller.
        mediaController.registerCallback(mediaControllerCallback = new MediaController.Callback() {
            @Override
            public void onPlaybackStateChanged(@NonNull PlaybackState state) {
                playbackStateChanged(state);
            }

            @Override
            public void onMetadataChanged(MediaMetadata metadata) {
                metaDataChanged(metadata);
            }

        });

        Log.i(Util.LOG_TAG, "Session is now " + mediaController.getPackageName());

        // The callback reports only later changes, so the new controller's current metadata and
        // state are pushed now. Either may be null, and both methods then do nothing.
        metaDataChanged(mediaController.getMetadata());
        playbackStateChanged(mediaController.getPlaybackState());
    }
}
