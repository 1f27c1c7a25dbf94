/*
 * Passes app settings and phone state to a Pebble watch app. Most send methods read a value from
 * the default shared preferences, pack it into an AllInOneDictionary under one of the integer keys
 * declared here, and pass it to a single MessageManager through offer. The class is a singleton
 * created on first use, so getInstance must run before any other instance member: it stores the
 * Context that the constructor and every later method rely on, and each call replaces that
 * Context. The constructor starts the manager's thread and registers ack and nack receivers that
 * forward transaction IDs to it. Background images are split into a part index, a begin message,
 * data chunks and an end message.
 */
package de.elteLio.allInOne.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.getpebble.android.kit.PebbleKit;
import com.google.gson.Gson;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.control.Util;
import de.elteLio.allInOne.weather.WeatherResult;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class PebbleConnection {

    /**
     * Static and replaced on every getInstance call, so the constructor and all instance methods
     * use whichever Context was passed most recently, not necessarily the one the singleton was
     * built with.
     */
    private static Context context;

    /**
     * Identifies the watch app: showApp uses it to launch the app, and the ack and nack receivers
     * use it to filter incoming transactions.
     */
    public static final UUID PEBBLE_APP_UUID = UUID.fromString("f31847fe-e0e9-4c05-8d88-c6df3f81727b");

    /**
     * Set by the first getInstance call and never cleared by the code here.
     */
    private static PebbleConnection instance = null;

    //Watch Key defines
    public static final int WEATHER_KEY = 0;
    /**
     * Dictionary keys for the messages this class sends. Keys 1, 7 and 13 are not declared, and
     * the values do not follow declaration order (20 to 23 sit between 6 and 8).
     */
    public static final int SEC_WEATHER_KEY = 2;
    public static final int BATTERY_KEY = 3;
    public static final int RING_MODE_KEY = 4;
    public static final int UPPER_TEXT_KEY = 5;
    public static final int LOWER_TEXT_KEY = 6;
    public static final int SECOND_UPPER_TEXT_KEY = 20;
    public static final int SECOND_LOWER_TEXT_KEY = 21;
    public static final int PHONE_PERCENTAGE_TEXT_KEY = 22;
    public static final int WATCH_PERCENTAGE_TEXT_KEY = 23;
    public static final int VIBRATE_ON_CONNECT_KEY = 8;
    public static final int VIBRATE_ON_DISCONNECT_KEY = 9;
    public static final int TEMP_KEY = 10;
    public static final int SIGNAL_STRENGTH_KEY = 11;
    public static final int WEEKDAYS_KEY = 12;
    public static final int GESTURES_ENABLE_KEY = 14;
    public static final int INTERNET_CONNECTION_KEY = 15;
    public static final int VIBRATE_HOURLY_KEY = 16;
    public static final int COLOR_SCHEME_KEY = 17;
    public static final int DATE_FORMAT_KEY = 18;
    public static final int FORECAST_KEY = 19;
    public static final int ENERGY_SAVING_FROM_KEY = 24;
    public static final int ENERGY_SAVING_TO_KEY = 25;
    public static final int BACKGROUND_COLOR_KEY = 26;
    public static final int TIME_COLOR_KEY = 27;
    public static final int ICON_COLOR_KEY = 28;
    public static final int TEXT_COLOR_KEY = 29;

    /**
     * Keys of the image transfer in sendImage: a part index, then BEGIN with the byte count, the
     * DATA chunks, and END.
     */
    public static final int NETDL_DATA_KEY = 30;
    public static final int NETDL_BEGIN_KEY = 31;
    public static final int NETDL_END_KEY = 32;
    public static final int USE_BACKGROUND_IMAGE_KEY = 33;
    public static final int USE_BACKGROUND_OVER_STATUS_TEXT = 34;
    public static final int NETDL_IMAGE_PART_KEY = 35;
    public static final int FONT_KEY = 36;

    //connection helper
    private final MessageManager messageManager;
    /**
     * Strings longer than this are cut to MAX_MESSAGE_LENGTH - 1 characters, so a 62-character
     * string passes unchanged and a 70-character one arrives as 61.
     */
    private final int MAX_MESSAGE_LENGTH = 62;
    /**
     * Default shared preferences of the Context current at construction. Most send methods read
     * them, and sendSecondTextInformation and sendWeather also write to them.
     */
    private final SharedPreferences prefs;


    //singleton
    private PebbleConnection() {
        // Uses the static context, which getInstance assigns before it calls this constructor.
        messageManager = new MessageManager(context);
        // The manager runs on its own thread, started once when the singleton is created; sends
        // may follow at once, so the thread's handler is waited for.
        new Thread(messageManager).start();
        messageManager.awaitHandler();

        //set Ackhandler
        PebbleKit.PebbleAckReceiver ackReceiver = new PebbleKit.PebbleAckReceiver(PEBBLE_APP_UUID) {
            @Override
            public void receiveAck(Context context, int transactionId) {
                messageManager.notifyAckReceivedAsync(transactionId);
            }
        };
        PebbleKit.registerReceivedAckHandler(context, ackReceiver);

        //set NackHandler
        PebbleKit.PebbleNackReceiver nackReceiver = new PebbleKit.PebbleNackReceiver(PEBBLE_APP_UUID) {

            @Override
            public void receiveNack(Context context, int transactionId) {
                messageManager.notifyNackReceivedAsync(transactionId);
            }
        };
        PebbleKit.registerReceivedNackHandler(context, nackReceiver);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Stores the given Context before the null check, so even when the instance already exists,
     * this call switches every method to the new Context.
     */
    public static PebbleConnection getInstance(Context context) {
        PebbleConnection.context = context;

        if (instance == null) {
            instance = new PebbleConnection();
        }

        return instance;
    }

    /**
     * Static and independent of the singleton, so it works before getInstance has been called.
     */
    public static void showApp(Context applicationContext) {
        PebbleKit.startAppOnPebble(applicationContext, PebbleConnection.PEBBLE_APP_UUID);
    }

    /**
     * Both strings must be non-null because length() is called on them. Each is truncated
     * separately, then both are offered in one dictionary with force false.
     */
    public void sendTextInformation(String upper, String lower) {
        Log.i(Util.LOG_TAG, "Send Text " + upper + "," + lower);

        if (upper.length() > MAX_MESSAGE_LENGTH) upper = upper.substring(0, MAX_MESSAGE_LENGTH - 1);
        if (lower.length() > MAX_MESSAGE_LENGTH) lower = lower.substring(0, MAX_MESSAGE_LENGTH - 1);

        AllInOneDictionary data = new AllInOneDictionary();
        data.addString(UPPER_TEXT_KEY, upper);
        data.addString(LOWER_TEXT_KEY, lower);
        messageManager.offer(data, false);
    }

    /**
     * Applies the same truncation as sendTextInformation but uses the second pair of keys. A
     * 70-character upper text and "abc" as lower text store 61 + 3 = 64 characters in the
     * preference.
     */
    public void sendSecondTextInformation(String upper, String lower) {
        Log.i(Util.LOG_TAG, "Send Second Text " + upper + "," + lower);

        if (upper.length() > MAX_MESSAGE_LENGTH) upper = upper.substring(0, MAX_MESSAGE_LENGTH - 1);
        if (lower.length() > MAX_MESSAGE_LENGTH) lower = lower.substring(0, MAX_MESSAGE_LENGTH - 1);

        AllInOneDictionary data = new AllInOneDictionary();
        data.addString(SECOND_UPPER_TEXT_KEY, upper);
        data.addString(SECOND_LOWER_TEXT_KEY, lower);
        messageManager.offer(data, false);

        // Written after offer, so the preference holds the truncated text regardless of whether
        // delivery succeeds.
        prefs.edit().putString(Util.lastSecondTextKey, upper + lower).apply();
    }

    /**
     * The status goes through generalSendInt, so only its low eight bits reach the dictionary.
     */
    public void sendBatteryInformation(int status, boolean force) {
        generalSendInt(BATTERY_KEY, status, force);
    }

    /**
     * Reads the stored ringer mode rather than asking AudioManager; RINGER_MODE_NORMAL applies
     * only when nothing has been saved.
     */
    public void sendRingMode(boolean force) {
        int status = prefs.getInt(Util.ringerModeKey, AudioManager.RINGER_MODE_NORMAL);
        generalSendInt(RING_MODE_KEY, status, force);
    }

    public void sendWeather(boolean isNewWeather) {
        // Gson returns null for the empty default, so with no saved weather the method sends
        // nothing and leaves the update time unchanged.
        WeatherResult result = new Gson().fromJson(prefs.getString(Util.currentWeatherKey, ""), WeatherResult.class);
        if(result != null) {
            AllInOneDictionary data = new AllInOneDictionary();

            // Defaults to Celsius. The flag picks the units for the forecast, the current
            // temperature, the min/max text and the wind speed.
            boolean useCelsius = prefs.getBoolean(context.getString(R.string.temperature_unit_key), true);

            String forecastFormatted = "";

            Locale locale;
            // Languages listed in Util.unsupportedLanguages get US English day names, the same
            // fallback sendWeekDay uses.
            if (Util.unsupportedLanguages.contains(context.getResources().getConfiguration().locale.getISO3Language())) {
                locale = new Locale("en", "US");
            } else {
                locale = context.getResources().getConfiguration().locale;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("EE", locale);

            // The forecast is added only when there are exactly three icons; otherwise
            // FORECAST_KEY is left out. Each day becomes icon;min/max;weekday, and the days are
            // joined by ";" with no trailing separator, giving nine fields.
            if (result.getForecastIcons().size() == 3) {
                for (int i = 0; i < 3; i++) {
                    forecastFormatted += result.getForecastIcons().get(i);
                    forecastFormatted += ";";

                    if (useCelsius) {
                        forecastFormatted += result.getForecastMinsCelsius().get(i) + "/" + result.getForecastMaxsCelsius().get(i);
                    } else {
                        forecastFormatted += result.getForecastMinsFahrenheit().get(i) + "/" + result.getForecastMaxsFahrenheit().get(i);
                    }

                    forecastFormatted += ";";
                    // Day i is labelled with the weekday i + 1 days from now. For i = 2 that adds
                    // 3 * 86,400,000 = 259,200,000 ms, which still fits in an int.
                    forecastFormatted += sdf.format(new Date(System.currentTimeMillis() + (i + 1) * 24 * 60 * 60 * 1000));

                    if (i < 2) {
                        forecastFormatted += ";";
                    }
                }

                data.addString(FORECAST_KEY, forecastFormatted);
            }

            int icon = result.getState();

            // The state is narrowed to a byte, so only its low eight bits are kept.
            data.addUint8(WEATHER_KEY, (byte) icon);

            String tempString;
            if (useCelsius) {
                tempString = result.getTempCelsius() + "°C";
            } else {
                tempString = result.getTempFahrenheit() + "°F";
            }
            data.addString(TEMP_KEY, tempString);
            Log.i(Util.LOG_TAG, "Weather Temp: " + tempString);


            String secondWeatherData = "";
            // Prints at most two fraction digits: 7.5 stays 7.5 and 12.0 becomes 12. No unit is
            // appended to the wind speed.
            DecimalFormat df = new DecimalFormat("##.##");

            // Chooses the second weather text. With no stored choice it shows the min/max
            // temperature, and a value that matches no case leaves the text empty.
            int textDataNumber = prefs.getInt(context.getString(R.string.weather_text_key), Util.MinMaxTemp);

            switch (textDataNumber) {
                //humidity
                case Util.Humidity:
                    secondWeatherData = result.getHumidity() + "%";
                    break;
                //windSpeed
                case Util.WindSpeed:
                    if (useCelsius) {
                        secondWeatherData = df.format(result.getWindSpeedKMH());
                    } else {
                        secondWeatherData = df.format(result.getWindSpeedMPH());
                    }
                    break;
                //windBearing
                case Util.WindDirection:
                    secondWeatherData = result.getWindDirection();
                    break;
                //cloudCover
                case Util.CloudCover:
                    // A cloud coverage of -1 falls back to the min/max text; the precipitation
                    // case below does the same.
                    if (result.getCloudCoverage() == -1) {
                        if (useCelsius) {
                            secondWeatherData = Util.minMaxTemperatureIndicator + result.getTempMinCelsius() + "/" + result.getTempMaxCelsius();
                        } else {
                            secondWeatherData = Util.minMaxTemperatureIndicator + result.getTempMinFahrenheit() + "/" + result.getTempMaxFahrenheit();
                        }
                    } else {
                        secondWeatherData = result.getCloudCoverage() + "%";
                    }
                    break;
                //minMaxTemperature
                case Util.MinMaxTemp:
                    if (useCelsius) {
                        secondWeatherData = Util.minMaxTemperatureIndicator + result.getTempMinCelsius() + "/" + result.getTempMaxCelsius();
                    } else {
                        secondWeatherData = Util.minMaxTemperatureIndicator + result.getTempMinFahrenheit() + "/" + result.getTempMaxFahrenheit();
                    }
                    break;
                //precipProbability
                case Util.PrecipProbability:
                    if (result.getPrecipProbability() == -1) {
                        if (useCelsius) {
                            secondWeatherData = Util.minMaxTemperatureIndicator + result.getTempMinCelsius() + "/" + result.getTempMaxCelsius();
                        } else {
                            secondWeatherData = Util.minMaxTemperatureIndicator + result.getTempMinFahrenheit() + "/" + result.getTempMaxFahrenheit();
                        }
                    } else {
                        secondWeatherData = result.getPrecipProbability() + "%";
                    }
                    break;
            }
            // SEC_WEATHER_KEY is added even when its text is empty, and the whole dictionary is
            // offered with force true.
            data.addString(SEC_WEATHER_KEY, secondWeatherData);

            messageManager.offer(data, true);

            Log.i(Util.LOG_TAG, "Send Sec Weather: " + secondWeatherData);
            Log.i(Util.LOG_TAG, "Send Weather Status: " + result.getState());

            // The update time is stored only for newly fetched weather, so re-sending cached data
            // leaves it unchanged.
            if (isNewWeather) {
                prefs.edit().putLong(Util.lastWeatherUpdateKey, System.currentTimeMillis()).apply();
            }
        }
    }

    public void sendVibrateOnConnect(boolean force) {
        boolean vibrate = prefs.getBoolean(context.getString(R.string.vibrate_on_connect_key), false);
        generalSendBool(VIBRATE_ON_CONNECT_KEY, vibrate, force);
    }

    public void sendVibrateOnDisconnect(boolean force) {
        boolean vibrate = prefs.getBoolean(context.getString(R.string.vibrate_on_disconnect_key), false);
        generalSendBool(VIBRATE_ON_DISCONNECT_KEY, vibrate, force);
    }

    public void sendVibrateHourly(boolean force) {
        boolean vibrate = prefs.getBoolean(context.getString(R.string.vibrate_hourly_key), false);
        generalSendBool(VIBRATE_HOURLY_KEY, vibrate, force);
    }

    public void sendSilentHours(boolean force) {
        int from = 0;
        int to = 0;

        // Mode 0 sends 0/0, mode 1 sends -1/-1, and mode 2 sends minutes of the day. Any other
        // mode falls through with 0/0, the same as mode 0.
        switch (prefs.getInt(Util.energySavingModeKey, Util.energySavingOff)) {
            case Util.energySavingOn:
                from = 0;
                to = 0;
                break;

            case Util.energySavingOff:
                from = -1;
                to = -1;
                break;

            //silent hours, stored as minutes of the day
            case Util.energySavingAuto:
                // The defaults 1320 and 360 stand for 22:00 and 06:00 (1320 / 60 = 22), a window
                // that crosses midnight.
                from = prefs.getInt(Util.energySavingFromKey, 1320);
                to = prefs.getInt(Util.energySavingToKey, 360);
                break;
        }

        AllInOneDictionary data = new AllInOneDictionary();
        // Signed 32-bit fields, so the -1 markers and minute values up to 1439 pass without
        // narrowing.
        data.addInt32(ENERGY_SAVING_FROM_KEY, from);
        data.addInt32(ENERGY_SAVING_TO_KEY, to);
        Log.i(Util.LOG_TAG, "Send EnergySavingDates From:" + from + " to:" + to);

        messageManager.offer(data, force);
    }

    public void sendSignalStrength(boolean force) {
        int status = prefs.getInt(Util.signalStrengthKey, 1);
        generalSendInt(SIGNAL_STRENGTH_KEY, status, force);
    }

    public void sendBackgroundColor(boolean force) {
        // Aplite uses the black-and-white keys and defaults, and every other watch type uses the
        // colour ones. The value goes out as a single byte, as in the three colour methods below.
        if (Util.getWatchType(context) == Util.WatchType.Aplite) {
            generalSendInt(BACKGROUND_COLOR_KEY, prefs.getInt(Util.backgroundColorBWKey, Util.defaultColorBackgroundBW), force);
        } else {
            generalSendInt(BACKGROUND_COLOR_KEY, prefs.getInt(Util.backgroundColorKey, Util.defaultColorBackground), force);
        }
    }

    public void sendTimeColor(boolean force) {
        if (Util.getWatchType(context) == Util.WatchType.Aplite) {
            generalSendInt(TIME_COLOR_KEY, prefs.getInt(Util.timeColorBWKey, Util.defaultColorTimeBW), force);
        } else {
            generalSendInt(TIME_COLOR_KEY, prefs.getInt(Util.timeColorKey, Util.defaultColorTime), force);
        }
    }

    public void sendIconColor(boolean force) {
        if (Util.getWatchType(context) == Util.WatchType.Aplite) {
            generalSendInt(ICON_COLOR_KEY, prefs.getInt(Util.iconColorBWKey, Util.defaultColorIconBW), force);
        } else {
            generalSendInt(ICON_COLOR_KEY, prefs.getInt(Util.iconColorKey, Util.defaultColorIcon), force);
        }
    }

    public void sendTextColor(boolean force) {
        if (Util.getWatchType(context) == Util.WatchType.Aplite) {
            generalSendInt(TEXT_COLOR_KEY, prefs.getInt(Util.textColorBWKey, Util.defaultColorTextBW), force);
        } else {
            generalSendInt(TEXT_COLOR_KEY, prefs.getInt(Util.textColorKey, Util.defaultColorText), force);
        }
    }

    public void sendInternetConnection(boolean force) {
        int status = prefs.getInt(Util.internetConnectionKey, Util.WLAN_INTERNET);
        generalSendInt(INTERNET_CONNECTION_KEY, status, force);
    }

    public void sendWeekDay() {
        String firstWeekdays = "";
        String secondWeekdays = "";

        DateFormatSymbols symbols;

        // Supported languages get the JVM default locale here, not the configuration locale the
        // condition checks.
        if (Util.unsupportedLanguages.contains(context.getResources().getConfiguration().locale.getISO3Language())) {
            symbols = new DateFormatSymbols(new Locale("en", "US"));
        } else {
            symbols = new DateFormatSymbols();
        }

        // getWeekdays is indexed by Calendar day (1 = Sunday through 7 = Saturday, index 0
        // unused), so Monday gets 0 and Sunday 6. In English the first string is
        // 0:Monday;1:Tuesday;2:Wednesday;3:Thursday;.
        String[] weekdays = symbols.getWeekdays();
        firstWeekdays += "0:" + weekdays[2] + ";";
        firstWeekdays += "1:" + weekdays[3] + ";";
        firstWeekdays += "2:" + weekdays[4] + ";";
        firstWeekdays += "3:" + weekdays[5] + ";";

        secondWeekdays += "4:" + weekdays[6] + ";";
        secondWeekdays += "5:" + weekdays[7] + ";";
        secondWeekdays += "6:" + weekdays[1] + ";";

        // The seven names go out as two messages under the same key, four and then three, each
        // entry prefixed with its index.
        AllInOneDictionary data = new AllInOneDictionary();
        data.addString(WEEKDAYS_KEY, firstWeekdays);
        messageManager.offer(data, true);

        Log.i(Util.LOG_TAG, "Send Weekdays: " + firstWeekdays);

        AllInOneDictionary data2 = new AllInOneDictionary();
        data2.addString(WEEKDAYS_KEY, secondWeekdays);
        messageManager.offer(data2, true);

        Log.i(Util.LOG_TAG, "Send Weekdays: " + secondWeekdays);
    }

    public void sendDateFormat(boolean force) {
        int dateFormat = prefs.getInt(Util.dateFormatKey, 0);
        generalSendInt(DATE_FORMAT_KEY, dateFormat, force);
    }

    public void sendFont(boolean force) {
        int timeFont = prefs.getInt(Util.timeFontKey, 0);
        generalSendInt(FONT_KEY, timeFont, force);
    }

    public void sendEnableGestures(boolean force) {
        // Reported as enabled only while Util.isPlaying is true and the preference is set; if
        // either is false, 0 is sent.
        boolean gesturesEnabled = Util.isPlaying && prefs.getBoolean(context.getString(R.string.enable_gestures_key), false);

        generalSendBool(GESTURES_ENABLE_KEY, gesturesEnabled, force);
    }

    public void sendUseBackgroundImage(boolean force) {
        boolean useBackgroundImage = prefs.getBoolean(context.getString(R.string.use_background_image_key), false);

        generalSendBool(USE_BACKGROUND_IMAGE_KEY, useBackgroundImage, force);

        // The flag is offered before the image, and the image is sent only when the flag is on.
        if (useBackgroundImage) sendImage();
    }

    public void sendUseBackgroundOverStatusText(boolean force) {
        // A bit field: the status option adds 1 and the text option adds 2, so both give 3 and
        // neither gives 0.
        byte value = 0;
        value += prefs.getBoolean(context.getString(R.string.background_over_status), false) ? (byte) 1 : (byte) 0;
        value += prefs.getBoolean(context.getString(R.string.background_over_text), false) ? (byte) 2 : (byte) 0;

        Log.d(Util.LOG_TAG, "Value was: " + value);

        generalSendInt(USE_BACKGROUND_OVER_STATUS_TEXT, value, force);
    }

    public void sendColorScheme(boolean force) {
        boolean colorScheme = prefs.getBoolean(context.getString(R.string.color_scheme_key), true);
        generalSendBool(COLOR_SCHEME_KEY, colorScheme, force);
    }

    public void sendPhonePercentageText(boolean force) {
        boolean value = prefs.getBoolean(context.getString(R.string.phone_percentage_text_key), false);
        generalSendBool(PHONE_PERCENTAGE_TEXT_KEY, value, force);
    }

    public void sendWatchPercentageText(boolean force) {
        boolean value = prefs.getBoolean(context.getString(R.string.watch_percentage_text_key), false);
        generalSendBool(WATCH_PERCENTAGE_TEXT_KEY, value, force);
    }

    /**
     * A boolean is sent as 1 or 0 in an unsigned 16-bit field.
     */
    private void generalSendBool(int key, boolean value, boolean force) {
        AllInOneDictionary data = new AllInOneDictionary();
        byte byteValue = (byte) (value ? 1 : 0);
        data.addUint16(key, (short) byteValue);
        messageManager.offer(data, force);
    }

    /**
     * The cast keeps only the low eight bits; for example, 300 becomes 44.
     */
    private void generalSendInt(int key, int value, boolean force) {
        AllInOneDictionary data = new AllInOneDictionary();
        data.addUint8(key, (byte) value);
        messageManager.offer(data, force);
    }

    /**
     * Once the manager has stopped, sendImage starts a complete image transfer.
     */
    public void stopTransmission() {
        messageManager.stopTransmission();

        sendImage();
    }

    public void sendImage() {
        String filenameUpper = "";
        // Only Basalt and Chalk have an image key; for any other watch type the name stays empty
        // and only an error is logged.
        if (Util.getWatchType(context) == Util.WatchType.Basalt) {
            filenameUpper = prefs.getString(Util.backgroundImageBasaltKey, "");
        } else if (Util.getWatchType(context) == Util.WatchType.Chalk) {
            filenameUpper = prefs.getString(Util.backgroundImageChalkKey, "");
        }

        if (!filenameUpper.isEmpty()) {
            // The lower half's file name is the upper name with UPPER replaced by LOWER. If the
            // name contains no UPPER, both parts read the same file.
            String filenameLower = filenameUpper.replace("UPPER", "LOWER");

            // Counts down, so part 1 (lower) is sent before part 0 (upper). If reading one part
            // fails, the error is printed and the loop goes on to the other part.
            for (int i = 1; i >= 0; i--) {
                FileInputStream in = null;
                String filename;
                if (i == 0) {
                    filename = filenameUpper;
                } else {
                    filename = filenameLower;
                }

                try {
                    in = context.openFileInput(filename);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] b = new byte[1024];
                    int bytesRead = 0;
                    while ((bytesRead = in.read(b)) != -1) {
                        bos.write(b, 0, bytesRead);
                    }
                    byte[] dataToSend = bos.toByteArray();

                    // Holding the manager's monitor keeps one part's index, begin, data and end
                    // offers together against any other code that synchronizes on the same object.
                    synchronized (messageManager) {
                        AllInOneDictionary data1 = new AllInOneDictionary();
                        data1.addInt8(NETDL_IMAGE_PART_KEY, (byte) i);
                        messageManager.offer(data1, true);

                        //send begin
                        AllInOneDictionary data = new AllInOneDictionary();
                        // BEGIN carries this part's total byte count; the DATA chunks below add up
                        // to exactly that number.
                        data.addUint32(NETDL_BEGIN_KEY, dataToSend.length);

                        Log.i(Util.LOG_TAG, "Send Image Size: " + dataToSend.length);

                        messageManager.offer(data, true);

                        int currentPos = 0;

                        int maxSize = 0;
                        if (Util.getWatchType(context) == Util.WatchType.Basalt) {
                            maxSize = Util.CHUNKSIZE_BASALT;
                        } else if(Util.getWatchType(context) == Util.WatchType.Chalk) {
                            maxSize = Util.CHUNKSIZE_CHALK;
                        }

                        // Sends chunks of maxSize bytes with a shorter last one: 5000 bytes with a
                        // size of 2000 go out as 2000, 2000 and 1000. Being a do-while, it still
                        // sends one empty chunk for an empty file.
                        do {
                            //send data
                            data = new AllInOneDictionary();

                            int begin = currentPos;
                            int end = currentPos + maxSize;

                            if (end > dataToSend.length) {
                                end = dataToSend.length;
                            }

                            byte[] payload = Arrays.copyOfRange(dataToSend, begin, end);

                            data.addBytes(NETDL_DATA_KEY, payload);

                            messageManager.offer(data, true);

                            currentPos = end;
                        } while (currentPos < dataToSend.length);


                        //send end
                        data = new AllInOneDictionary();
                        // END carries the value 0.
                        data.addUint16(NETDL_END_KEY, (short) 0);
                        messageManager.offer(data, true);

                        Log.d(Util.LOG_TAG, "Sent end of image");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closes the stream whether the read or the offers succeeded or failed.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            Log.e(Util.LOG_TAG, "Did not find image to send");
        }
    }

    /**
     * Unlike the other senders, this method checks the connection first and drops the dictionary
     * when no watch is connected.
     */
    public void sendRaw(AllInOneDictionary data) {
        if (PebbleKit.isWatchConnected(context)) {
            messageManager.offer(data, true);
        }
    }

    public void watchfaceOpened() {
        Log.i(Util.LOG_TAG, "watchface was opened");

        // Blocks the calling thread for 2000 ms before calling consumeAsync. An interrupt ends the
        // wait early and is only printed.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        messageManager.consumeAsync();
    }
}
