/*
 * Runs as a notification listener service that registers a RemoteController with the AudioManager,
 * so it can read the active media player's playback state and metadata and send media keys to it.
 * The playback-state and metadata callbacks reuse one Intent: clearIntent strips the previous
 * extras, the new values are filled in, and the Intent is broadcast under the update action. In
 * the other direction, a receiver registered for the change action turns an integer extra into
 * next or previous key presses. The change receiver is set up only after the controller registers
 * successfully, and onDestroy undoes both registrations.
 */
package de.elteLio.allInOne;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.RemoteController;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.KeyEvent;

@TargetApi(21)
public class MusicReceiverKitKat extends NotificationListenerService implements RemoteController.OnClientUpdateListener {
	
	/**
	 * Action strings for the two broadcasts. Outgoing music information uses the update action;
	 * incoming track change requests must use the change action.
	 */
	public final static String BROADCAST_UPDATE_ACTION = "de.elteLio.allInOne.updateMusicInformation";
	public final static String BROADCAST_CHANGE_ACTION = "de.elteLio.allInOne.changeTrack";
	/**
	 * Extra that holds NEXT_KEY or PREV_KEY in a change request.
	 */
	public final static String CHANGE_TRACK_KEY = "CHANGE_TRACK_KEY";
	public final static String ARTIST_KEY = "ARTIST_KEY";
	public final static String TITLE_KEY = "TITLE_KEY";
	public final static String PLAY_STATE_KEY = "PLAY_STATE_KEY";
	public final static int NEXT_KEY = 0;
	public final static int PREV_KEY = 1;	
	/**
	 * One Intent is shared by every update broadcast. It is created in onCreate, so the callbacks
	 * rely on onCreate having run first.
	 */
	private Intent intent;	
	private RemoteController mRemoteController;
	/**
	 * Stays null when controller registration fails or setSynchronizationMode throws, which is why
	 * onDestroy checks it.
	 */
	private BroadcastReceiver changeBroadcastReceiver; 

	@Override	
	public void onCreate() {		
		super.onCreate();
		
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "Is KitKat, using RemoteController");
		
		intent = new Intent(BROADCAST_UPDATE_ACTION);
		mRemoteController = new RemoteController(getApplicationContext(), this);
		AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE); 
		// If registration fails, no change receiver is registered, so track change requests are
		// never acted on.
		boolean success = audioManager.registerRemoteController(mRemoteController);
		if(!success) {
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Error on register RemoteController");
		} else {
			// An IllegalArgumentException from setSynchronizationMode skips the receiver setup
			// below, leaving changeBroadcastReceiver null.
			try {
				mRemoteController.setSynchronizationMode(0);
				Log.i("de.elteLio.pebbleGestureHandlerDebug", "RemoteController registered");
				
				changeBroadcastReceiver = new BroadcastReceiver() {									
					@Override
					public void onReceive(Context context, Intent intent) {
						// Requests without the extra are ignored. Values other than NEXT_KEY and
						// PREV_KEY fall through both branches and do nothing.
						if(!intent.hasExtra(CHANGE_TRACK_KEY)) {
							return;
						}
						if(intent.getExtras().getInt(CHANGE_TRACK_KEY) == MusicReceiverKitKat.NEXT_KEY) {						
							next();
						} else if(intent.getExtras().getInt(CHANGE_TRACK_KEY) == MusicReceiverKitKat.PREV_KEY) {
							prev();
						}
					}
				};
				registerReceiver(changeBroadcastReceiver, new IntentFilter(BROADCAST_CHANGE_ACTION));				
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}
	
	@Override
	public void onDestroy() {
		AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// The controller is unregistered unconditionally, even if registering it failed in
		// onCreate.
		audioManager.unregisterRemoteController(mRemoteController);
		if (changeBroadcastReceiver != null) {
			unregisterReceiver(changeBroadcastReceiver);
		}
	}

	@Override
	public void onClientChange(boolean clearing) {
	}

	@Override
	public void onClientPlaybackStateUpdate(int state) {
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "PlaybackStateUpdate called");
		// Clearing first makes each broadcast carry only its own fields. For example, a state
		// update sent after a metadata update carries no stale artist or title.
		clearIntent();
		intent.putExtra(PLAY_STATE_KEY, state);
		sendBroadcast(intent);		
	}

	@Override
	public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "PlaybackStateUpdate called!!!");
		clearIntent();
		intent.putExtra(PLAY_STATE_KEY, state);
		sendBroadcast(intent);		
	}

	@Override
	public void onClientTransportControlUpdate(int transportControlFlags) {
	}

	@Override
	public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
		// The artist is read from key 2, falling back to key 13, and then to the literal "Artist"
		// if neither is set. The title falls back to "Title" in the same way.
		String artist = metadataEditor.getString(2, metadataEditor.getString(13, "Artist"));
		String title = metadataEditor.getString(7, "Title");
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "MetadataUpdate called : "+artist+" - "+title);
		clearIntent();
		intent.putExtra(ARTIST_KEY, artist);
		intent.putExtra(TITLE_KEY, title);
		sendBroadcast(intent);
	}
	
	/**
	 * Removes every extra the callbacks ever set, so the shared Intent starts empty before each
	 * broadcast.
	 */
	private void clearIntent() {
		if(intent.hasExtra(ARTIST_KEY)) {
			intent.removeExtra(ARTIST_KEY);
		}
		if(intent.hasExtra(TITLE_KEY)) {
			intent.removeExtra(TITLE_KEY);
		}
		if(intent.hasExtra(PLAY_STATE_KEY)) {
			intent.removeExtra(PLAY_STATE_KEY);
		}
	}
	
	private void next() {	
		// Locking on the service keeps each down/up pair together if next and prev are called
		// concurrently.
		synchronized (this) {
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Next Track, using RemoteControl");
			// A down event followed by an up event forms one complete key press on the player.
			KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);		 
			mRemoteController.sendMediaKeyEvent(downEvent);	
			KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);		 
			mRemoteController.sendMediaKeyEvent(upEvent);	
		}
	}
	
	private void prev() {
		synchronized (this) {
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Prev Track, using RemoteControl");
			KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);		 
			mRemoteController.sendMediaKeyEvent(downEvent);	
			KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);		 
			mRemoteController.sendMediaKeyEvent(upEvent);	
		}
	}
}
