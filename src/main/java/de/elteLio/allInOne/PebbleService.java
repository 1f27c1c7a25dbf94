/*
 * Runs as a long-lived background service that collects phone state (battery, signal strength,
 * network, ringer mode, music, calendar, location and weather) and pushes it to a Pebble watch
 * through PebbleConnection. onCreate wires up broadcast receivers and a phone-state listener.
 * Their callbacks store values in fields or SharedPreferences and then ask the connection to send
 * them. Alarm broadcasts feed back into sendWeather, sendBattery, the energy-saving scheduler and
 * calendar refresh, while a PebbleKit data handler reacts to requests from the watch. The watch's
 * second text line shows music, update times or calendar events, picked each time from
 * whenPlayingKey or whenNotPlayingKey depending on Util.isPlaying.
 */
package de.elteLio.allInOne;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This Service controls all Application - Pebble communication. It handles the setup and sending of all Messages.
 */
public class PebbleService extends Service implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Created in onCreate and shared by the weather, battery and energy-saving scheduling as well
	 * as the disconnect receiver, which cancels the update alarms.
	 */
	private Alarm alarm;

	/**
	 * Latest track artist and title, stored only while a watch is connected; sendMusicInformation
	 * sends nothing if either is null.
	 */
	private String artist = "";
	private String title = "";
	/**
	 * Last location name given to setLocation; sendUpdateInformation falls back to the
	 * unknownLocation string when this is null or empty.
	 */
	private String location = "";
	/**
	 * Set only on the KitKat path, so onDestroy unregisters musicReceiverBroadcastReceiver only
	 * when it was actually registered.
	 */
	private boolean musicReceiverRegistered = false;
	/**
	 * Becomes true after the first battery broadcast that arrives while a watch is connected, so
	 * the alarms are started from that receiver only once.
	 */
	private boolean timersStarted = false;
	/**
	 * Stays -1 until the first ACTION_BATTERY_CHANGED broadcast is read; sendBattery sends nothing
	 * while it is negative.
	 */
	private int batteryPercentage = -1;

	private LocationClient mLocationClient;
	private LocationManager locationManager;

	private LocationRetriever locationRetriever;
	private WeatherRetriever weatherRetriever;

	/**
	 * Alias of this, used inside the anonymous receivers, where this would refer to the receiver
	 * object.
	 */
	private PebbleService service;
	private SharedPreferences prefs;
	private Resources res;
	private PebbleConnection connection;
	private CalendarHandler calendarHandler;

	private Intent musicReceiverIntent;
	private BroadcastReceiver musicReceiverBroadcastReceiver;
	private MusicReceiverIceCreamSandwich musicReceiverICS;
	private BroadcastReceiver alarmBroadcastReceiver;
	private BroadcastReceiver networkStateReceiver;
	private BroadcastReceiver batteryReceiver;
	private BroadcastReceiver ringerReceiver;
	private BroadcastReceiver calendarReceiver;
	private BroadcastReceiver pebbleConnectReceiver;
	private BroadcastReceiver pebbleDisconnectReceiver;
	private PhoneStateListener phoneStateListener;
	private BroadcastReceiver dataReceiver;

	private IBinder binder;
	/**
	 * One editor shared by every write in the service; each put is followed by commit so the value
	 * is persisted before the matching send call.
	 */
	private SharedPreferences.Editor prefsEdit;
	private AudioManager am;

	@Override
	public void onCreate() {
		service = this;
		this.calendarHandler = CalendarHandler.getInstance(this);
		this.res = getResources();
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.prefsEdit = prefs.edit();
		this.connection = PebbleConnection.getInstance(this);
		// Must come after the prefs, connection and calendarHandler assignments because the
		// receivers it registers read those fields.
		createBroadcastReceivers();

		// On KitKat, track data comes from the separate MusicReceiverKitKat service, which reaches
		// this service through updateMusicInformation broadcasts. Older versions use
		// MusicReceiverIceCreamSandwich, built with this service, and no broadcast receiver is
		// registered.
		if (Util.isKitKat()) {
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Is Kitkat, starting service");
			musicReceiverIntent = new Intent(PebbleService.this, MusicReceiverKitKat.class);
			startService(musicReceiverIntent);
			registerReceiver(musicReceiverBroadcastReceiver, new IntentFilter("de.elteLio.allInOne.updateMusicInformation"));
			musicReceiverRegistered = true;
		} else {
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Is not Kitkat, starting BroadcastReceiver");
			musicReceiverICS = new MusicReceiverIceCreamSandwich(PebbleService.this);
		}

		alarm = new Alarm();
		am = (AudioManager) getSystemService(AUDIO_SERVICE);
		binder = new ServiceBinder();
		// This service acts as context, connection callback and failure listener; the client is
		// only created here and is connected in onStartCommand.
		mLocationClient = new LocationClient(this, this, this);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	}

	/**
	 * Connects the location client on every start request unless it is already connected;
	 * START_STICKY asks the system to recreate the service after it is killed.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!mLocationClient.isConnected()) {
			mLocationClient.connect();
		}

		return START_STICKY;
	}

	/**
	 * Called when a new Pebble Weather-Message should be send. If necessary, it launches the onwards-going query of the Location / weather .
	 */
	public void sendWeather() {
		// A partial wake lock keeps the CPU running while the location is checked and the
		// retrievers are started; the finally block releases it on every early return as well.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();
		try {
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "sendWeather called");

			// Nothing happens at all while no watch is connected.
			if (PebbleKit.isWatchConnected(this)) {
				Double lat;
				Double lon;

				// With locationKey true (the default) the device location is used; with false,
				// coordinates entered by the user and stored in prefs are used.
				if (prefs.getBoolean("locationKey", true)) {
					boolean location_enabled = false;
					try {
						// An exception here leaves location_enabled false, so the user gets a
						// notification that links to the location settings and no weather is
						// requested.
						location_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					if (!location_enabled) {
						Log.i("de.elteLio.pebbleGestureHandlerDebug", "Showing notification!");
						showNotification(res.getString(R.string.addLocationAccess));
						return;
					}

					// connected?
					if (!mLocationClient.isConnected()) {
						Log.i("de.elteLio.pebbleGestureHandlerDebug", "Can't get Location - Not connected LocationClient");
						return;
					}

					if (!hasInternetConnection()) {
						Log.i("de.elteLio.pebbleGestureHandlerDebug", "Can't get weather, no internet");
						return;
					} else {
						// getLastLocation can return null when no fix is available, in which case
						// nothing is sent.
						Location currentLocation = mLocationClient.getLastLocation();

						if (currentLocation == null) {
							Log.i("de.elteLio.pebbleGestureHandlerDebug", "Can't get Location - Location was null");
							return;
						}

						lat = currentLocation.getLatitude();
						lon = currentLocation.getLongitude();
					}
				} else {
					if (!prefs.contains("locationLatitudeKey") || !prefs.contains("locationLongitudeKey")) {
						Log.i("de.elteLio.pebbleGestureHandlerDebug", "Can't get Location - Location not set");
						return;
					} else {
						// Manual coordinates are stored as the raw long bits of a double and
						// decoded with longBitsToDouble; the contains checks above make sure the 0
						// default is never decoded.
						lat = Double.longBitsToDouble(prefs.getLong("locationLatitudeKey", 0));
						lon = Double.longBitsToDouble(prefs.getLong("locationLongitudeKey", 0));
					}
				}
				// A new retriever is built for each call and receives the coordinates as strings;
				// queryLocationString then resolves the location name for the same coordinates.
				weatherRetriever = new WeatherRetriever(getApplicationContext());
				weatherRetriever.execute(new String[] { String.valueOf(lat), String.valueOf(lon) });
				queryLocationString(lat, lon);
			}
		} finally {
			wl.release();
		}

	}

	/**
	 * Called when a new Pebble Battery-Message should be sent. Also takes Update-Info Messages into account.
	 */
	public void sendBattery() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();

		try {
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "sendBattery triggered");

			// Requires both a connected watch and at least one battery reading.
			if (PebbleKit.isWatchConnected(this) && batteryPercentage >= 0) {

				connection.sendSignalStrength(false);
				connection.sendInternetConnection(false);
				connection.sendBatteryInformation(batteryPercentage);

				// The send time is recorded so that sendUpdateInformation can show it and
				// restartAlarms can compute when the next battery update is due.
				prefsEdit.putLong("lastBatteryUpdateKey", System.currentTimeMillis());
				prefsEdit.commit();

				// Mode 0 for the current play state means the second line shows update times, so
				// it is refreshed to show the new battery time. The defaults are 2 while playing
				// and 0 while not playing.
				if (((Util.isPlaying && prefs.getInt("whenPlayingKey", 2) == 0) || (!Util.isPlaying && prefs.getInt("whenNotPlayingKey", 0) == 0))) {
					sendUpdateInformation();
				}
			}
		} finally {
			wl.release();
		}
	}

	/**
	 * Queries for a location string, depending on user-set preference either from the lat/long or the stored location name.
	 * 
	 * @param lat
	 *            - Double value representing the latitude to query for.
	 * @param lon
	 *            - Double value representing the longitude to query for.
	 */
	private void queryLocationString(Double lat, Double lon) {
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "getLocation called");
		// In device-location mode the name is looked up asynchronously by LocationRetriever. In
		// manual mode the stored name, or the unknownLocation string, goes straight to
		// setLocation.
		if (prefs.getBoolean("locationKey", true)) {
			locationRetriever = new LocationRetriever(this);
			locationRetriever.execute(new Double[] { lat, lon });
		} else {
			setLocation(prefs.getString("locationNameKey", res.getString(R.string.unknownLocation)));
		}
	}

	/**
	 * Sends weather and battery, restarts the next weather/battery alarm and sends all Internet, SignalStrength, Weekday, RingMode etc. information to the
	 * Pebble.
	 */
	public void sendUpdate() {
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "sendUpdate called");

		// Full refresh, triggered from the watch with key 95. Weather and battery are sent first,
		// then both alarms are set to now plus their interval in minutes; for example, a
		// batteryIntervalKey of 5 gives 5 * 60 * 1000 = 300000 ms from now.
		sendWeather();
		sendBattery();

		if (Util.canStartUpdateAlarms(prefs)) {
			startBatteryAlarm(System.currentTimeMillis() + (prefs.getInt("batteryIntervalKey", 5) * 60 * 1000));
			startWeatherAlarm(System.currentTimeMillis() + (prefs.getInt("weatherIntervalKey", 15) * 60 * 1000));
		}

		// Mode 0 was already handled inside sendBattery, so handleSecondText is only called for
		// the other modes.
		if ((Util.isPlaying && prefs.getInt("whenPlayingKey", 2) != 0) || (!Util.isPlaying && prefs.getInt("whenNotPlayingKey", 0) != 0)) {
			handleSecondText();
		}

		// Afterwards every watch setting is pushed, each with the flag true.
		connection.sendEnableGestures(true);
		connection.sendRingMode(true);
		connection.sendWeekDay(true);
		connection.sendSignalStrength(true);
		connection.sendInternetConnection(true);
		connection.sendVibrateHourly(true);
		connection.sendHourFormat(true);
		connection.sendDateFormat(true);
		connection.sendVibrateOnConnect(true);
		connection.sendVibrateOnDisconnect(true);
		connection.sendColorScheme(true);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Shows the playError string as a long toast; no retry is attempted here.
		Toast.makeText(this, getResources().getString(R.string.playError), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onDestroy() {
		// Unregistering a receiver that was never registered throws, hence the
		// musicReceiverRegistered flag for the KitKat-only receiver. The Pebble library's connect
		// receivers were registered on the application context.
		mLocationClient.disconnect();
		getApplicationContext().unregisterReceiver(pebbleConnectReceiver);
		getApplicationContext().unregisterReceiver(pebbleDisconnectReceiver);
		unregisterReceiver(ringerReceiver);
		unregisterReceiver(batteryReceiver);
		unregisterReceiver(calendarReceiver);
		unregisterReceiver(alarmBroadcastReceiver);
		unregisterReceiver(networkStateReceiver);
		unregisterReceiver(dataReceiver);
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (musicReceiverRegistered) {
			unregisterReceiver(musicReceiverBroadcastReceiver);
		}
		if (musicReceiverICS != null) {
			musicReceiverICS.unregister();
		}
	}

	/**
	 * Updates the second line of the Pebble watchface, depending on user preference.
	 */
	public void handleSecondText() {
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "handleSecondText Called");
		// Mode values are 2 for music, 0 for update times and 1 for calendar events, read from
		// whenPlayingKey or whenNotPlayingKey depending on Util.isPlaying. Any other value sends
		// nothing. Example: nothing playing and whenNotPlayingKey at its default 0 leads to
		// sendUpdateInformation.
		if ((Util.isPlaying && prefs.getInt("whenPlayingKey", 2) == 2) || (!Util.isPlaying && prefs.getInt("whenNotPlayingKey", 0) == 2)) {
			sendMusicInformation();
		} else if ((Util.isPlaying && prefs.getInt("whenPlayingKey", 2) == 0) || (!Util.isPlaying && prefs.getInt("whenNotPlayingKey", 0) == 0)) {
			sendUpdateInformation();
		} else if ((Util.isPlaying && prefs.getInt("whenPlayingKey", 2) == 1) || (!Util.isPlaying && prefs.getInt("whenNotPlayingKey", 0) == 1)) {
			calendarHandler.getCalendarEvents();
		}
	}

	/**
	 * Sets a variable wether or not the music is currently playing. Sends the gestures setting if gestures are enabled.
	 * 
	 * @param state
	 *            - Determines weather the music is playing or not.
	 */
	public void setPlayState(boolean state) {
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "SetPlayState called");
		// Util.isPlaying is static state that every mode check in this service reads, so it is set
		// before the second line is refreshed.
		Util.isPlaying = state;

		if (PebbleKit.isWatchConnected(this)) {
			handleSecondText();
		}

		if (prefs.getBoolean("enableGesturesKey", true)) {
			connection.sendEnableGestures(true);
		}
	}

	/**
	 * Sends a text-Information message to the Pebble, containing the track-artist and title.
	 */
	public void sendMusicInformation() {
		// Sends the title as the first argument and the artist as the second.
		if ((artist != null) && (title != null)) {
			connection.sendTextInformation(title, artist);
		}
	}

	/**
	 * Sends an update information message to the Pebble, containing the Location, and time of the last update of weather and battery.
	 */
	public void sendUpdateInformation() {
		Resources res = getResources();
		SimpleDateFormat updateDateFormatter;

		// hourFormatKey true gives a 24-hour time such as 14:05. False gives a 12-hour time with
		// an AM/PM marker such as 02:05PM, using the US locale so the marker is in English.
		if (prefs.getBoolean("hourFormatKey", true)) {
			updateDateFormatter = new SimpleDateFormat("HH:mm", Locale.GERMAN);
		} else {
			updateDateFormatter = new SimpleDateFormat("hh:mma", Locale.US);
		}

		// A missing timestamp defaults to 0, which is formatted as the epoch instant in the
		// device's local time.
		Date weatherUpdateDate = new Date(prefs.getLong("lastWeatherUpdateKey", 0));
		String weatherUpdateString = res.getString(R.string.weather_update) + ": " + updateDateFormatter.format(weatherUpdateDate);

		Date batteryUpdateDate = new Date(prefs.getLong("lastBatteryUpdateKey", 0));
		String batteryUpdateString = res.getString(R.string.battery_update) + ": " + updateDateFormatter.format(batteryUpdateDate);

		// The first argument joins both update times with " / ", and the second carries the
		// location name or the fallback string.
		connection.sendTextInformation(weatherUpdateString + " / " + batteryUpdateString, (location != null && !location.isEmpty()) ? location : res.getString(R.string.unknownLocation));
	}

	/**
	 * Sets the music information which can later be sent to the pebble.
	 * 
	 * @param artistName
	 *            - A String representing the current artist the track.
	 * @param trackTitle
	 *            - A string representing the title of the track.
	 */
	public void setMusicInformation(String artistName, String trackTitle) {
		// Track data that arrives while no watch is connected is discarded rather than stored.
		if (PebbleKit.isWatchConnected(this)) {
			artist = artistName;
			title = trackTitle;

			if ((Util.isPlaying && prefs.getInt("whenPlayingKey", 2) == 2) || (!Util.isPlaying && prefs.getInt("whenNotPlayingKey", 0) == 2)) {
				sendMusicInformation();
			}
		}
	}

	/**
	 * Starts the next alarm for updating the weather on the Pebble.
	 * 
	 * @param start
	 *            - The time in milliseconds for when the update should happen.
	 */
	public void startWeatherAlarm(long start) {
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "startWeatherTimer Triggered with start in ms: " + start);
		// Any pending weather alarm is cancelled before the new one is set, so at most one stays
		// scheduled; the interval in minutes is taken from prefs as well.
		alarm.cancelWeatherAlarm(this);
		alarm.setWeatherAlarm(this, start, prefs.getInt("weatherIntervalKey", 15));
	}

	/**
	 * Starts the next alarm for updating the battery status on the Pebble.
	 * 
	 * @param start
	 *            - The time in milliseconds for when the update should happen.
	 */
	public void startBatteryAlarm(long start) {
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "startBatteryTimer triggered with start in ms: " + start);
		// Same cancel-then-set order as the weather alarm, using batteryIntervalKey with a default
		// of 5 minutes.
		alarm.cancelBatteryAlarm(this);
		alarm.setBatteryAlarm(this, start, prefs.getInt("batteryIntervalKey", 5));
	}

	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Returns the music receiver used on devices below KitKat.
	 * 
	 * @return - The MusicReceiverIceCreamSandwich, or null on KitKat and above.
	 */
	public MusicReceiverIceCreamSandwich getMusicReceiverICS() {
		return musicReceiverICS;
	}

	/**
	 * Checks if the device has an internet (WiFi or mobile) connection
	 * 
	 * @return True, if a connected WiFi or mobile network can be found, or false.
	 */
	private boolean hasInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// Scans every network the system reports, not only the active one; any connected network
		// whose type name is WIFI or MOBILE, ignoring case, counts.
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();

		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI") && ni.isConnected())
				return true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE") && ni.isConnected())
				return true;
		}
		return false;
	}

	/**
	 * Restarts update alarms for weather and battery. If the time since the last update is too long, it sends fresh data to the Pebble right away.
	 */
	public void restartAlarms() {
		// The whole method is gated by Util.canStartUpdateAlarms; if that returns false, no alarm
		// is set and nothing is sent.
		if (Util.canStartUpdateAlarms(prefs)) {
			// The due time is the last update plus the interval in ms. Example: last weather
			// update at 10:00 with an interval of 15 gives a due time of 10:15. At 10:20 it sends
			// now and schedules 10:35; at 10:05 it only schedules 10:15. A missing timestamp of 0
			// always counts as overdue.
			if (System.currentTimeMillis() > prefs.getLong("lastWeatherUpdateKey", 0) + (prefs.getInt("weatherIntervalKey", 15) * 1000 * 60)) {
				Log.i("de.elteLio.pebbleGestureHandlerDebug", "Update too long ago, trigger startWeatherTimer now");
				sendWeather();
				startWeatherAlarm(System.currentTimeMillis() + (prefs.getInt("weatherIntervalKey", 15) * 60 * 1000));
			} else {
				Log.i("de.elteLio.pebbleGestureHandlerDebug", "Update not too long, start weather timer anyway in: " + (prefs.getLong("lastWeatherUpdateKey", 0) + (prefs.getInt("weatherIntervalKey", 15) * 1000 * 60)));
				startWeatherAlarm(prefs.getLong("lastWeatherUpdateKey", 0) + (prefs.getInt("weatherIntervalKey", 15) * 1000 * 60));
			}

			// Same rule for the battery, with a default interval of 5 minutes.
			if (System.currentTimeMillis() > prefs.getLong("lastBatteryUpdateKey", 0) + (prefs.getInt("batteryIntervalKey", 5) * 1000 * 60)) {
				Log.i("de.elteLio.pebbleGestureHandlerDebug", "Update too long ago, trigger startBatteryTimer now");
				sendBattery();
				startBatteryAlarm(System.currentTimeMillis() + (prefs.getInt("batteryIntervalKey", 5) * 60 * 1000));
			} else {
				Log.i("de.elteLio.pebbleGestureHandlerDebug", "Update not too long, start battery timer anyway in: " + (prefs.getLong("lastBatteryUpdateKey", 0) + (prefs.getInt("batteryIntervalKey", 5) * 1000 * 60)));
				startBatteryAlarm(prefs.getLong("lastBatteryUpdateKey", 0) + (prefs.getInt("batteryIntervalKey", 5) * 1000 * 60));
			}
		}
	}

	/**
	 * Sets a alarm that handles disabling and enabling the updates of battery and weather in a specified timespan.
	 */
	public void setNextEnergySavingAlarm() {
		// Held while the calendar arithmetic runs and the alarm is set, and released in the
		// finally block.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();

		try {
			// Only energySavingModeKey value 2 schedules anything. from and to are minutes since
			// midnight, so the defaults 1430 and 360 stand for 23:50 and 06:00.
			if (prefs.getInt("energySavingModeKey", 1) == 2) {
				int from = prefs.getInt("energySavingFromKey", 1430);
				int to = prefs.getInt("energySavingToKey", 360);

				Calendar cal = Calendar.getInstance();
				// Current time as minutes since midnight; for example, 14:30 gives 14 * 60 + 30 =
				// 870.
				int curMinutes = (cal.get(Calendar.HOUR_OF_DAY) * 60) + (cal.get(Calendar.MINUTE));
				int hours;
				int minutes;

				// from greater than to means the saving window crosses midnight. With the defaults
				// at 14:30 (870), case 2 applies and the next alarm is set for 23:50 today with
				// flag true. The flag passed is true when the scheduled time is the window start
				// (from) and false when it is the window end (to).
				if (from > to) {
					// 1) Disable alarms now, and set for "to" (in future)
					if (curMinutes < to) {
						// Splits the minute count back into hours and minutes; for example, 360
						// gives 6 and 0.
						hours = to / 60;
						minutes = to % 60;

						cal.set(Calendar.HOUR_OF_DAY, hours);
						cal.set(Calendar.MINUTE, minutes);
						cal.set(Calendar.SECOND, 0);

						Log.i("de.elteLio.pebbleGestureHandlerDebug", "Case1: " + cal.getTimeInMillis());

						alarm.setEnergySavingAlarm(this, cal.getTimeInMillis(), false);
					} else if ((curMinutes >= to) && (curMinutes < from)) {
						// 2) Enable alarms now, and set for "from" (in future)
						hours = from / 60;
						// For example, a from of 1430 gives 23 and 50.
						minutes = from % 60;

						cal.set(Calendar.HOUR_OF_DAY, hours);
						cal.set(Calendar.MINUTE, minutes);
						cal.set(Calendar.SECOND, 0);

						Log.i("de.elteLio.pebbleGestureHandlerDebug", "Case2: " + cal.getTimeInMillis());

						alarm.setEnergySavingAlarm(this, cal.getTimeInMillis(), true);

					} else {
						// 3) Disable alarm now, and set for tomorrow "to". Add 24hrs to current date.
						hours = to / 60;
						minutes = to % 60;

						// Adding 86400000 ms moves the date to tomorrow before the time fields are
						// set, because the end of the window has already passed today.
						cal.setTimeInMillis(cal.getTimeInMillis() + (86400 * 1000));
						cal.set(Calendar.HOUR_OF_DAY, hours);
						cal.set(Calendar.MINUTE, minutes);
						cal.set(Calendar.SECOND, 0);

						Log.i("de.elteLio.pebbleGestureHandlerDebug", "Case3: " + cal.getTimeInMillis());

						alarm.setEnergySavingAlarm(this, cal.getTimeInMillis(), false);
					}
				} else {
					// When from equals to, none of the branches match and no energy-saving alarm
					// is scheduled.
					if (from < to) {
						// 4) Enable alarms now, set for "from" (in future)
						if (curMinutes < from) {
							hours = from / 60;
							minutes = from % 60;

							cal.set(Calendar.HOUR_OF_DAY, hours);
							cal.set(Calendar.MINUTE, minutes);
							cal.set(Calendar.SECOND, 0);

							Log.i("de.elteLio.pebbleGestureHandlerDebug", "Case4: " + cal.getTimeInMillis());

							alarm.setEnergySavingAlarm(this, cal.getTimeInMillis(), true);

						} else if (curMinutes >= from && curMinutes < to) {
							// 5) Disable alarm now, set for "to" (in future)

							hours = to / 60;
							minutes = to % 60;

							cal.set(Calendar.HOUR_OF_DAY, hours);
							cal.set(Calendar.MINUTE, minutes);
							cal.set(Calendar.SECOND, 0);

							Log.i("de.elteLio.pebbleGestureHandlerDebug", "Case5: " + cal.getTimeInMillis());

							alarm.setEnergySavingAlarm(this, cal.getTimeInMillis(), false);

						} else {
							// 6) Enable alarm now, set for tomorrow. Add 24 hr to current date.
							hours = from / 60;
							minutes = from % 60;

							// The date moves one day ahead because today's window start has
							// already passed.
							cal.setTimeInMillis(cal.getTimeInMillis() + (86400 * 1000));
							cal.set(Calendar.HOUR_OF_DAY, hours);
							cal.set(Calendar.MINUTE, minutes);
							cal.set(Calendar.SECOND, 0);

							Log.i("de.elteLio.pebbleGestureHandlerDebug", "Case6: " + cal.getTimeInMillis());

							alarm.setEnergySavingAlarm(this, cal.getTimeInMillis(), true);

						}
					}
				}
			}
		} finally {
			wl.release();
		}
	}

	private void createBroadcastReceivers() {
		musicReceiverBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// If an intent carries both track extras and a play state, only the track extras
				// are used.
				if (intent.hasExtra("ARTIST_KEY") && intent.hasExtra("TITLE_KEY")) {
					String artist = intent.getStringExtra("ARTIST_KEY");
					String title = intent.getStringExtra("TITLE_KEY");
					setMusicInformation(artist, title);
				} else if (intent.hasExtra("PLAY_STATE_KEY")) {
					// 2 = paused, 3 = playing
					int playstate = intent.getIntExtra("PLAY_STATE_KEY", 2);
					Log.i("de.elteLio.pebbleGestureHandlerDebug", "Playstate :" + playstate);

					if (playstate == 3) {
						setPlayState(true);
					} else {
						setPlayState(false);
					}
				}
			}
		};

		alarmBroadcastReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				// These intents are the alarm broadcasts scheduled through Alarm; intents without
				// EXTRA_KEY are ignored.
				if (intent.hasExtra("EXTRA_KEY")) {

					// 0 = weather, 1 = battery, 2 = energy saving, 3 = calendar
					switch (intent.getExtras().getInt("EXTRA_KEY")) {
					case 0:
						sendWeather();
						break;
					case 1:
						sendBattery();
						break;
					case 2:
						// Entering energy saving cancels both update alarms; leaving it calls
						// restartAlarms, which sends overdue data right away. In both cases the
						// next window boundary is then scheduled, so the alarms keep alternating.
						if (intent.getExtras().getString("MODE_KEY").equals(String.valueOf(true))) {
							Log.i("de.elteLio.pebbleGestureHandlerDebug", "EnergySaving now active, disabling alarms");
							alarm.cancelBatteryAlarm(service);
							alarm.cancelWeatherAlarm(service);
							setNextEnergySavingAlarm();

						} else {
							Log.i("de.elteLio.pebbleGestureHandlerDebug", "EnergySaving now not active, restarting alarms");
							restartAlarms();
							setNextEnergySavingAlarm();
						}
						break;
					case 3:
						// While no watch is connected, resendNextEventDue is set instead, so
						// pebbleConnectReceiver refreshes the calendar on reconnect.
						if (PebbleKit.isWatchConnected(service)) {
							if ((Util.isPlaying && prefs.getInt("whenPlayingKey", 2) == 1) || (!Util.isPlaying && prefs.getInt("whenNotPlayingKey", 0) == 1)) {
								calendarHandler.getCalendarEvents();
							}
						} else {
							prefsEdit.putBoolean("resendNextEventDue", true);
							prefsEdit.commit();
						}
						break;
					}
				}
			}
		};

		registerReceiver(alarmBroadcastReceiver, new IntentFilter("de.elteLio.allInOne.alarm"));

		// Network Status
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				super.onSignalStrengthsChanged(signalStrength);
				// level keeps 0 when parsing or classification fails; the final value, from 0 to
				// 4, is stored and sent below.
				int level = 0;

				if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) { // LTE
					// On LTE the tenth space-separated token of the SignalStrength string is
					// parsed into LteRsrp. It is bucketed as >= -95 to 4, >= -105 to 3, >= -115 to
					// 2 and >= -999 to 1; anything lower gives 0. Fewer tokens, or a token that is
					// not a number, leaves 0.
					String[] parts = signalStrength.toString().split(" ");
					if (parts.length > 9) {
						try {
							int LteRsrp = Integer.parseInt(parts[9]);

							if (LteRsrp >= -95) {
								level = 4;
							} else if (LteRsrp >= -105) {
								level = 3;
							} else if (LteRsrp >= -115) {
								level = 2;
							} else if (LteRsrp >= -999) {
								level = 1;
							} else {
								level = 0;
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}

				} else if (signalStrength.isGsm()) {
					// getGsmSignalStrength reports 0 to 31, or 99 for unknown. Example: 10 is at
					// least 8 but below 12, so it gives level 3, while 99 gives 0.
					int strength = signalStrength.getGsmSignalStrength();

					if ((strength <= 2) || (strength == 99)) {
						level = 0;
					} else if (strength >= 12) {
						level = 4;
					} else if (strength >= 8) {
						level = 3;
					} else if (strength >= 5) {
						level = 2;
					} else {
						level = 1;
					}

				} else { // CDMA
					int snr = signalStrength.getEvdoSnr();
					int cdmaDbm = signalStrength.getCdmaDbm();
					int cdmaEcio = signalStrength.getCdmaEcio();
					int levelDbm;
					int levelEcio;

					// An EVDO SNR of -1 is treated as no EVDO. The CDMA dBm and Ec/Io values are
					// bucketed separately and the lower bucket wins; for example, dBm -90 gives 2
					// and Ec/Io -100 gives 3, so the result is 2.
					if (snr == -1) { // No EVDO

						// Calculate Signal Level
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

						// Calculate Ecio Level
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

						// Use smaller viability level:
						if (levelDbm < levelEcio) {
							level = levelDbm;
						} else {
							level = levelEcio;
						}

					} else { // EVDO
						// EVDO SNR values 0 to 8 are paired into levels, so 7 or 8 gives 4 and 1
						// or 2 gives 1; any other value gives 0.
						if ((snr == 7) || (snr == 8)) {
							level = 4;
						} else if ((snr == 5) || (snr == 6)) {
							level = 3;
						} else if ((snr == 3) || (snr == 4)) {
							level = 2;
						} else if ((snr == 1) || (snr == 2)) {
							level = 1;
						} else {
							level = 0;
						}
					}
				}

				// The level is committed under signalStrengthKey before sendSignalStrength is
				// called.
				prefsEdit.putInt("signalStrengthKey", level);
				prefsEdit.commit();
				connection.sendSignalStrength(false);
			}
		};
		// Data connection state is also requested, but only the signal strength callback is
		// overridden.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		// Internet connection
		networkStateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The state is based only on the active network; a connected type other than WiFi,
				// WiMAX or mobile still counts as 0.
				ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				// 0 = none, 1 = WiFi/WiMAX, 2 = mobile
				int state = 0;
				NetworkInfo info = conMan.getActiveNetworkInfo();

				if (info != null && info.isConnected()) {
					if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_WIMAX) {
						state = 1;
					} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
						state = 2;
					}
				}

				Log.i("de.elteLio.pebbleGestureHandlerDebug", "Network changed called: " + state);
				prefsEdit.putInt("internetConnectionKey", state);
				prefsEdit.commit();

				// When the stored previous state lastInternetConnectionKey is 0 (also its default)
				// and a connection is now up, restartAlarms sends any overdue updates.
				if ((prefs.getInt("lastInternetConnectionKey", 0) == 0) && (state > 0)) {
					restartAlarms();
				}
				connection.sendInternetConnection(false);
			}
		};
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkStateReceiver, filter);

		// Battery
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctxt, Intent intent) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// Converts the raw level to a percentage; for example, level 45 with scale 100
				// gives 45, and level 3 with scale 4 gives 75.
				batteryPercentage = (int) ((float) level / (float) scale * 100);
				Log.i("de.elteLio.pebbleGestureHandlerDebug", "Read Battery: " + batteryPercentage);

				// The first reading that arrives while a watch is connected starts the update
				// alarms and the energy-saving schedule.
				if (!timersStarted && PebbleKit.isWatchConnected(service)) {
					restartAlarms();
					setNextEnergySavingAlarm();
					timersStarted = true;
				}
			}
		};
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
		// battery state right away.
		registerReceiver(batteryReceiver, batteryFilter);

		// Ringtone
		ringerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Stores the current mode from AudioManager rather than reading the intent extras.
				prefsEdit.putInt("ringerModeKey", am.getRingerMode());
				prefsEdit.commit();
				connection.sendRingMode(false);
			}
		};
		IntentFilter ringerFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
		registerReceiver(ringerReceiver, ringerFilter);

		// Calendar change observer
		calendarReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (PebbleKit.isWatchConnected(service)) {
					Log.i("de.elteLio.pebbleGestureHandlerDebug", "Received Calendar Event");
					if ((Util.isPlaying && prefs.getInt("whenPlayingKey", 2) == 1) || (!Util.isPlaying && prefs.getInt("whenNotPlayingKey", 0) == 1)) {
						calendarHandler.getCalendarEvents();
					}
				} else {
					prefsEdit.putBoolean("resendNextEventDue", true);
					prefsEdit.commit();
				}
			}
		};
		// PROVIDER_CHANGED with the content scheme reports content provider changes, which
		// triggers a calendar refresh whenever calendar mode is active.
		IntentFilter calendarFilter = new IntentFilter("android.intent.action.PROVIDER_CHANGED");
		calendarFilter.addDataScheme("content");
		registerReceiver(calendarReceiver, calendarFilter);

		// Pebble connect
		pebbleConnectReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i("de.elteLio.pebbleGestureHandlerDebug", "Pebble connected");

				// Sends overdue weather and battery data and reschedules both alarms, which the
				// disconnect receiver had cancelled.
				restartAlarms();

				// resendNextEventDue defaults to true, so the first connection also fetches
				// calendar events.
				if (prefs.getBoolean("resendNextEventDue", true)) {
					calendarHandler.getCalendarEvents();
				}

				if (prefs.getBoolean("enableGesturesKey", true)) {
					connection.sendEnableGestures(true);
				}

				connection.sendSignalStrength(false);
				connection.sendInternetConnection(false);
				connection.sendRingMode(false);
				connection.sendColorScheme(false);
				connection.sendVibrateOnConnect(false);
				connection.sendVibrateOnDisconnect(false);
				connection.sendVibrateHourly(false);
				connection.sendWeekDay(false);
				connection.sendHourFormat(false);
				connection.sendDateFormat(false);
			}
		};
		// Registered on the application context, which is why onDestroy unregisters it there.
		PebbleKit.registerPebbleConnectedReceiver(getApplicationContext(), pebbleConnectReceiver);

		// Pebble disconnect
		pebbleDisconnectReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i("de.elteLio.pebbleGestureHandlerDebug", "Pebble diconnected");
				// Stops the weather and battery alarms while no watch is connected; the connect
				// receiver brings them back through restartAlarms.
				alarm.cancelBatteryAlarm(service);
				alarm.cancelWeatherAlarm(service);
			}
		};
		PebbleKit.registerPebbleDisconnectedReceiver(getApplicationContext(), pebbleDisconnectReceiver);

		// Buttons
		dataReceiver = PebbleKit.registerReceivedDataHandler(this, new PebbleKit.PebbleDataReceiver(PebbleConnection.PEBBLE_APP_UUID) {
			@SuppressWarnings("deprecation")
			@Override
			public void receiveData(final Context context, final int transactionId, final PebbleDictionary data) {
				// The ACK goes out before the message is processed.
				PebbleKit.sendAckToPebble(getApplicationContext(), transactionId);
				Log.i("de.elteLio.pebbleGestureHandlerDebug", "Received something and sent ACK");

				// 94 = track change request, 95 = update request, 96 = day info request, 97 = watchface opened
				if (data.getUnsignedInteger(94) != null) {
					// Value 1 means next track and 2 means previous track. On KitKat, unless
					// alternativeMusicControlKey is set, an app-internal changeTrack broadcast is
					// sent with CHANGE_TRACK_KEY 0 for next or 1 for previous. Otherwise a media
					// button press is simulated.
					if (data.getUnsignedInteger(94).longValue() == 1L) {
						Util.playTone(2);

						if (Util.isKitKat() && !prefs.getBoolean("alternativeMusicControlKey", false)) {
							Intent intent = new Intent("de.elteLio.allInOne.changeTrack");
							intent.putExtra("CHANGE_TRACK_KEY", 0);
							Log.i("de.elteLio.pebbleGestureHandlerDebug", "Next Track, using RemoteController");
							sendBroadcast(intent);
						} else {
							synchronized (this) {
								Log.i("de.elteLio.pebbleGestureHandlerDebug", "Next Track, using Broadcast");
								// A key-down and then a key-up event are sent as ordered media
								// button broadcasts; the same intent is reused and only its key
								// event extra is replaced.
								Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
								i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
								sendOrderedBroadcast(i, null);
								i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
								sendOrderedBroadcast(i, null);
							}
						}

					} else if (data.getUnsignedInteger(94).longValue() == 2L) {

						Util.playTone(3);

						if (Util.isKitKat() && !prefs.getBoolean("alternativeMusicControlKey", false)) {
							Intent intent = new Intent("de.elteLio.allInOne.changeTrack");
							intent.putExtra("CHANGE_TRACK_KEY", 1);
							sendBroadcast(intent);
						} else {
							synchronized (this) {
								Log.i("de.elteLio.pebbleGestureHandlerDebug", "Prev Track, using Broadcast");
								Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
								i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
								sendOrderedBroadcast(i, null);
								i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
								sendOrderedBroadcast(i, null);
							}
						}
					}
				} else if (data.getUnsignedInteger(95) != null) {
					// Only the first key present, checked in the order 94, 95, 96, 97, is handled,
					// and each acts only on the values tested here.
					if (data.getUnsignedInteger(95).longValue() == 0L) {
						sendUpdate();
					}
				} else if (data.getUnsignedInteger(96) != null) {
					if (data.getUnsignedInteger(96).longValue() == 0L) {
						connection.sendWeekDay(true);
					}
				} else if (data.getUnsignedInteger(97) != null) {
					if (data.getUnsignedInteger(97).longValue() == 0L) {
						connection.watchfaceOpened();
					}
				}
			}
		});
	}

	/**
	 * Set the String representing the location (either address or latitude/longitude)
	 * 
	 * @param location
	 *            - The string representing a location. Can also be an address.
	 */
	public void setLocation(String location) {
		this.location = location;
		// The second line is refreshed only in update-times mode, because only that mode shows the
		// location.
		if (((Util.isPlaying && prefs.getInt("whenPlayingKey", 2) == 0) || (!Util.isPlaying && prefs.getInt("whenNotPlayingKey", 0) == 0))) {
			sendUpdateInformation();
		}
	}

	/**
	 * Shows a notification to the user, with a given String, that opens the location settings.
	 * 
	 * @param message
	 *            - The message to send to the notification
	 */
	public void showNotification(String message) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// Tapping the notification opens the system location source settings.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

		Notification noti = new Notification.Builder(this).setContentTitle(res.getString(R.string.weatherErrorTtitle)).setContentText(message).setAutoCancel(true)
				.setSmallIcon(R.drawable.noti_logo)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)).setContentIntent(pIntent).getNotification();

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The fixed ID 0 makes repeated calls replace one notification instead of stacking, and
		// autoCancel removes it when tapped.
		notificationManager.notify(0, noti);
	}

	public Alarm getAlarm() {
		return alarm;
	}

	/**
	 * onBind always returns the single binder built in onCreate, and bound clients use getService
	 * on it to reach this service instance directly.
	 */
	public class ServiceBinder extends Binder {
		PebbleService getService() {
			return PebbleService.this;
		}
	}
}
