package de.elteLio.allInOne;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Tracks music before KitKat through player broadcasts and forwards track info and play state to
 * PebbleService.
 */
public class MusicReceiverIceCreamSandwich {

	private PebbleService service;
	private BroadcastReceiver trackReceiver; //Broadcaster when the player starts and stops pause, when the track changes and when the music player app starts
	private Long lastUpdate = (long) 0;
	private final int minDelayBetweenUpdate = 1000;//minimum delay between two music update to avoid duplicate updates
	private IntentFilter intentFilter;
	private SharedPreferences prefs;

	public MusicReceiverIceCreamSandwich(final PebbleService pService) { 
		trackReceiver = new BroadcastReceiver() { //Broadcaster when the player starts and stops pause, when the track changes and when the music player app starts
			@Override
			public void onReceive(Context arg0, final Intent intent) {
				// Each broadcast is handled one second later, on the thread that received it, so
				// the player's play state has settled before isMusicActive is read.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						//getting the current track data
						String artist = intent.getStringExtra("artist");
						String track = intent.getStringExtra("track");
						//put it into the service
						if (artist != null && track != null){
							service.setMusicInformation(artist, track);
						}
						//getting the current playingstatus
						boolean isPlaying = ((AudioManager)service.getApplicationContext().getSystemService(Context.AUDIO_SERVICE )).isMusicActive();

						/*check if any musicplayer lags after broadcasting with a delay (max our minimum delay), so we wait for updates
						on the playing status and after the minimum delay time we send the real current state*/
						if(System.currentTimeMillis() > lastUpdate + minDelayBetweenUpdate){
							service.setPlayState(isPlaying);
							lastUpdate = System.currentTimeMillis();
						}
					}

				}, minDelayBetweenUpdate);//use minimum delay of a second

			}
		};
		prefs = PreferenceManager.getDefaultSharedPreferences(pService);
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "Is not KitKat, using BroadCastReceiver");
		// Assigned before setPlayer registers the receiver, so run() never sees a null service.
		service = pService;
		setPlayer();
	}

	public void setPlayer(){

		int player = prefs.getInt("musicPlayerKey", 0);

		// intentFilter is null only before the first registration, and unregistering a receiver
		// that was never registered would throw.
		if(intentFilter != null){
			service.getApplicationContext().unregisterReceiver(trackReceiver);
		}
		intentFilter = new IntentFilter();		
		// Any index outside 0 to 10 leaves the filter with no actions, so no broadcasts arrive.
		switch(player){
		case 0:
			// The stock player gets four actions; every other player only gets its metachanged
			// action.
			intentFilter.addAction("com.android.music.metachanged");
			intentFilter.addAction("com.android.music.playstatechanged");
			intentFilter.addAction("com.android.music.playbackcomplete");
			intentFilter.addAction("com.android.music.queuechanged");
			break;

		case 1:
			intentFilter.addAction("com.htc.music.metachanged");
			break;

		case 2:
			intentFilter.addAction("fm.last.android.metachanged");
			break;

		case 3:
			intentFilter.addAction("com.nullsoft.winamp.metachanged");
			break;

		case 4:
			intentFilter.addAction("com.amazon.mp3.metachanged");
			break;

		case 5:
			intentFilter.addAction("com.miui.player.metachanged");
			break;

		case 6:
			intentFilter.addAction("com.real.IMP.metachanged");
			break;

		case 7:
			intentFilter.addAction("com.sonyericsson.music.metachanged");
			break;

		case 8:
			intentFilter.addAction("com.rdio.android.metachanged");
			break;

		case 9:
			intentFilter.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
			break;

		case 10:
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
