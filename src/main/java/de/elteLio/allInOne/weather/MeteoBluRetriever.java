package de.elteLio.allInOne.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseIntArray;

import de.elteLio.allInOne.control.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Builds a WeatherResult from meteoblue's semicolon-separated text feed, read line by line. The
 * line after "<station>" supplies a time shift in field 7 and sunrise and sunset times in fields 8
 * and 9. From these come the target date and hour strings for the station's local time. Rows of 18
 * fields are hourly data. The row matching today's date and current hour sets the current
 * conditions. Other rows between 8 and 18 o'clock feed today's min and max or per-day lists for
 * the next three days, which are reduced to a most common icon and a min and max. Errors in the
 * network call or parsing give null.
 */
public class MeteoBluRetriever implements IWeatherRetriever {
    /**
     * Set at the start of getWeather and read by the date helpers for their locale, so those
     * helpers work only during a getWeather call.
     */
    private Context context;

    @Override
    public WeatherResult getWeather(String lat, String lon, Context context) {
        this.context = context;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref.getString(Util.apiKeyKey, "").isEmpty())
            return null;
        HttpURLConnection urlConnection = null;

        long dateSunrise = 0;
        long dateSunset = 0;

        List<List<Integer>> icons = new ArrayList<>();
        List<List<Double>> temps = new ArrayList<>();
        WeatherResult result = new WeatherResult();
        try {
            URL u = new URL("https://my.meteoblue.com/dataApi/dispatch.pl?apikey=" + sharedPref.getString(Util.apiKeyKey, "") + "&mac=feed&type=proWeather&paramtype=datafeed&lat=" + lat + "&lon=" + lon);
            Log.i(Util.LOG_TAG, "Query Weather: " + lat + "," + lon);
            urlConnection = (HttpURLConnection) u.openConnection();

            // No response code is checked. For error codes, getInputStream throws an IOException,
            // which ends in a null result.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            // These are starting values for the running min and max. If no row from today's 8 to
            // 18 window is seen, 100 and -100 are stored as they are.
            int min_now = 100;
            int max_now = -100;
            String line;
            String[] linearr;
            // Stays null until the station line is read, so hourly rows before it are ignored.
            String[] stringsToSearch = null;
            while ((line = reader.readLine()) != null) {
                linearr = line.split(";");
                if (line.equals("<station>")) {
                    // The station data is taken from the line directly after the tag. If the
                    // stream ends there, split throws a NullPointerException and the result is
                    // null.
                    line = reader.readLine();
                    linearr = line.split(";");
                    //Calculate sunrise and sunset
                    dateSunrise = getDateInMillis(linearr[8], linearr[7]);
                    dateSunset = getDateInMillis(linearr[9], linearr[7]);
                    Log.i(Util.LOG_TAG, "Calculated sun dates: " + dateSunrise + " : " + dateSunset);
                    stringsToSearch = getMeteoBlueWeatherString(linearr[7]);
                } else if (stringsToSearch != null && linearr.length == 18) {
                    // Matching is by exact text, so the feed's hour must be zero-padded like the
                    // HH format, for example "09".
                    if (linearr[0].equals(stringsToSearch[0]) && linearr[2].equals(stringsToSearch[1])) {
                        //Found next weather string
                        Log.i(Util.LOG_TAG, "Found next weather string: " + line);
                        int temp = ((int) Double.parseDouble(linearr[4].trim()));
                        Double windSpeed = Double.parseDouble(linearr[5].trim());
                        int windDirection = Integer.parseInt(linearr[6].trim());
                        int cloudCoverage = Integer.parseInt(linearr[8].trim());
                        int humidity = Integer.parseInt(linearr[15].trim());
                        // Unlike the other fields, the condition code is parsed without trim, so
                        // surrounding spaces make parseInt throw and the result null.
                        int condition = Integer.parseInt(linearr[17]);
                        // The current hour counts for today's min and max like the other rows.
                        if (Integer.parseInt(linearr[2]) >= 8 && Integer.parseInt(linearr[2]) <= 18) {
                            min_now = Math.min(min_now, temp);
                            max_now = Math.max(max_now, temp);
                        }
                        // Precipitation is read from the row one or two hours ahead, the same
                        // offset getNextHour gives the forecast.io retriever. The reader goes back
                        // afterwards, so those rows are read for min, max and forecast too.
                        reader.mark(4096);
                        // reset works only while at most 4096 characters were read since mark.
                        // Longer lines make it throw an IOException. A missing line gives a
                        // NullPointerException. Both end in a null result.
                        if (CommonWeatherUtils.getNextHour() == 1) line = reader.readLine();
                        else {
                            reader.readLine(); //Skip one hour
                            line = reader.readLine();
                        }
                        // Field 12 of the look-ahead row holds the chance of rain. The row's field
                        // count is not checked, so a short row throws
                        // ArrayIndexOutOfBoundsException.
                        linearr = line.split(";");
                        int probability = Integer.parseInt(linearr[12].trim());
                        reader.reset();
                        result.setTempCelsius(temp);
                        // Day or night is chosen from the current time against today's sunrise and
                        // sunset.
                        result.setState(convertMeteoBlueIcon(condition, dateSunrise, dateSunset));
                        result.setCloudCoverage(cloudCoverage);
                        result.setPrecipProbability(probability);
                        result.setHumidity(humidity);
                        result.setWindSpeedKMH(windSpeed);
                        result.setWindDirection(windDirection);
                    } else if (Integer.parseInt(linearr[2]) >= 8 && Integer.parseInt(linearr[2]) <= 18) {
                        if (linearr[0].equals(stringsToSearch[0])) { //Same day 8 - 18 o'Clock
                            //Today min
                            min_now = Math.min(min_now, ((int) Double.parseDouble(linearr[4].trim())));
                            //Today max
                            max_now = Math.max(max_now, ((int) Double.parseDouble(linearr[4].trim())));
                        } else if (linearr[0].equals(stringsToSearch[2])) { //Next day
                            // Each day's lists are created on that day's first row, so index d
                            // holds day d+1. This assumes the feed lists the days in date order.
                            if (icons.size() == 0) {
                                icons.add(new ArrayList<Integer>());
                                temps.add(new ArrayList<Double>());
                            }
                            // The forecast icons use the current time for day or night, not the
                            // row's hour. Late in the evening, daytime rows for later days
                            // therefore map to night states.
                            icons.get(0).add(convertMeteoBlueIcon(Integer.parseInt(linearr[17]), dateSunrise, dateSunset));
                            temps.get(0).add(Double.parseDouble(linearr[4].trim()));
                        } else if (linearr[0].equals(stringsToSearch[3])) { //Second next day
                            if (icons.size() == 1) {
                                icons.add(new ArrayList<Integer>());
                                temps.add(new ArrayList<Double>());
                            }
                            icons.get(1).add(convertMeteoBlueIcon(Integer.parseInt(linearr[17]), dateSunrise, dateSunset));
                            temps.get(1).add(Double.parseDouble(linearr[4].trim()));
                        } else if (linearr[0].equals(stringsToSearch[4])) { //Third next day
                            if (icons.size() == 2) {
                                icons.add(new ArrayList<Integer>());
                                temps.add(new ArrayList<Double>());
                            }
                            icons.get(2).add(convertMeteoBlueIcon(Integer.parseInt(linearr[17]), dateSunrise, dateSunset));
                            temps.get(2).add(Double.parseDouble(linearr[4].trim()));
                        }
                    }
                }
            }
            reader.close();
            //Create our forecast
            ArrayList<Integer> forecast_icons = new ArrayList<>();
            ArrayList<Integer> forecast_mins = new ArrayList<>();
            ArrayList<Integer> forecast_maxs = new ArrayList<>();
            // The forecast is filled only when all three days were seen. Otherwise empty lists are
            // stored.
            if (icons.size() == 3) {
                for (int d = 0; d < 3; d++) {
                    //Get most common icon and the min and max temps
                    forecast_icons.add(getMode(icons.get(d)));
                    // Like the current temperature, these values are truncated by intValue: 21.7
                    // becomes 21.
                    forecast_mins.add(Collections.min(temps.get(d)).intValue());
                    forecast_maxs.add(Collections.max(temps.get(d)).intValue());
                    Log.i(Util.LOG_TAG, "Min" + d + ": " + String.valueOf(forecast_mins.get(d)));
                    Log.i(Util.LOG_TAG, "Max" + d + ": " + String.valueOf(forecast_maxs.get(d)));
                    Log.i(Util.LOG_TAG, "Icon" + d + ": " + String.valueOf(forecast_icons.get(d)));
                }
            }
            result.setTempMinCelsius(min_now);
            result.setTempMaxCelsius(max_now);
            result.setForecastIcons(forecast_icons);
            result.setForecastMinsCelsius(forecast_mins);
            result.setForecastMaxsCelsius(forecast_maxs);
        } catch (IOException | SecurityException | NullPointerException | NumberFormatException e) {
            Log.i(Util.LOG_TAG, "Error on retrieving weather MeteoBlue");
            result = null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        }
        return result;
    }

    /**
     * Returns today's station-local time of day as epoch millis. It formats the local date (now
     * plus the shift, printed in UTC) and appends time. It parses the whole as UTC and then
     * subtracts the shift. With a shift of 2.0 and time 06:30, the result is 04:30 UTC on the
     * local date.
     */
    private long getDateInMillis(String time, String timeShift) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm", context.getResources().getConfiguration().locale);
        SimpleDateFormat dfor = new SimpleDateFormat("yyyy-MM-dd", context.getResources().getConfiguration().locale);
        // With lenient parsing off, an out-of-range time such as 25:10 throws ParseException
        // instead of rolling over.
        dateFormatter.setLenient(false);
        Date sunset;
        Double shift = getShift(timeShift);
        long result = 0;
        try {
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            dfor.setTimeZone(TimeZone.getTimeZone("UTC"));
            //Combine the current local date with the given time and shift it back to UTC
            sunset = dateFormatter.parse(dfor.format(new Date(System.currentTimeMillis() + ((int) (shift * 60 * 60 * 1000)))) + "-" + time);
            // The shift is applied in int millis. This is enough for whole-day offsets, since 14
            // hours is 50,400,000.
            result = sunset.getTime() - ((int) (shift * 60 * 60 * 1000));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // On a parse error this stays 0. With sunrise and sunset both 0, every current time counts
        // as at or after sunset, so convertMeteoBlueIcon picks night states.
        return result;
    }

    private double getShift(String timeShift) {
        // The code drops the last character and the first three characters, or the first four when
        // index 4 holds '-'. The remainder must then parse as a decimal number of hours; a leading
        // '+' or '-' is accepted. Other text throws NumberFormatException, which getWeather turns
        // into null.
        Double shift = Double.parseDouble(timeShift.charAt(4) == '-' ? timeShift.substring(4, timeShift.length() - 1) : timeShift.substring(3, timeShift.length() - 1));
        Log.i(Util.LOG_TAG, "TimeShift: " + shift);
        return shift;
    }

    /**
     * Returns the local date [0] and hour [1] to find the current row, then the dates of the next
     * three days [2] to [4].
     */
    private String[] getMeteoBlueWeatherString(String timeShift) {
        String[] result = new String[5];
        Double shift = getShift(timeShift);
        SimpleDateFormat dfor = new SimpleDateFormat("dd.MM.yyyy", context.getResources().getConfiguration().locale);
        SimpleDateFormat hfor = new SimpleDateFormat("HH", context.getResources().getConfiguration().locale);
        dfor.setTimeZone(TimeZone.getTimeZone("UTC"));
        hfor.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The start of the current UTC hour plus the shift is printed in UTC, which gives the
        // station's wall-clock time. At 23:20 UTC with a shift of 2.0 this is 01:00 the next day,
        // so result[0] is tomorrow's date and result[1] is "01".
        long now = (CommonWeatherUtils.getHourSeconds(false) * 1000) + ((int) (shift * 60 * 60 * 1000));
        result[0] = dfor.format(new Date(now));
        result[1] = hfor.format(new Date(now));
        result[2] = dfor.format(new Date(now + 24 * 60 * 60 * 1000));
        result[3] = dfor.format(new Date(now + 2 * 24 * 60 * 60 * 1000));
        result[4] = dfor.format(new Date(now + 3 * 24 * 60 * 60 * 1000));
        Log.i(Util.LOG_TAG, "Search for: " + result[0] + " : " + result[1]);
        return result;
    }

    //Maps the MeteoBlue icon code to the weather state of the app
    private int convertMeteoBlueIcon(int icon, long dateSunrise, long dateSunset) {
        // Night means before sunrise or at or after sunset; the day states are used in between.
        long currentMillis = System.currentTimeMillis();
        // Codes below 1 are treated like the clear codes.
        if (icon < 1)
            return (currentMillis < dateSunrise || currentMillis >= dateSunset) ? Util.clearNight : Util.clearDay;
        switch (icon) {
            case 1:
            case 2:
            case 3:
            case 13:
            case 14:
            case 15:
                return (currentMillis < dateSunrise || currentMillis >= dateSunset) ? Util.clearNight : Util.clearDay;
            case 4:
            case 5:
            case 6:
            case 7:
                return (currentMillis < dateSunrise || currentMillis >= dateSunset) ? Util.cloudyNight : Util.cloudyDay;
            case 8:
            case 9:
            case 19:
            case 20:
            case 21:
            case 22:
                return Util.clouds;
            case 23:
            case 25:
            case 31:
            case 33:
                return Util.rain;
            case 10:
            case 11:
            case 12:
            case 27:
            case 28:
            case 30:
                return Util.thunderstorm;
            case 24:
            case 26:
            case 29:
            case 32:
            case 34:
            case 35:
                return Util.snow;
            case 16:
            case 17:
            case 18:
                return Util.fog;
        }
        // Codes above those listed fall back to clearDay regardless of the time of day.
        return Util.clearDay;
    }

    /**
     * Returns the most frequent value, or -1 for an empty list. For [3, 3, 5] it returns 3, since
     * 3 is counted twice and 5 once.
     */
    private int getMode(List<Integer> vals) {
        // Build map where the element is key and number of occurrences is value
        SparseIntArray elements = new SparseIntArray();
        Set<Integer> keys = new HashSet<>();
        for (int element : vals) {
            keys.add(element);
            // -1 is used as the absence marker, which works because stored counts are never below
            // 1.
            if (elements.get(element, -1) != -1) {
                elements.put(element, elements.get(element) + 1);
            } else {
                elements.put(element, 1);
            }
        }

        // Iterate through map keys and find element with greatest number of occurrences
        int mode = -1;
        int max = 0;

        // Because of the strict comparison, a tie keeps whichever key the HashSet yields first, so
        // tied modes are not chosen in list order.
        for (int key : keys) {
            if (elements.get(key) > max) {
                mode = key;
                max = elements.get(key);
            }
        }

        return mode;
    }
}
