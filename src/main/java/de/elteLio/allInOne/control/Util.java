package de.elteLio.allInOne.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Util {

	/**
	 * Collection of all classes, methods, keys and types which are used by all
	 * classes. This shared set of functions is needed when multiple components
	 * should communicate with each other, service & receiver, service &
	 * activity, service & watchface etc.
	 */
	public static final String LOG_TAG = "pebbleDebug";
	public static final String WATCHAPP_FILENAME = "PebbleAllInOne.pbw";

	public static final int CHUNKSIZE_BASALT = 800;
	public static final int CHUNKSIZE_CHALK = 1500;

	public static final String PEBBLE_LAUNCH_COMPONENT = "com.getpebble.android";
	public static final String PEBBLE_LAUNCH_ACTIVITY = PEBBLE_LAUNCH_COMPONENT + ".ui.UpdateActivity";

	/**
	 * These keys are shared with the watchface; a value changed here must also change on the watch
	 * side.
	 */
	public static final int musicControlNextKey = 1;
	public static final int musicControlPrevKey = 2;
	public static final int musicControlKey = 94;

	public static final int stopTransmissionKey = 92;
	public static final int requestImage = 93;
	public static final int requestUpdateKey = 95;
	public static final int watchfaceOpenedKey = 97;

	public static final String broadcastUpdateAction = "de.elteLio.allInOne.updateMusicInformation";
	public static final String broadcastChangeTrackAction = "de.elteLio.allInOne.changeTrack";

	public static final int WLAN_INTERNET = 1;
	public static final int MOBILE_INTERNET = 2;
	public static final int NO_INTERNET = 0;

	public static final int US_LOCALE = 0;
	public static final int EU_LOCALE = 1;

	public static final boolean isDark = true;
	public static final boolean isLocationAuto = true;
	public static final boolean isCelsius = true;

	public static final String minMaxTemperatureIndicator = "$";

	public static final int SUPPORTED_IMAGE_SIZE_BASALT = 5800;
	public static final int SUPPORTED_IMAGE_SIZE_CHALK = 5800;

	// The number of retries before resending current message
	public static final int SEND_RETRIES = 3;

	/*
	 * Shared preference keys
	 */
	public static final String iconColorKey = "iconColorBey";
	/**
	 * These strings are the names values are saved under in SharedPreferences. Changing one
	 * strands settings stored under the old string, even where the string differs from the
	 * constant's name.
	 */
	public static final String iconColorBWKey = "iconColorBWKey";
	public static final String textColorKey = "textColorKey";
	public static final String textColorBWKey = "textColorBWKey";
	public static final String timeColorKey = "timeColorKey";
	public static final String timeColorBWKey = "timeColorBWKey";
	public static final String backgroundColorKey = "backgroundColorKey";
	public static final String backgroundColorBWKey = "backgroundColorBWKey";

	public static final String playstateKey = "playstateKey";
	public static final String lastSecondTextKey = "lastSecondTextKey";
	public static final String resendNextEventDue = "resendNextEventDue";

	public static final String lastInternetConnectionKey = "lastInternetConnectionKey";
	public static final String updateDialogVersionKey = "updateDialogVersionKey";
	public static final String batteryIntervalKey = "batteryIntervalKey";

	public static final String ringerModeKey = "ringerModeKey";
	public static final String currentWeatherKey = "currentWeatherKey";

	public static final String backgroundImageBasaltKey = "backgroundImageBasaltKey";
	public static final String backgroundImageChalkKey = "backgroundImageBasaltChalkKey";
	public static final String signalStrengthKey = "signalStrengthKey";
	public static final String watchTypeKey = "watchTypeKey";

	public static final String titleKey = "titleKey";
	public static final String artistKey = "artistKey";
	public static final String changeTrackKey = "changeTrackKey";
	public static final String whenNotPlayingKey = "whenNotPlayingKey";
	public static final String whenPlayingKey = "whenPlayingKey";

	public static final String locationLongitudeKey = "locationLongitudeKey";
	public static final String locationLatitudeKey = "locationLatitudeKey";
	public static final String calendarKey = "calendarKey";
	public static final String internetConnectionKey = "internetConnectionKey";

	public static final String whenNotPlayingTimeZoneOffsetKey = "whenNotPlayingTimeZoneKey";
	public static final String onShakeTimeZoneOffsetKey = "onShakeTimeZoneKey";

	public static final String lastWeatherUpdateKey = "lastWeatherUpdateKey";
	public static final String lastBatteryUpdateKey = "lastBatteryUpdateKey";
	public static final String weatherIntervalKey = "weatherIntervalKey";
	public static final String energySavingModeKey = "energySavingModeKey";
	public static final String energySavingFromKey = "energySavingFromKey";
	public static final String energySavingToKey = "energySavingToKey";

	public static final String apiKeyKey = "apiKeyKey";
	public static final String timeFontKey = "timeFontKey";
	public static final String dateFormatKey = "dateFormatKey";
	public static final String firstStartKey = "firstStartKey";
	public static final String ratingDialogShownKey = "ratingDialogShownKey";
	public static final String onShakeKey = "onShakeKey";

	/*
	 * Divider for message that are sent to the watchface
	 */
	public static final String timeSeparatorString = "$" + (char) 0xA7;
	/**
	 * Both separators and minMaxTemperatureIndicator begin with "$", so a receiver has to look at
	 * the following character to tell them apart.
	 */
	public static final String timeZoneSeparatorString = "$&";

	/*
	 * Text types that can be sent to the watchfaces
	 */
	public enum TextType {
		Update,
		CurrentEvent,
		NextEvent,
		EventLocation,
		SecondTimeZone,
		Steps,
		Distance,
		ActiveTime,
		Sleep,
		DeepSleep
	}

	/*
	 * Types of possible watches
	 */
	public enum WatchType {
		Aplite,
		Basalt,
		Chalk
	}

	/*
	 * Value of whenPlayingKey that shows the music information
	 */
	public static final int whenPlayingMusicInformation = 0;

	/*
	 * Default colors for the watchface
	 */
	public static final int defaultColorBackground = 0b00010101;
	public static final int defaultColorText = 0b00111111;
	public static final int defaultColorIcon = 0b00111111;
	public static final int defaultColorTime = 0b00111111;

	/*
	 * Default colors for the BW watch
	 */
	public static final int defaultColorBackgroundBW = 0b00000000;
	public static final int defaultColorTextBW = 0b00000010;
	public static final int defaultColorIconBW = 0b00000010;
	public static final int defaultColorTimeBW = 0b00000010;

	/*
	 * Types of dates
	 */
	public static final int dateFormatDDotM = 0;
	public static final int dateFormatDMinusM = 1;
	public static final int dateFormatDSlashM = 2;
	public static final int dateFormatMDotD = 3;
	public static final int dateFormatMMinusD = 4;
	public static final int dateFormatMSlashD = 5;

	/*
	 * Different music player apps
	 */
	public static final int PowerAmpPlayer = 0;
	public static final int HTCPlayer = 1;
	public static final int LastFMPlayer = 2;
	public static final int WinampPlayer = 3;
	public static final int AmazonPlayer = 4;
	public static final int MiuiPlayer = 5;
	public static final int RealPlayer = 6;
	public static final int SonyPlayer = 7;
	public static final int RdioPlayer = 8;
	public static final int SamsungPlayer = 9;
	public static final int ApolloPlayer = 10;

	/*
	 * Services for retrieving weather information
	 */
	public static final int openWeatherMapProvider = 0;
	public static final int forecastProvider = 1;
	public static final int meteoBlueProvider = 2;

	/*
	 * Music control play states
	 */
	public static final int musicControlPlaystatePlaying = 3;
	public static final int musicControlPlaystatePause = 2;

	/*
	 * Supported icons
	 */
	public static final int vibrate = 1;
	public static final int ring = 2;
	public static final int silent = 0;

	public static final int clearDay = 0;
	public static final int clearNight = 1;
	public static final int cloudyDay = 2;
	public static final int cloudyNight = 3;
	public static final int clouds = 4;
	public static final int rain = 5;
	public static final int snow = 6;
	public static final int hail = 7;
	public static final int thunderstorm = 8;
	public static final int wind = 9;
	public static final int fog = 10;

	/*
	 * Additional information
	 */
	public static final int Humidity = 0;
	public static final int Signal = 1;
	public static final int Data = 2;
	public static final int CloudCover = 3;
	public static final int MinMaxTemp = 4;
	public static final int PrecipProbability = 5;
	public static final int WindSpeed = 1;
	public static final int WindDirection = 2;

	public static final int NoConnection = 0;
	public static final int Roaming = 3;

	/*
	 * Energy saving modes
	 */
	public static final int energySavingOn = 0;
	public static final int energySavingOff = 1;
	public static final int energySavingAuto = 2;
	/**
	 * This is a mutable static flag, and every component in the same process sees the same value.
	 */
	public static boolean isPlaying = false;

	/*
	 * Returns the watchType.
	 */
	public static WatchType getWatchType(Context context) {
		// The stored int is used as an ordinal of WatchType, so the enum order must not change.
		// With nothing stored, 0 gives Aplite, and a stored value outside 0..2 throws
		// ArrayIndexOutOfBoundsException.
		return WatchType.values()[PreferenceManager.getDefaultSharedPreferences(context).getInt(
			watchTypeKey, 0)];
	}

	/*
	 * Returns if current device runs KitKat
	 */
	public static boolean isKitKat() {
		// KitKat and Lollipop are exact API level matches; Marshmallow also stands for every later
		// release, which runs the Lollipop way.
		return Build.VERSION.SDK_INT == 19;
	}

	/*
	 * Returns if current device runs Lollipop
	 */
	public static boolean isLollipop() {
		return Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22;
	}
	
	/*
	 * Returns if current device runs Marshmallow or later
	 */
	public static boolean isMarshmallow() {
		return Build.VERSION.SDK_INT >= 23;
	}

	/*
	 * Formats minutes of the day to a time string, e.g 23:59 or 11:59 PM
	 */
	public static String minutesToString(int timeInMinutes, boolean use24hFormat) {
		// Values are not limited to one day. Calendar is lenient, so 1500 (25:00) rolls over and
		// prints as 01:00. The date part stays today's and is never shown.
		int hours = timeInMinutes / 60;
		int minutes = timeInMinutes % 60;
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hours);
		cal.set(Calendar.MINUTE, minutes);
		SimpleDateFormat sdf;
		if (use24hFormat) {
			// The locale fixes the output format. GERMAN gives plain HH:mm, and US gives the AM/PM
			// marker, e.g. 1439 -> "23:59" or "11:59 PM".
			sdf = new SimpleDateFormat("HH:mm", Locale.GERMAN);
		} else {
			sdf = new SimpleDateFormat("hh:mm aa", Locale.US);
		}
		return sdf.format(cal.getTime());
	}

	/*
	 * Determines based on the energy setting and timings if the update
	 * alarms can be activated, i.e. internet service etc.
	 */
	public static boolean canStartUpdateAlarms(SharedPreferences sharedPreferences) {
		boolean result = true;
		Log.i(Util.LOG_TAG, "Asked to check if alarms can be activated");
		// With no stored mode this falls back to energySavingOff. An unknown mode matches no case
		// and also returns true.
		switch (sharedPreferences.getInt(energySavingModeKey, energySavingOff)) {
		case energySavingOn:
			Log.i(Util.LOG_TAG, "Energysavings on - > can't activate");
			result = false;
			break;
		case energySavingOff:
			Log.i(Util.LOG_TAG, "Energysavings off - > can activate");
			result = true;
			break;
		case energySavingAuto:
			int from = sharedPreferences.getInt(energySavingFromKey, 22 * 60);
			int to = sharedPreferences.getInt(energySavingToKey, 360);
			Calendar cal = Calendar.getInstance();
			int currentTime = (cal.get(Calendar.HOUR_OF_DAY) * 60)
				+ cal.get(Calendar.MINUTE);
			// In auto mode the saving window is [from, to), in minutes of the day. When to < from
			// it wraps past midnight: with the defaults 1320 (22:00) and 360 (06:00), 03:00 = 180
			// and 23:55 = 1435 both block alarms, while 12:00 = 720 allows them.
			if (to < from) {
				if (currentTime < to) {
					Log.i(Util.LOG_TAG, "Case1");
					result = false;
				} else if (currentTime >= to && currentTime < from) {
					Log.i(Util.LOG_TAG, "Case2");
					result = true;
				} else {
					Log.i(Util.LOG_TAG, "Case3");
					result = false;
				}
			} else if (from < to) {
				if (currentTime < from) {
					Log.i(Util.LOG_TAG, "Case4");
					result = true;
				} else if (currentTime >= from && currentTime < to) {
					Log.i(Util.LOG_TAG, "Case5");
					result = false;
				} else {
					Log.i(Util.LOG_TAG, "Case6");
					result = true;
				}
			}
			break;
		}
		return result;
	}

	/*
	 * Generates a tone and plays it using AudioTrack
	 * 
	 * @param nrTimes how many times the tone should be played
	 * @param context activity context
	 */
	public static void playTone(int nrTimes, Context context) {
		double duration = 0.03; // seconds
		double freqOfTone = 2500; // hz
		double pause = 0.1;
		int sampleRate = 8000;

		// At 8000 Hz, 0.03 s of tone is 240 samples and 0.1 s of pause is 800, so one repetition
		// takes 1040 samples. A negative nrTimes throws NegativeArraySizeException here, before
		// the try block. Zero gives an empty buffer and a write of no data.
		double dnumSamples = (duration + pause) * nrTimes * sampleRate;
		// Use ceil to make sure the array isn't too small
		// Otherwise you might get an IndexOutOfBoundsException
		int numSamples = (int) Math.ceil(dnumSamples);
		double sample[] = new double[numSamples];
		byte generatedSnd[] = new byte[2 * numSamples];

		int index = 0;
		for (int numTone = 0; numTone < nrTimes; numTone++) {
			for (int i = 0; i < sampleRate * duration; i++) {
				// fill out the array
				sample[index] = Math.sin(2 * Math.PI * i * freqOfTone
					/ sampleRate);
				index++;
			}
			for (int i = 0; i < sampleRate * pause; i++) {
				sample[index] = 0;
				index++;
			}
		}
		// convert to 16 bit pcm sound array
		// assumes the sample buffer is normalised.
		int idx = 0;
		int i = 0;

		// The ramp spans the whole buffer, not each tone. For one tone it is 1040 / 20 = 52
		// samples, so only the start of the first beep fades in and only the end of the last fades
		// out.
		int ramp = numSamples / 20; // Amplitude ramp as a percent of sample
									// count

		AudioManager manager = (AudioManager) context
			.getSystemService(Context.AUDIO_SERVICE);
		int streamVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int streamMaxVolume = manager
			.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The amplitude follows the current music stream volume, so a muted music stream plays the
		// tone silently.
		float volumePercent = (float) streamVolume / streamMaxVolume;
		final int maxVolume = 32767;
		int realVolume = (int) (volumePercent * maxVolume);
		// Ramp amplitude up (to avoid clicks)
		for (i = 0; i < ramp; ++i) {
			double dVal = sample[i];
			// Ramp up to maximum
			short val = (short) ((dVal * realVolume * i / ramp));
			// in 16 bit wav PCM, first byte is the low order byte
			generatedSnd[idx++] = (byte) (val & 0x00ff);
			generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
		}
		// Max amplitude for most of the samples
		for (i = i; i < numSamples - ramp; ++i) {
			double dVal = sample[i];
			// scale to maximum amplitude
			short val = (short) ((dVal * realVolume));
			// in 16 bit wav PCM, first byte is the low order byte
			generatedSnd[idx++] = (byte) (val & 0x00ff);
			generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
		}

		// Ramp amplitude down
		for (i = i; i < numSamples; ++i) {
			double dVal = sample[i];
			// Ramp down to zero
			short val = (short) ((dVal * realVolume * (numSamples - i) / ramp));
			// in 16 bit wav PCM, first byte is the low order byte
			generatedSnd[idx++] = (byte) (val & 0x00ff);
			generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
		}
		AudioTrack audioTrack = null;
		try {
			int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// This uses the same STREAM_MUSIC stream whose volume set the amplitude above.
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize, AudioTrack.MODE_STREAM);
			// In MODE_STREAM, write queues data into a started track, so play comes first.
			audioTrack.play(); // Play the track
			audioTrack.write(generatedSnd, 0, generatedSnd.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The track is released even when creating it or writing to it threw.
		if (audioTrack != null) {
			audioTrack.release();
		}
	}

	/**
	 * List of language codes that are not supported by the pebble watch.
	 */
	public static final List<String> unsupportedLanguages = new ArrayList<String>() {
		{
			// The entries are three-letter ISO 639 codes, so a two-letter language code will never
			// match.
			add("zho");
			add("jpn");
			add("kor");
			add("khm");
			add("mya");
			add("lao");
			add("tha");
			add("sin");
			add("mal");
			add("tel");
			add("tam");
			add("ben");
			add("hin");
			add("nep");
			add("amh");
			add("fas");
			add("ara");
			add("urd");
			add("heb");
			add("hye");
			add("kat");
			add("ukr");
			add("srp");
			add("rus");
			add("mon");
			add("mkd");
			add("kaz");
			add("kir");
			add("bul");
			add("ell");
		}
	};
}
