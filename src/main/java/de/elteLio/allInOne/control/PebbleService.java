/*
 * Runs as a sticky background service that collects phone state and forwards it to a Pebble watch
 * app through the shared PebbleConnection. The state covers battery, ringer mode, signal strength,
 * network type, music track and play state, calendar changes, location and weather. onCreate sets
 * up the shared singletons and registers receivers and a phone-state listener through
 * createBroadcastReceivers, and onDestroy releases them. Most receivers save the new value to
 * shared preferences before calling the matching connection send method. handleSecondText fills
 * the watch's two text rows from preference-selected sources, and the check…Necessary methods
 * decide whether a change touches either row. Weather refreshes run on AlarmManager alarms, which
 * restartAlarms reschedules and the energy-saving schedule pauses or resumes.
 */
package de.elteLio.allInOne.control;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.calendar.CalendarHandler;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.music.MusicReceiverIceCreamSandwich;
import de.elteLio.allInOne.weather.LocationRetriever;
import de.elteLio.allInOne.weather.WeatherRetriever;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Bound clients reach the instance through ServiceBinder. Of the Google API client callbacks, only
 * the failure callback does anything: it shows a toast.
 */
@SuppressWarnings("UnusedDeclaration")
public class PebbleService extends Service implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Latest artist from the music source. Setters pass values through unchecked, so
	 * getMusicInformation still guards against null.
	 */
	private String artist = "";
	private String title = "";
	/**
	 * Place name shown on the update row. getUpdateInformation falls back to the unknown-location
	 * string when this is null or empty.
	 */
	private String location = "";

	/**
	 * Fallback for sendWeather when the network provider returns no last fix. It is overwritten
	 * after every successful lookup.
	 */
	private Location lastKnownLocation = null;

	private BroadcastReceiver musicReceiverBroadcastReceiver;
	/**
	 * True only on API 19 and above, where onCreate registers musicReceiverBroadcastReceiver.
	 * onDestroy checks it because unregistering a receiver that was never registered throws
	 * IllegalArgumentException.
	 */
	private boolean musicReceiverRegistered = false;

	private BroadcastReceiver pebbleConnectReceiver;
	private BroadcastReceiver pebbleDisconnectReceiver;
	private BroadcastReceiver ringerReceiver;
	private BroadcastReceiver batteryReceiver;
	private BroadcastReceiver calendarReceiver;
	private BroadcastReceiver alarmBroadcastReceiver;
	private BroadcastReceiver networkStateReceiver;
	private BroadcastReceiver dataReceiver;
	private PhoneStateListener phoneStateListener;

	private IBinder binder;
	private Resources res;
	private SharedPreferences prefs;
	private PebbleConnection connection;
	private CalendarHandler calendarHandler;
	private AlarmManager alarmManager;
	/**
	 * Same object as this, set first in onCreate. The anonymous receivers use it because inside
	 * them this refers to the receiver.
	 */
	private PebbleService service;

	// Battery
	private int batteryPercentage = -1;

	// Ringer
	private AudioManager am;

	// Location
	private LocationManager locationManager;

	// Music
	private MusicReceiverIceCreamSandwich musicReceiverICS;

	/**
	 * prefs, res, connection and calendarHandler are assigned before createBroadcastReceivers
	 * registers the receivers. Receivers registered without a handler run on the main thread, so
	 * none can fire before onCreate returns and the later fields are set.
	 */
	@Override
	public void onCreate() {
		service = this;
		this.calendarHandler = CalendarHandler.getInstance(this);
		this.res = getResources();
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.connection = PebbleConnection.getInstance(this);

		createBroadcastReceivers();

		// From API 19 (KitKat) music data arrives via broadcast. Older versions use
		// MusicReceiverIceCreamSandwich instead, which onDestroy unregisters.
		if (Build.VERSION.SDK_INT >= 19) {
			Log.i(Util.LOG_TAG, "Registered musicReceiverBroadcastReceiver");
			registerReceiver(musicReceiverBroadcastReceiver, new IntentFilter(
					Util.broadcastUpdateAction));
			musicReceiverRegistered = true;
		} else {
			Log.i(Util.LOG_TAG, "Is pre Kitkat, starting BroadcastReceiver");
			musicReceiverICS = new MusicReceiverIceCreamSandwich(this);
		}

		// This is the package's own AlarmManager singleton, not the platform class;
		// android.app.AlarmManager is not imported.
		this.alarmManager = AlarmManager.getInstance();

		am = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Handed out by onBind to every client.
		binder = new ServiceBinder();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

	}

	/**
	 * Binder handing out this service instance to bound clients.
	 */
	public class ServiceBinder extends Binder {
		/**
		 * Returns the enclosing service, so a bound client can call its public methods directly.
		 */
		public PebbleService getService() {
			return PebbleService.this;
		}
	}

	private boolean timersStarted = false;

	/**
	 * Asks the system to recreate the service after it is killed. The start intent's content is
	 * ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	/**
	 * A partial wake lock is held for the whole method and released in finally, including on each
	 * early return. Nothing happens without coarse location permission and a connected watch.
	 * Coordinates come from the network provider when automatic location is on (the default) and
	 * from stored preferences otherwise; the same coordinates then feed both the weather request
	 * and the place-name lookup.
	 */
	public void sendWeather() {

		PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();

		try {
			Log.i(Util.LOG_TAG, "sendWeather called");
			Log.i(Util.LOG_TAG, "Checking permissions granted...");

			// Only with location permission and a connected watch
			if (ActivityCompat.checkSelfPermission(service,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& PebbleKit.isWatchConnected(this)) {

				// Update location if checked in options

				Double lat, lon;

				if (prefs.getBoolean(getString(R.string.auto_location_key),
						true)) {
					// Starts false, so an exception from isProviderEnabled is treated like a
					// disabled provider and leads to the notification below.
					boolean location_enabled = false;
					try {
						location_enabled = locationManager
								.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					if (!location_enabled) {
						Log.i(Util.LOG_TAG, "Showing notification!");
						// The notification opens the location settings. The method returns without
						// sending weather.
						showNotification(res
								.getString(R.string.add_location_access));
						return;
					}
					
					
					// Checked before the location lookup, so no location is read or cached while
					// offline.
					if(!hasInternetConnection()) {
						Log.i(Util.LOG_TAG, "Can't get weather, no internet");
						return;
					}

					Location currentLocation = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					// A missing fresh fix is replaced by the cached one. Only when both are
					// missing does the method give up.
					if (currentLocation == null && lastKnownLocation != null) {
						currentLocation = lastKnownLocation;
					}

					if (currentLocation == null) {
						Log.i(Util.LOG_TAG,
								"Can't get Location - Location was null");
						return;
					}

					lastKnownLocation = currentLocation;

					lat = currentLocation.getLatitude();
					lon = currentLocation.getLongitude();

				} else {

					// Manual coordinates are stored as the raw long bits of each double and read
					// back with longBitsToDouble. Both keys must exist; one alone counts as unset.
					if (prefs.contains(Util.locationLatitudeKey)
							&& prefs.contains(Util.locationLongitudeKey)) {

						lat = Double.longBitsToDouble(prefs.getLong(
								Util.locationLatitudeKey, 0L));
						lon = Double.longBitsToDouble(prefs.getLong(
								Util.locationLongitudeKey, 0L));

					} else {
						Log.i(Util.LOG_TAG,
								"Can't get Location - Location not set");
						return;
					}
				}

				WeatherRetriever weatherRetriever = new WeatherRetriever(this);
				// WeatherRetriever receives the coordinates as decimal strings.
				weatherRetriever.execute(String.valueOf(lat),
						String.valueOf(lon));

				queryLocationString(lat, lon);
			}
		} finally {
			wl.release();
		}
	}

	/**
	 * isUpdate is passed through to sendBatteryInformation unchanged. The lastBatteryUpdateKey
	 * stamp written here is the battery time that getUpdateInformation shows.
	 */
	private void sendBattery(boolean isUpdate) {

		PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();

		try {
			Log.i(Util.LOG_TAG, "sendBattery triggered");

			if (PebbleKit.isWatchConnected(this) && batteryPercentage >= 0) {
				// Send WeDontSpamPebbleTooMuch Information
				connection.sendSignalStrength(false);
				connection.sendInternetConnection(false);

				connection.sendBatteryInformation(batteryPercentage, isUpdate);
				prefs.edit().putLong(Util.lastBatteryUpdateKey, System.currentTimeMillis()).apply();

				// Update music, gps and other status info
				if (checkUpdateInformationNecessary()) {
					handleSecondText();
				}
			}
		} finally {
			wl.release();
		}
	}

	/**
	 * With automatic location on, LocationRetriever performs the reverse lookup for these
	 * coordinates. Otherwise the stored place name is used, or the unknown-location string, and
	 * setLocation redraws the text rows if needed.
	 */
	private void queryLocationString(Double lat, Double lon) {
		Log.i(Util.LOG_TAG, "getLocation called");

		if (prefs.getBoolean(getString(R.string.auto_location_key), true)) {
			LocationRetriever locationRetriever = new LocationRetriever(this);
			locationRetriever.execute(lat, lon);
		} else {
			setLocation(prefs.getString(getString(R.string.location_name_key),
					res.getString(R.string.unknown_location)));
		}
	}

	/**
	 * Full refresh: weather, battery with isUpdate true, weather alarm, text rows and every watch
	 * setting. With the default interval of 15 minutes, the alarm is set for now plus 15 * 60 *
	 * 1000 = 900000 ms.
	 */
	public void sendUpdate() {
		Log.i(Util.LOG_TAG, "sendUpdate called");
		sendWeather();
		sendBattery(true);

		if (Util.canStartUpdateAlarms(prefs)) {
			startWeatherAlarm(System.currentTimeMillis()
					+ prefs.getInt(Util.weatherIntervalKey, 15)
					* 60 * 1000);
		}

		// && binds tighter than ||. The rows are redrawn when music is not playing and the
		// not-playing row is not Update, or whenever the shake row is not Update. Rows showing
		// Update are left to sendBattery, which redraws them after stamping its time.
		if (!Util.isPlaying
				&& prefs.getInt(Util.whenNotPlayingKey,
						Util.TextType.Update.ordinal()) != Util.TextType.Update
						.ordinal()
				|| prefs.getInt(Util.onShakeKey,
						Util.TextType.CurrentEvent.ordinal()) != Util.TextType.Update
						.ordinal()) {
			handleSecondText();
		}

		// Every setting is sent here with true, while the connect receiver sends the same settings
		// with false. PebbleConnection decides what the flag means.
		connection.sendEnableGestures(true);
		connection.sendRingMode(true);
		connection.sendWeekDay();
		connection.sendSignalStrength(true);
		connection.sendInternetConnection(true);
		connection.sendVibrateHourly(true);
		connection.sendDateFormat(true);
		connection.sendVibrateOnConnect(true);
		connection.sendVibrateOnDisconnect(true);
		connection.sendColorScheme(true);
		connection.sendPhonePercentageText(true);
		connection.sendWatchPercentageText(true);
		connection.sendSilentHours(true);
		connection.sendBackgroundColor(true);
		connection.sendTimeColor(true);
		connection.sendIconColor(true);
		connection.sendTextColor(true);
		connection.sendUseBackgroundImage(true);
		connection.sendUseBackgroundOverStatusText(true);
		connection.sendFont(true);
	}

	/**
	 * Only reports the failure to the user; there is no retry.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Toast.makeText(this, getResources().getString(R.string.play_service_error),
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Nothing to do here
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Nothing to do here
	}

	@Override
	public void onDestroy() {
		// Every receiver and the phone listener are released here; the Pebble library's connect
		// receivers were registered on the application context. The music receiver is released
		// only if it was registered.
		getApplicationContext().unregisterReceiver(pebbleConnectReceiver);
		getApplicationContext().unregisterReceiver(pebbleDisconnectReceiver);
		unregisterReceiver(ringerReceiver);
		unregisterReceiver(batteryReceiver);
		unregisterReceiver(calendarReceiver);
		unregisterReceiver(alarmBroadcastReceiver);
		unregisterReceiver(networkStateReceiver);
		unregisterReceiver(dataReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener,
				PhoneStateListener.LISTEN_NONE);

		if (musicReceiverRegistered) {
			unregisterReceiver(musicReceiverBroadcastReceiver);
		}
		// Only set on devices below API 19, where onCreate creates the older music receiver.
		if (musicReceiverICS != null) {
			musicReceiverICS.unregister();
		}

	}

	/**
	 * Builds two pairs of strings. The first pair, chosen by the play state, goes to
	 * sendTextInformation. The second pair, chosen by onShakeKey, goes to
	 * sendSecondTextInformation.
	 */
	public void handleSecondText() {
		Log.i(Util.LOG_TAG, "handleSecondText Called");

		// Get what needs to be send on second row
		String[] textsToSend = new String[2];

		// Get normal text section
		if (Util.isPlaying
				&& prefs.getInt(Util.whenPlayingKey, 0) == Util.whenPlayingMusicInformation) {
			// getMusicInformation never returns null entries, so the music pair is always sent.
			textsToSend = getMusicInformation();
			if (textsToSend[0] != null && textsToSend[1] != null) {
				connection.sendTextInformation(textsToSend[0], textsToSend[1]);
			}

		} else {
			// The stored int indexes TextType.values(); whenPlayingKey sits one above it, as 0 means
			// music there. A value outside the enum's range throws ArrayIndexOutOfBoundsException.
			switch (Util.TextType.values()[Util.isPlaying ? prefs.getInt(Util.whenPlayingKey, 0) - 1
					: prefs.getInt(Util.whenNotPlayingKey, 0)]) {
			case Update:
				textsToSend = getUpdateInformation();
				break;
			case CurrentEvent:
				textsToSend = calendarHandler.getCurrentCalendarEvent();
				break;
			case NextEvent:
				textsToSend = calendarHandler.getNextCalendarEvent();
				break;
			case EventLocation:
				textsToSend = calendarHandler.getEventLocation();
				break;
			case SecondTimeZone:
				TimeZone timeZone = TimeZone.getTimeZone(prefs.getString(
						Util.whenNotPlayingTimeZoneOffsetKey, ""));
				textsToSend = getTimeZoneInformation(timeZone);
				break;
			case Steps:
				// Steps and Sleep send fixed literal pairs instead of text built on the phone.
				textsToSend[0] = "&&&1";
				textsToSend[1] = "&&&2";
				break;
			case Sleep:
				textsToSend[0] = "&&&3";
				textsToSend[1] = "&&&4";
				break;
			}

			// Calendar sources may return null entries. If either entry is null, nothing is sent
			// for the first row.
			if (textsToSend[0] != null && textsToSend[1] != null) {
				connection.sendTextInformation(textsToSend[0], textsToSend[1]);
			}
		}

		// Get second section
		textsToSend = new String[2];
		// The shake setting indexes TextType.values() directly with no offset, and defaults to 1.
		switch (Util.TextType.values()[prefs.getInt(Util.onShakeKey, 1)]) {
		case Update:
			textsToSend = getUpdateInformation();
			break;
		case CurrentEvent:
			textsToSend = calendarHandler.getCurrentCalendarEvent();
			break;
		case NextEvent:
			textsToSend = calendarHandler.getNextCalendarEvent();
			break;
		case EventLocation:
			textsToSend = calendarHandler.getEventLocation();
			break;
		case SecondTimeZone:
			TimeZone timeZone = TimeZone.getTimeZone(prefs.getString(
					Util.onShakeTimeZoneOffsetKey, ""));
			textsToSend = getTimeZoneInformation(timeZone);
			break;
		case Steps:
			break;
		case Sleep:
			break;
		default:
			break;
		}
		connection.sendSecondTextInformation(textsToSend[0], textsToSend[1]);
	}

	/**
	 * Util.isPlaying is static state read by handleSecondText and every check method, so it has to
	 * be set before the redraw. Gestures are then sent again.
	 */
	public void setPlayState(boolean state) {
		Log.i(Util.LOG_TAG, "SetPlayState called");
		Util.isPlaying = state;
		handleSecondText();
		connection.sendEnableGestures(true);
	}
	
	

	/**
	 * Title comes first and artist second, matching the two rows of the text pair.
	 */
	private String[] getMusicInformation() {

		String[] info = new String[2];
		info[0] = title == null ? "" : title;
		info[1] = artist == null ? "" : artist;

		return info;
	}

	/**
	 * Each time is epoch milliseconds shifted by the local zone offset and divided by 1000, giving
	 * local-time seconds. For example, an update at 1,000,000,000 ms in a zone at +3,600,000 ms
	 * gives (1,000,000,000 + 3,600,000) / 1000 = 1,003,600. A missing key counts as 0, the epoch.
	 * The numbers are set off by Util.timeSeparatorString.
	 */
	private String[] getUpdateInformation() {

		String[] info = new String[2];

		// Weather
		Date weatherUpdate = new Date(prefs.getLong(Util.lastWeatherUpdateKey, 0L));

		String weatherString = res.getString(R.string.weather_update) + ":"
				+ Util.timeSeparatorString
				+ ((weatherUpdate.getTime() + TimeZone.getDefault().getOffset(
						weatherUpdate.getTime())) / 1000) + Util.timeSeparatorString;

		// Battery
		Date batteryUpdate = new Date(prefs.getLong(Util.lastBatteryUpdateKey, 0L));

		String batteryString = res.getString(R.string.battery_update) + ":"
				+ Util.timeSeparatorString
				+ ((batteryUpdate.getTime() + TimeZone.getDefault().getOffset(
						batteryUpdate.getTime())) / 1000);

		info[0] = weatherString + "/" + batteryString;

		// Location
		info[1] = location == null || location.isEmpty() ? res
				.getString(R.string.unknown_location) : location;

		return info;
	}

	/**
	 * The second entry is the zone's offset from the local zone in seconds, after
	 * Util.timeZoneSeparatorString. For example, a zone at +2 h seen from a zone at +1 h gives
	 * (7,200,000 - 3,600,000) / 1000 = 3600. Underscores in the display name become spaces.
	 */
	private String[] getTimeZoneInformation(TimeZone timeZone) {
		String[] info = new String[2];

		if (timeZone != null) {
			info[0] = timeZone.getDisplayName().replace("_", " ");
			info[1] = Util.timeZoneSeparatorString
					+ ((timeZone.getOffset(System.currentTimeMillis()) - TimeZone.getDefault()
							.getOffset(System.currentTimeMillis())) / 1000);
		} else {
			info[0] = getString(R.string.error);
			info[1] = "";
		}
		return info;
	}

	// Stores the current track and refreshes the second text if needed
	public void setMusicInformation(String artist, String title) {
		// When no watch is connected, the track is not stored at all, so the previous artist and
		// title stay in place.
		if (PebbleKit.isWatchConnected(this)) {

			this.artist = artist;
			this.title = title;

			if (checkMusicUpdateNecessary()) {
				handleSecondText();
			}
		}
	}

	/**
	 * The existing weather alarm is cancelled first, so only one stays pending. fireTime is an
	 * absolute time in milliseconds, and the interval is passed in minutes with a default of 15.
	 */
	public void startWeatherAlarm(long fireTime) {
		Log.i(Util.LOG_TAG, "startWeatherTimer Triggered with start in ms: "
				+ fireTime);
		alarmManager.cancelWeatherAlarm(this);
		alarmManager.setWeatherAlarm(this, fireTime,
				prefs.getInt(Util.weatherIntervalKey, 15));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public MusicReceiverIceCreamSandwich getMusicReceiverICS() {
		return musicReceiverICS;
	}

	/**
	 * The connection counts only when the active network's type name is WIFI or MOBILE,
	 * case-insensitive, and the network is connected. The network receiver further down also
	 * counts WiMAX.
	 */
	private boolean hasInternetConnection() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		return netInfo != null
				&& (netInfo.getTypeName().equalsIgnoreCase("WIFI") || netInfo
						.getTypeName().equalsIgnoreCase("MOBILE"))
				&& netInfo.isConnected();
	}

	// Restarts the alarms as-soon-as possible
	// Calls weather update
	// Sets next alarm
	
	public void restartAlarms() {

		// Check if an call is due to stop the timer
		if (Util.canStartUpdateAlarms(prefs)) {

			// Example with the 15-minute default: if the last update was at 10:00, it is due at
			// 10:15. At 10:20 the weather is sent now and the next alarm is set for 10:35. At
			// 10:05 an alarm is set for 10:15 and nothing is sent.
			if (System.currentTimeMillis() > prefs.getLong(Util.lastWeatherUpdateKey,
					0L) + prefs.getInt(Util.weatherIntervalKey, 15) * 1000 * 60) {
				Log.i(Util.LOG_TAG,
						"Update too long ago, trigger startWeatherTimer now");
				sendWeather();

				startWeatherAlarm(System.currentTimeMillis()
						+ prefs.getInt(Util.weatherIntervalKey, 15) * 60 * 1000);
			} else {
				Log.i(Util.LOG_TAG,
						"Update not too long, start weather timer anyway in: "
								+ (prefs.getLong(Util.lastWeatherUpdateKey, 0L) + prefs
										.getInt(Util.weatherIntervalKey, 15)
										* 1000 * 60));

				startWeatherAlarm(prefs.getLong(Util.lastWeatherUpdateKey, 0L)
						+ prefs.getInt(Util.weatherIntervalKey, 15) * 1000 * 60);
			}
		}
	}

	/**
	 * Runs only in automatic energy-saving mode and sets one alarm, for the next start or end of
	 * the saving period. Per the branch comments, true marks a boundary where saving starts and
	 * false one where it ends. The alarm receiver then calls this method again to chain the next
	 * boundary. The whole method runs under a partial wake lock.
	 */
	public void setNextEnergySavingAlarm() {

		PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();

		try {
			// Mode 2: energy saving on a daily schedule
			if (prefs.getInt(Util.energySavingModeKey, Util.energySavingOff) == Util.energySavingAuto) {

				// Times are minutes since midnight: defaults 22:00 (1320) and 06:00 (360). from ==
				// to matches neither branch, so no alarm is set.
				int from = prefs.getInt(Util.energySavingFromKey, 22 * 60);
				int to = prefs.getInt(Util.energySavingToKey, 6 * 60);

				Calendar cal = Calendar.getInstance();
				// Current local time in minutes since midnight; for example, 23:30 gives 1410.
				int curMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60
						+ cal.get(Calendar.MINUTE);

				// Energy saving period spans midnight (from > to)
				if (from > to) {

					// Before to: energy saving ends at to (same day)
					if (curMinutes < to) {
						// With the defaults 1320 and 360: at 03:00 (180) the alarm ends saving
						// today at 06:00. At 12:00 (720) it starts saving at 22:00. At 23:30
						// (1410) it ends saving at 06:00 tomorrow.
						int hours = to / 60;
						int minutes = to % 60;

						cal.set(Calendar.HOUR_OF_DAY, hours);
						cal.set(Calendar.MINUTE, minutes);
						// Seconds are zeroed but milliseconds are not, so the fire time keeps the
						// current millisecond part.
						cal.set(Calendar.SECOND, 0);

						Log.i(Util.LOG_TAG, "Case1: " + cal.getTimeInMillis());

						alarmManager.setEnergySavingAlarm(this,
								cal.getTimeInMillis(), false);

						// Between to and from: energy saving starts at from
						// (same day)
					} else if (curMinutes >= to && curMinutes < from) {

						int hours = from / 60;
						int minutes = from % 60;

						cal.set(Calendar.HOUR_OF_DAY, hours);
						cal.set(Calendar.MINUTE, minutes);
						cal.set(Calendar.SECOND, 0);

						Log.i(Util.LOG_TAG, "Case2: " + cal.getTimeInMillis());

						alarmManager.setEnergySavingAlarm(this,
								cal.getTimeInMillis(), true);

						// After from: energy saving ends at to next day
					} else {
						int hours = to / 60;
						int minutes = to % 60;

						// Moves the calendar forward 86,400,000 ms, one day, before the hour and
						// minute are set, so the target falls on the next date.
						cal.setTimeInMillis(cal.getTimeInMillis()
								+ 86400000L);

						cal.set(Calendar.HOUR_OF_DAY, hours);
						cal.set(Calendar.MINUTE, minutes);
						cal.set(Calendar.SECOND, 0);

						Log.i(Util.LOG_TAG, "Case3: " + cal.getTimeInMillis());

						alarmManager.setEnergySavingAlarm(this,
								cal.getTimeInMillis(), false);
					}

					// Energy saving period within one day (from < to)
				} else if (from < to) {

					// Before from: energy saving starts at from (same day)
					if (curMinutes < from) {

						// Example with from 540 (09:00) and to 1020 (17:00): at 08:00 saving
						// starts at 09:00 today, at 12:00 it ends at 17:00, and at 18:00 it starts
						// at 09:00 tomorrow.
						int hours = from / 60;
						int minutes = from % 60;

						cal.set(Calendar.HOUR_OF_DAY, hours);
						cal.set(Calendar.MINUTE, minutes);
						cal.set(Calendar.SECOND, 0);

						Log.i(Util.LOG_TAG, "Case4: " + cal.getTimeInMillis());

						alarmManager.setEnergySavingAlarm(this,
								cal.getTimeInMillis(), true);

						// Between from and to: energy saving ends at to
						// (same day)
					} else if (curMinutes >= from && curMinutes < to) {

						int hours = to / 60;
						int minutes = to % 60;

						cal.set(Calendar.HOUR_OF_DAY, hours);
						cal.set(Calendar.MINUTE, minutes);
						cal.set(Calendar.SECOND, 0);

						Log.i(Util.LOG_TAG, "Case5: " + cal.getTimeInMillis());

						alarmManager.setEnergySavingAlarm(this,
								cal.getTimeInMillis(), false);

						// After to: energy saving starts at from next day
					} else {

						int hours = from / 60;
						int minutes = from % 60;

						cal.setTimeInMillis(cal.getTimeInMillis()
								+ 86400000L);

						cal.set(Calendar.HOUR_OF_DAY, hours);
						cal.set(Calendar.MINUTE, minutes);
						cal.set(Calendar.SECOND, 0);

						Log.i(Util.LOG_TAG, "Case6: " + cal.getTimeInMillis());

						alarmManager.setEnergySavingAlarm(this,
								cal.getTimeInMillis(), true);
					}
				}
			}
		} finally {
			wl.release();
		}
	}

	/**
	 * Creates and registers every receiver plus the phone-state listener. The music receiver is
	 * only created here; onCreate registers it depending on the API level. onDestroy unregisters
	 * each one, so this must run exactly once per service instance.
	 */
	private void createBroadcastReceivers() {

		// Broadcast Receivers

		// Receive Music Information
		musicReceiverBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				// Track extras are checked first, so an intent carrying both track and play-state
				// extras updates only the track.
				if (intent.hasExtra(Util.artistKey)
						&& intent
								.hasExtra(Util.titleKey)) {
					String artist = intent
							.getStringExtra(Util.artistKey);

					String title = intent
							.getStringExtra(Util.titleKey);

					setMusicInformation(artist, title);
				} else if (intent
						.hasExtra(Util.playstateKey)) {
					// A missing play-state extra defaults to pause, which leads to
					// setPlayState(false).
					int playstate = intent
							.getIntExtra(
									Util.playstateKey,
									Util.musicControlPlaystatePause);

					Log.i(Util.LOG_TAG, "Playstate :" + playstate);

					// 3 = playing
					if (playstate == Util.musicControlPlaystatePlaying) {
						setPlayState(true);
					} else {
						setPlayState(false);
					}
				}
			}
		};

		alarmBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// Dispatches on the alarm type in the extras. Unknown types and intents without
				// the extra are ignored.
				if (intent.hasExtra(AlarmReceiver.EXTRA_KEY)) {
					switch (intent.getExtras().getInt(AlarmReceiver.EXTRA_KEY)) {
					case AlarmReceiver.weatherAlarmType:
						sendWeather();
						break;
					// Energy saving mode changed ("true" = now active)
					case AlarmReceiver.energySavingAlarmType:
						if (intent.getExtras()
								.getString(AlarmReceiver.MODE_KEY)
								.equals(String.valueOf(true))) {
							Log.i(Util.LOG_TAG,
									"EnergySaving now active, disabling alarms");
							alarmManager.cancelWeatherAlarm(service);
							setNextEnergySavingAlarm();
						} else {
							Log.i(Util.LOG_TAG,
									"EnergySaving now not active, restarting alarms");
							restartAlarms();
							setNextEnergySavingAlarm();
						}
						break;
					// With no watch connected, resendNextEventDue is set so the connect receiver
					// redraws the text rows on the next connection.
					case AlarmReceiver.eventAlarmType:
						if (PebbleKit.isWatchConnected(service)) {
							if (checkCalendarUpdateNecessary()) {
								handleSecondText();
							}
						} else {
							prefs.edit()
									.putBoolean(Util.resendNextEventDue,
											true).apply();
						}

						break;
					}
				}
			}
		};
		registerReceiver(alarmBroadcastReceiver, new IntentFilter(
				AlarmReceiver.BROADCAST_ACTION));

		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is kept in a field so that onDestroy can detach the same instance with
		// LISTEN_NONE.
		telephonyManager.listen(phoneStateListener = new PhoneStateListener() {
			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				super.onSignalStrengthsChanged(signalStrength);

				// The level uses a 0 to 4 scale for every network type. It stays 0 if LTE parsing
				// fails.
				int level = 0;

				if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
					// On LTE, token 9 of the SignalStrength string split on spaces is parsed. A
					// short string or a non-numeric token leaves the level at 0.
					String[] parts = signalStrength.toString().split(" ");
					if (parts.length > 9) {
						try {
							// LTE RSRP value from the SignalStrength string
							int LteRsrp = Integer.parseInt(parts[9]);

							// For example, an RSRP of -100 fails the -95 test and passes -105,
							// giving level 3.
							if (LteRsrp >= -95)
								level = 4;
							else if (LteRsrp >= -105)
								level = 3;
							else if (LteRsrp >= -115)
								level = 2;
							else if (LteRsrp >= -999)
								level = 1;
							else
								level = 0;
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				} else {
					if (signalStrength.isGsm()) {
						int strength = signalStrength.getGsmSignalStrength();
						// getGsmSignalStrength returns ASU from 0 to 31, or 99 when unknown, and
						// 99 maps to 0. For example, 10 passes the test for 8 and gives level 3.
						if (strength <= 2 || strength == 99)
							level = 0;
						else if (strength >= 12)
							level = 4;
						else if (strength >= 8)
							level = 3;
						else if (strength >= 5)
							level = 2;
						else
							level = 1;
					} else {
						int snr = signalStrength.getEvdoSnr();
						int cdmaDbm = signalStrength.getCdmaDbm();
						int cdmaEcio = signalStrength.getCdmaEcio();
						if (snr == -1) { // CDMA
							int levelDbm;
							int levelEcio;

							if (cdmaDbm >= -75)
								levelDbm = 4;
							else if (cdmaDbm >= -85)
								levelDbm = 3;
							else if (cdmaDbm >= -95)
								levelDbm = 2;
							else if (cdmaDbm >= -100)
								levelDbm = 1;
							else
								levelDbm = 0;

							if (cdmaEcio >= -90)
								levelEcio = 4;
							else if (cdmaEcio >= -110)
								levelEcio = 3;
							else if (cdmaEcio >= -130)
								levelEcio = 2;
							else if (cdmaEcio >= -150)
								levelEcio = 1;
							else
								levelEcio = 0;

							// The weaker of the two readings wins. For example, dBm -90 gives 2
							// and Ec/Io -100 gives 3, so the level is 2.
							level = (levelDbm < levelEcio) ? levelDbm
									: levelEcio;

						} else {
							// Any EVDO SNR value that is not in 1 to 8 gives level 0.
							if (snr == 7 || snr == 8)
								level = 4;
							else if (snr == 5 || snr == 6)
								level = 3;
							else if (snr == 3 || snr == 4)
								level = 2;
							else if (snr == 1 || snr == 2)
								level = 1;
							else
								level = 0;
						}
					}
				}

				// Saved first, then sent with false like the other event-driven sends.
				prefs.edit().putInt(Util.signalStrengthKey, level).apply();
				connection.sendSignalStrength(false);
			}
		}, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
				| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		// This is for connecting and disconnecting to WiFi or other
		// networks
		networkStateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				boolean hasConnection = false;
				ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				// 0 = not connected, 1 = WiFi, 2 = mobile data
				int state = Util.NO_INTERNET;

				NetworkInfo info = conMan.getActiveNetworkInfo();

				if (info != null && info.isConnected()) {
					hasConnection = true;
				}

				// WiMAX counts as WLAN. A connected network of any other type keeps NO_INTERNET.
				if (hasConnection) {
					if ((info.getType() == ConnectivityManager.TYPE_WIFI)
							|| (info.getType() == ConnectivityManager.TYPE_WIMAX)) {

						state = Util.WLAN_INTERNET;
					} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
						state = Util.MOBILE_INTERNET;
					}
				}

				Log.i(Util.LOG_TAG, "Network changed called: " + state);
				prefs.edit().putInt(Util.internetConnectionKey, state).apply();

				// Alarms restart only on a change from no internet to some connection. The last
				// state is written after this test, so the test sees the previous value.
				if (prefs.getInt(Util.lastInternetConnectionKey, Util.NO_INTERNET) == Util.NO_INTERNET
						&& state > Util.NO_INTERNET) {
					restartAlarms();
				}
				prefs.edit().putInt(Util.lastInternetConnectionKey, state).apply();

				connection.sendInternetConnection(false);
			}

		};

		// The loop covers a single filter, so the receiver is registered once.
		for (IntentFilter filter : new IntentFilter[] {
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION) }) {
			registerReceiver(networkStateReceiver, filter);
		}

		// Battery
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctxt, Intent intent) {

				// The percentage is level divided by scale, times 100, cut to an int. Level 45 of
				// scale 100 gives 45, and level 2 of scale 3 gives 66.
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent
						.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

				int pBatteryPercentage = batteryPercentage;

				batteryPercentage = (int) ((level / (float) scale) * 100);

				// Update Battery percentage and send it to the watch ONLY if
				// its changed
				if (pBatteryPercentage != batteryPercentage) {
					Log.i(Util.LOG_TAG, "Read Battery: " + batteryPercentage);
					connection.sendBatteryInformation(batteryPercentage, false);
				}

			}
		};

		for (IntentFilter filter : new IntentFilter[] { new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED) }) {
			registerReceiver(batteryReceiver, filter);
		}

		// Ringer
		ringerReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// The current ringer mode is read from AudioManager rather than from the
				// broadcast, saved, then sent with false.
				prefs.edit().putInt(Util.ringerModeKey, am.getRingerMode())
						.apply();
				connection.sendRingMode(false);
			}
		};

		for (IntentFilter filter : new IntentFilter[] { new IntentFilter(
				AudioManager.RINGER_MODE_CHANGED_ACTION) }) {
			registerReceiver(ringerReceiver, filter);
		}

		// Calendar
		calendarReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(Util.LOG_TAG, "Received Calendar Event");

				if (PebbleKit.isWatchConnected(service)) {
					if (checkCalendarUpdateNecessary()) {
						handleSecondText();
					}
				} else {
					prefs.edit().putBoolean(Util.resendNextEventDue, true)
							.apply();
				}
			}
		};

		// Listens for content provider change broadcasts with a content: data URI. The receiver
		// does not filter further by which provider changed.
		IntentFilter calendarFilter = new IntentFilter(
				"android.intent.action.PROVIDER_CHANGED");
		calendarFilter.addDataScheme("content");

		registerReceiver(calendarReceiver, calendarFilter);

		// Connection
		// Pebble Connect
		pebbleConnectReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(Util.LOG_TAG, "Pebble connected");

				restartAlarms();

				if (prefs.getBoolean(Util.resendNextEventDue, true)) {
					handleSecondText();
				}

				if (prefs.getBoolean(
						getString(R.string.enable_gestures_key),
						false)) {
					connection.sendEnableGestures(true);
				}

				connection.sendSignalStrength(false);
				connection.sendInternetConnection(false);
				connection.sendRingMode(false);
				connection.sendColorScheme(false);
				connection.sendPhonePercentageText(false);
				connection.sendWatchPercentageText(false);
				connection.sendVibrateOnConnect(false);
				connection.sendVibrateOnDisconnect(false);
				connection.sendVibrateHourly(false);
				connection.sendDateFormat(false);
				connection.sendSilentHours(false);
				connection.sendBackgroundColor(false);
				connection.sendTimeColor(false);
				connection.sendIconColor(false);
				connection.sendTextColor(false);
				connection.sendUseBackgroundImage(false);
				connection.sendUseBackgroundOverStatusText(false);
				connection.sendFont(false);
			}
		};
		PebbleKit.registerPebbleConnectedReceiver(getApplicationContext(),
				pebbleConnectReceiver);

		// Pebble Disconnect
		pebbleDisconnectReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(Util.LOG_TAG, "Pebble disconnected");
				// Only the weather alarm is cancelled; restartAlarms schedules it again on the
				// next connection.
				alarmManager.cancelWeatherAlarm(service);
			}
		};
		PebbleKit.registerPebbleDisconnectedReceiver(getApplicationContext(),
				pebbleDisconnectReceiver);

		// Message Arrives
		dataReceiver = PebbleKit.registerReceivedDataHandler(this,
				new PebbleKit.PebbleDataReceiver(PebbleConnection.PEBBLE_APP_UUID) {

					@Override
					public void receiveData(Context context,
							int transactionId, PebbleDictionary data) {

						// Acknowledge the message
						PebbleKit.sendAckToPebble(
								PebbleService.this.getApplicationContext(),
								transactionId);

						Log.i(Util.LOG_TAG,
								"Received something and sent ACK");

						Log.i(Util.LOG_TAG,
								"Received " + data.toJsonString());

						// Track change
						if (data.getUnsignedIntegerAsLong(Util.musicControlKey) != null) {

							int action = data.getUnsignedIntegerAsLong(Util.musicControlKey)
									.intValue();

							if (action == Util.musicControlNextKey) {
								Util.playTone(2, service);
							} else if (action == Util.musicControlPrevKey) {
								Util.playTone(3, service);
							}

							// The alternative mode simulates a media button with two ordered
							// broadcasts, key down then key up. Any action other than next is
							// treated as previous.
							if (prefs.getBoolean(
									getString(R.string.alternative_music_control_key),
									false)) {
								Log.i(Util.LOG_TAG,
										"Change track using Broadcast");
								
								int keyCode;
								if(action == Util.musicControlNextKey) {
									keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
								} else {
									keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
								}

								Intent keyIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
								keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
								sendOrderedBroadcast(keyIntent, null);

								keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
								sendOrderedBroadcast(keyIntent, null);
							} else if (Util.isKitKat() || Util.isLollipop() || Util.isMarshmallow()) {
								
								// Without the alternative mode, only KitKat, Lollipop and
								// Marshmallow get the change-track broadcast. On other versions no
								// track change is sent.
								Intent changeTrack = new Intent(
										Util.broadcastChangeTrackAction);
								changeTrack
										.putExtra(
												Util.changeTrackKey,
												action);
								Log.i(Util.LOG_TAG,
										"Changed Track, using RemoteController / MediaController");
								sendBroadcast(changeTrack);
							}
						}
						// Update
						if (data.getUnsignedIntegerAsLong(Util.requestUpdateKey) != null) {
							// Only the value 0 starts a full update.
							if (data.getUnsignedIntegerAsLong(Util.requestUpdateKey) == 0L) {
								sendUpdate();
							}
						}
						// Watchtype
						if (data.getUnsignedIntegerAsLong(Util.watchfaceOpenedKey) != null) {
							// The watch type is saved before watchfaceOpened is called, and is
							// later used as an index into WatchType.values().
							int watchType = data.getUnsignedIntegerAsLong(Util.watchfaceOpenedKey)
									.intValue();

							prefs.edit()
									.putInt(Util.watchTypeKey,
											watchType).apply();

							Log.d(Util.LOG_TAG, "Watch type " + watchType
									+ " got connected");

							connection.watchfaceOpened();

							// If watch has color, try to set image!
							if ((Util.WatchType.values()[watchType] == Util.WatchType.Basalt || Util.WatchType
									.values()[watchType] == Util.WatchType.Chalk)
									&& prefs.getBoolean(
											getString(R.string.use_background_image_key),
											false)) {

								connection.sendImage();
							}
						}
						// Stop image transmission
						if (data.getUnsignedIntegerAsLong(Util.stopTransmissionKey) != null) {
							if (data.getUnsignedIntegerAsLong(Util.stopTransmissionKey) == 0L) {
								connection.stopTransmission();
							}
						}
					}
				});
	}

	/**
	 * The name is kept even when no row shows it, so later redraws of the update row use it.
	 */
	public void setLocation(String location) {
		this.location = location;

		if (checkUpdateInformationNecessary()) {
			handleSecondText();
		}
	}

	/**
	 * Returns true when either row shows calendar text. The playing values 2 to 4 sit one above
	 * the not-playing values 1 to 3 because of the index offset handleSecondText applies. For
	 * example, playing with whenPlayingKey 3 selects index 2.
	 */
	public boolean checkCalendarUpdateNecessary() {

		boolean result = false;
		int textType;

		if (Util.isPlaying) {
			textType = prefs.getInt(Util.whenPlayingKey, 0);

			if (textType == 2
					|| textType == 3
					|| textType == 4) {
				return true;
			}
		} else {
			textType = prefs.getInt(Util.whenNotPlayingKey, 0);

			if (textType == 1
					|| textType == 2
					|| textType == 3) {
				return true;
			}

		}

		// Check on shake
		textType = prefs.getInt(Util.onShakeKey, 1);

		if (textType == 1
				|| textType == 2
				|| textType == 3) {
			result = true;
		}

		return result;
	}

	/**
	 * True when music is playing with the music row selected, or when the shake row is 0.
	 */
	private boolean checkMusicUpdateNecessary() {

		boolean result = false;
		int textType;

		if (Util.isPlaying) {
			textType = prefs.getInt(Util.whenPlayingKey, 0);

			if (textType == Util.whenPlayingMusicInformation) {
				result = true;
			}

		}

		textType = prefs.getInt(Util.onShakeKey, 1);

		if (textType == 0) {
			result = true;
		}

		return result;
	}

	/**
	 * True when the main row resolves to index 0 (playing value 1 or not-playing value 0), or when
	 * the shake row is 0.
	 */
	private boolean checkUpdateInformationNecessary() {

		boolean result = false;
		int textType;

		if (Util.isPlaying) {
			textType = prefs.getInt(Util.whenPlayingKey, 0);

			if (textType == 1) {
				result = true;
			}
		} else {
			textType = prefs.getInt(Util.whenNotPlayingKey, 0);

			if (textType == 0) {
				result = true;
			}

		}

		textType = prefs.getInt(Util.onShakeKey, 1);
		if (textType == 0) {
			result = true;
		}
		return result;
	}

	/**
	 * Notification id 0 is fixed, so repeated calls replace one notification. Tapping it opens the
	 * location settings and dismisses it.
	 */
	private void showNotification(String message) {
		Intent intent = new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);

		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

		Notification noti = new NotificationCompat.Builder(this)
				.setContentTitle(res.getString(R.string.weatherErrorTitle))
				.setContentText(message).setAutoCancel(true)
				.setSmallIcon(R.drawable.noti_logo)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
				.setContentIntent(pIntent).build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, noti);
	}
}
