/*
 * Follows the active player on KitKat through a RemoteController, rebroadcasts its metadata and
 * play state to the rest of the app, and skips tracks on request. onCreate registers the
 * controller with AudioManager. Only if that succeeds does it register a receiver for the
 * change-track action, which turns the action's extra into media key presses. The controller
 * callbacks all reuse one Intent carrying the update action. clearIntent strips that Intent's
 * artist, title and play state extras first, so each broadcast holds only the current update.
 * onDestroy releases the controller and the receiver.
 */
package de.elteLio.allInOne.music;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteController;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.KeyEvent;

import de.elteLio.allInOne.control.Util;

@TargetApi(19)
public class MusicReceiverKitKat extends NotificationListenerService implements RemoteController.OnClientUpdateListener {

    /**
     * Created once in onCreate and reused for every update broadcast; it stays null when
     * Util.isKitKat is false.
     */
    private Intent intent;

    private RemoteController mRemoteController;
    private BroadcastReceiver changeBroadcastReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(Util.LOG_TAG, "KitKat service created");

        if (Util.isKitKat()) {
            intent = new Intent(Util.broadcastUpdateAction);

            mRemoteController = new RemoteController(getApplicationContext(), this);
            AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            boolean registered = am.registerRemoteController(mRemoteController);
            if (!registered) {
                Log.i(Util.LOG_TAG, "Error on register RemoteController");
            } else {
                try {
                    // Turns off position synchronization; the callbacks below forward no position.
                    mRemoteController.setSynchronizationMode(RemoteController.POSITION_SYNCHRONIZATION_NONE);
                    Log.i(Util.LOG_TAG, "RemoteController registered");


                    changeBroadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context arg0, Intent intent) {

                            // The extra is compared with the next and previous codes. Any other
                            // value, or a broadcast without the extra, does nothing.
                            if (intent.hasExtra(Util.changeTrackKey)) {
                                if (intent.getExtras().getInt(Util.changeTrackKey) == Util.musicControlNextKey)
                                    next();
                                else if (intent.getExtras().getInt(Util.changeTrackKey) == Util.musicControlPrevKey)
                                    prev();
                            }
                        }
                    };
                    // Reached only when the controller registration succeeded and the sync mode
                    // was accepted, which is why onDestroy checks the receiver for null.
                    registerReceiver(changeBroadcastReceiver, new IntentFilter(Util.broadcastChangeTrackAction));
                } catch (IllegalArgumentException e) {
                    // If setSynchronizationMode throws, the receiver registration above is skipped
                    // and only the trace is printed.
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {}

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {}

    @Override
    public void onDestroy() {
        AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        am.unregisterRemoteController(mRemoteController);
        if (changeBroadcastReceiver != null) {
            unregisterReceiver(changeBroadcastReceiver);
        }
    }

    @Override
    public void onClientChange(boolean clearing) {}

    @Override
    public void onClientPlaybackStateUpdate(int state) {
        Log.i(Util.LOG_TAG, "PlaybackStateUpdate called");
        clearIntent();
        intent.putExtra(Util.playstateKey, state);
        sendBroadcast(intent);
    }

    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
        Log.i(Util.LOG_TAG, "PlaybackStateUpdate called!!!");
        clearIntent();
        intent.putExtra(Util.playstateKey, state);
        sendBroadcast(intent);
    }

    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {
    }


    @Override
    public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
        // The fallback argument is used when a key is absent. The artist is taken first, then the
        // album artist, and last the literal Artist; the title falls back to Title.
        String artist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Artist"));
        String track = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        Log.i(Util.LOG_TAG, "MetadataUpdate called : " + artist + " - " + track);
        clearIntent();
        intent.putExtra(Util.artistKey, artist);
        intent.putExtra(Util.titleKey, track);
        sendBroadcast(intent);
    }

    /**
     * Removes all three extras so that a value left from the previous broadcast is not resent with
     * the new one. For example, a metadata broadcast must not still carry an old play state.
     */
    private void clearIntent() {
        if (intent.hasExtra(Util.artistKey))
            intent.removeExtra(Util.artistKey);
        if (intent.hasExtra(Util.titleKey))
            intent.removeExtra(Util.titleKey);
        if (intent.hasExtra(Util.playstateKey))
            intent.removeExtra(Util.playstateKey);
    }

    private void next() {
            synchronized (this) {
                Log.i(Util.LOG_TAG, "Next Track, using RemoteControl");

                // A down event followed by an up event makes one press of the next key. The lock
                // on the service keeps a concurrent prev from interleaving its own pair.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                mRemoteController.sendMediaKeyEvent(event);
                event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
                mRemoteController.sendMediaKeyEvent(event);

            }
        }

        private void prev() {
            synchronized (this) {

                Log.i(Util.LOG_TAG, "Prev Track, using RemoteControl");

                // Same down-then-up pair as next, using the previous-track key code.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                mRemoteController.sendMediaKeyEvent(event);
                event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                mRemoteController.sendMediaKeyEvent(event);

            }
        }
}
