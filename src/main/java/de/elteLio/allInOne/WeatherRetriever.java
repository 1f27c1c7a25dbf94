/*
 * Fetches current weather and a three-day forecast for a latitude/longitude pair from one of three
 * web services and hands the outcome to PebbleConnection. doInBackground reads the unit and
 * provider preferences, then calls the matching getWeatherFrom method on the worker thread. Each
 * method fills a WeatherResult with a temperature, a state code, a second display string and three
 * forecast icons, minimums and maximums. The forecast.io and meteoblue paths fall back to
 * OpenWeatherMap when a caught exception ends them, and OpenWeatherMap falls back to fixed
 * placeholder values. onPostExecute then sends the result on the main thread together with the
 * unit letter.
 */
package de.elteLio.allInOne;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseIntArray;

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
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask whose two String parameters are latitude then longitude, and whose WeatherResult is
 * passed to onPostExecute.
 */
public class WeatherRetriever extends AsyncTask<String, Void, WeatherResult> {

    private static final String LOG_TAG = "de.elteLio.pebbleGestureHandlerDebug";

    private Context context;
    private SharedPreferences prefs;
    /**
     * Set in doInBackground before any provider call. The forecast.io URL,
     * convertMeteoBlueTemperature, the meteoblue wind speed and onPostExecute all read it, so it
     * keeps its default of true until the task has run.
     */
    private boolean isCelsius = true;
    /**
     * Obtained once in the constructor and used only in onPostExecute to send the finished result.
     */
    private PebbleConnection connection;

    public WeatherRetriever (Context context){
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        connection = PebbleConnection.getInstance(context);
    }

    //CALLED ON BACKGROUND
    @Override
    protected WeatherResult doInBackground(String... params) {
        // Celsius unless the preference says otherwise. When the key is unset, the default is
        // Celsius for every locale except one whose string form equals en_US.
        isCelsius = prefs.getBoolean("unitKey", !(context.getResources().getConfiguration().locale.toString().equalsIgnoreCase(Locale.US.toString())));
        // Provider index: 0 is OpenWeatherMap, 1 is forecast.io and 2 is meteoblue. Any other
        // stored value falls through to OpenWeatherMap, as index 0 does.
        switch(prefs.getInt("weatherProviderKey", 0)){
            case 0:
                return this.getWeatherFromOpenWeatherMap(params[0], params[1]);
            case 1:
                return this.getWeatherFromForecast(params[0], params[1]);
            case 2:
                return this.getWeatherFromMeteoBlue(params[0], params[1]);
            default:
                return this.getWeatherFromOpenWeatherMap(params[0], params[1]);
        }
    }

    //GET WEATHER FUNCTIONS
    private WeatherResult getWeatherFromOpenWeatherMap(String latitude, String longitude){
        // Makes two requests, one for current conditions and one for the daily forecast. Both
        // connections are declared outside the try so that the finally block can disconnect
        // whichever of them was opened.
        HttpURLConnection urlCurrentConnection = null;
        HttpURLConnection urlForecastConnection = null;
        WeatherResult result = new WeatherResult();

        try {
            //get current weather
            URL url = new URL("http://api.openweathermap.org/data/2.5/weather?lat=" + latitude + "&lon=" + longitude);
            Log.i(LOG_TAG, "Query Weather: " + url.toString());
            urlCurrentConnection = (HttpURLConnection) url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlCurrentConnection.getInputStream(), "UTF-8"));
            // Only the first line of the body is read, so the JSON is expected on a single line.
            String json = reader.readLine();
            JSONObject jsonObject = new JSONObject(json);

            JSONObject weather = jsonObject.getJSONArray("weather").getJSONObject(0);
            JSONObject main = jsonObject.getJSONObject("main");
            JSONObject wind = jsonObject.getJSONObject("wind");
            JSONObject clouds = jsonObject.getJSONObject("clouds");

            //get values
            String icon = weather.getString("icon");
            // Temperatures arrive in Kelvin. The conversion reads unitKey itself with a default of
            // true rather than using isCelsius.
            int temp = convertOpenWeatherMapTemperature(Double.valueOf(main.getDouble("temp")));
            Integer humidity = main.getInt("humidity");
            Double windspeed = wind.getDouble("speed");
            Integer cloudCover = clouds.getInt("all");
            int state = convertOpenWeatherMapIcon(icon);

            // When the unit preference is false, the wind speed is multiplied by 1.609344, the
            // number of kilometres in a mile.
            if(!prefs.getBoolean("unitKey", true)){
                windspeed *= 1.609344;
            }

            // Picks the second display value: 0 is humidity, 1 is wind speed with two decimals and
            // 2 is cloud cover. Value 3 is also written back to the preference as 1, so later runs
            // of every provider use wind speed. Values outside 0 to 3 leave the second string
            // unset.
            switch(prefs.getInt("secondWeahterKey", 1)){
                case 3:
                    prefs.edit().putInt("secondWeahterKey", 1).commit();
                    result.setSecondString(String.valueOf(windspeed));
                case 0:
                    result.setSecondString(String.valueOf(humidity) + "%");
                    break;
                case 2:
                    result.setSecondString(String.valueOf(cloudCover) + "%");
                    break;
                case 1:
                    result.setSecondString(String.format("%.2f", windspeed));
                    break;
            }

            Log.i(LOG_TAG, "Sec Weather: " + result.getSecondString() + " : " + prefs.getInt("secondWeahterKey", 1));
            result.setTemp(temp);
            result.setState(state);

            //get forecast
            url = new URL("http://api.openweathermap.org/data/2.5/forecast/daily?lat=" + latitude + "&lon=" + longitude + "&cnt=4&mode=json");
            Log.i(LOG_TAG, "Query Forecast Weather: " + url.toString());
            urlForecastConnection = (HttpURLConnection) url.openConnection();
            BufferedReader reader2 = new BufferedReader(new InputStreamReader(urlForecastConnection.getInputStream(), "UTF-8"));
            String forcecastJson = reader2.readLine();
            JSONObject forecastJsonObject = new JSONObject(forcecastJson);
            JSONArray forecastArray = forecastJsonObject.getJSONArray("list");

            List<Integer> icons = new ArrayList<Integer>();
            List<Integer> mins = new ArrayList<Integer>();
            List<Integer> maxs = new ArrayList<Integer>();

            // Each list gets exactly three entries in day order, one per pass. A forecast with
            // fewer than four entries throws JSONException, which sends control to the fallback.
            for(int i = 0; i < 3; i++){

                //get all forecast data
                icons.add(this.convertOpenWeatherMapIcon(forecastArray.getJSONObject(i+1).getJSONArray("weather").getJSONObject(0).getString("icon")));
                mins.add(this.convertOpenWeatherMapTemperature(forecastArray.getJSONObject(i + 1).getJSONObject("temp").getDouble("min")));
                maxs.add(this.convertOpenWeatherMapTemperature(forecastArray.getJSONObject(i + 1).getJSONObject("temp").getDouble("max")));
                Log.i(LOG_TAG, "Min" + i + ": " + mins.get(i));
                Log.i(LOG_TAG, "Max" + i + ": " + maxs.get(i));
                Log.i(LOG_TAG, "Icon" + i + ": " + icons.get(i));
            }

            result.setForecastIcons(icons);
            result.setForecastMins(mins);
            result.setForecastMaxs(maxs);

            return result;
        } catch (IOException e) {
            //IGNORE
        } catch (JSONException e) {
            //IGNORE
        } catch (NullPointerException e) {
            //IGNORE
        } catch (SecurityException e){
            //IGNORE
        } finally {
            // Runs on both success and failure. A connection that was never opened stays null and
            // is skipped.
            if (urlCurrentConnection != null)
                urlCurrentConnection.disconnect();
            if (urlForecastConnection != null) {
                urlForecastConnection.disconnect();
            }
        }

        // Reached only after a caught exception. State 0, temperature 0 and "N/A" are sent instead
        // of partial data, and any forecast lists already set stay on the result.
        Log.i(LOG_TAG, "Error on retrieving weather OWM");
        result.setState(0);
        result.setTemp(0);
        result.setSecondString("N/A");

        return result;
    }

    /**
     * Makes a single forecast.io request that carries current, hourly and daily data. Any caught
     * failure hands over to OpenWeatherMap.
     */
    private WeatherResult getWeatherFromForecast(String latitude, String longitude){
        HttpURLConnection urlConnection = null;
        WeatherResult result = new WeatherResult();

        try {
            // The API key comes from apiKeyKey and may be empty. units=si or units=us follows
            // isCelsius, so the service returns temperatures already in the wanted unit.
            StringBuilder url = new StringBuilder("https://api.forecast.io/forecast/");
            url.append(prefs.getString("apiKeyKey", ""));
            url.append("/");
            url.append(latitude);
            url.append(",");
            url.append(longitude);
            url.append("?units=");
            url.append(isCelsius ? "si" : "us");
            url.append("&exclude=minutely,alerts,flags");

            URL u = new URL(url.toString());

            //the URL carries the API key, so only host and position are logged
            Log.i(LOG_TAG, "Query Weather: " + u.getHost() + " " + latitude + "," + longitude);

            urlConnection = (HttpURLConnection) u.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            // The gzip request header means the body is read through GZIPInputStream below.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");

            urlConnection.connect();
            // A 400 response is turned into an IOException, so it takes the OpenWeatherMap
            // fallback like any other I/O error.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                Log.i(LOG_TAG, "Connection returned 400");
                throw new IOException();
            }

            BufferedReader reader = null;        // READ DATA

            String line = "";
            String json = "";
            // Each loop overwrites json, so only the last line of the body is parsed.
            if (urlConnection.getRequestProperty("Accept-Encoding") != null) {
                Log.i(LOG_TAG, "accepted gzip");
                reader = new BufferedReader (new InputStreamReader(new GZIPInputStream(urlConnection.getInputStream())));
                while ((line = reader.readLine()) != null) {
                    json = line;
                }
            } else {
                Log.i(LOG_TAG, "didn't accepted gzip");
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = reader.readLine()) != null) {
                    json = line;
                }
            }

            JSONObject jsonObject = new JSONObject(json);
            JSONObject currently = jsonObject.getJSONObject("currently");

            int state = this.convertForecastIOIcon(currently.getString("icon"));
            // The temperature is already in the requested unit and the cast truncates it: 21.8
            // becomes 21, and -0.6 becomes 0.
            int temp = (int) currently.getDouble("temperature");

            JSONObject hourlyObject = jsonObject.getJSONObject("hourly");

            JSONObject hourlyData = null;

            // Target hour in epoch seconds, matched against the hourly "time" field. At 10:45 the
            // target is the 12:00 boundary; at 10:15 it is 11:00.
            long date = getHourSeconds(true);
            int i = 0;
            Double prob = 0.0;
            //search for next hour in forecast
            do {
                hourlyData = hourlyObject.getJSONArray("data").getJSONObject(i);
                i++;
                if(hourlyData.getLong("time") == date || i >= 24){
                    if(i < 24) {
                        Log.i(LOG_TAG, "Next Hour found!");
                        //get rain probability of next hour
                        prob = hourlyData.getDouble("precipProbability");
                    }
                    break;
                }
            } while(true);

            //get other data
            Double humidity = currently.getDouble("humidity");
            Double windspeed = currently.getDouble("windSpeed");
            Double cloudCover = currently.getDouble("cloudCover");

            // Here the default is 3, rain probability. Humidity, cloud cover and probability come
            // as fractions and are truncated to whole percent, so 0.637 shows as "63%". Wind speed
            // is shown unrounded.
            switch(prefs.getInt("secondWeahterKey", 3)){
                case 1:
                    result.setSecondString(String.valueOf(windspeed));
                    break;
                case 0:
                    result.setSecondString(String.valueOf((int) (humidity*100)) + "%");
                    break;
                case 2:
                    result.setSecondString(String.valueOf((int) (cloudCover*100)) + "%");
                    break;
                case 3:
                    result.setSecondString(String.valueOf((int) (prob*100)) + "%");
                    break;
            }
            Log.i(LOG_TAG, "Sec Weather: " + result.getSecondString() + " : " + prefs.getInt("secondWeahterKey", 3));

            result.setTemp(temp);
            result.setState(state);

            JSONObject dailyObject  = jsonObject.getJSONObject("daily");
            JSONArray dailyArray = dailyObject.getJSONArray("data");

            List<Integer> icons = new ArrayList<Integer>();
            List<Integer> mins = new ArrayList<Integer>();
            List<Integer> maxs = new ArrayList<Integer>();

            // Reads daily entries 2, 3 and 4. Minimums and maximums are truncated to int without
            // any unit conversion, since the request already chose the unit.
            for(i = 0; i < 3; i++){
                //get all forecast data
                icons.add(this.convertForecastIOIcon(dailyArray.getJSONObject(i + 2).getString("icon")));
                mins.add((int) dailyArray.getJSONObject(i + 2).getDouble("temperatureMin"));
                maxs.add((int) dailyArray.getJSONObject(i + 2).getDouble("temperatureMax"));
                Log.i(LOG_TAG, "Min" + i + ": " + mins.get(i));
                Log.i(LOG_TAG, "Max" + i + ": " + maxs.get(i));
                Log.i(LOG_TAG, "Icon" + i + ": " + icons.get(i));
            }

            result.setForecastIcons(icons);
            result.setForecastMins(mins);
            result.setForecastMaxs(maxs);

            return result;
        } catch (IOException e) {
            //IGNORE
        } catch (SecurityException e){
            //IGNORE
        } catch (JSONException e) {
            //IGNORE
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        Log.i(LOG_TAG, "Error on retrieving weather Forecast");
        // Caught IOException, SecurityException and JSONException all end here, so the result
        // comes wholly from OpenWeatherMap.
        result = this.getWeatherFromOpenWeatherMap(latitude, longitude);

        return result;
    }

    /**
     * Parses a line-based, semicolon-separated feed in a single pass. A "<station>" line must
     * appear before any data row, because it sets weatherData, which both data branches require,
     * as well as the sunrise and sunset times. icons and temps gather one list per forecast day,
     * holding hourly samples to be reduced after the loop.
     */
    private WeatherResult getWeatherFromMeteoBlue(String latitude, String longitude){
        HttpURLConnection urlConnection = null;
        String[] weatherData = null;
        long dateSunrise = 0;
        long dateSunset = 0;

        List<List<Integer>> icons = new ArrayList<List<Integer>>();
        List<List<Double>> temps = new ArrayList<List<Double>>();

        WeatherResult result = new WeatherResult();

        try {
            // The API key is placed in the query string from apiKeyKey.
            URL u = new URL("http://my.meteoblue.com/dataApi/dispatch.pl?apikey=" + prefs.getString("apiKeyKey", "") + "&mac=feed&type=proWeather&paramtype=datafeed&lat=" + latitude + "&lon=" + longitude);
            //the URL carries the API key, so only host and position are logged
            Log.i(LOG_TAG, "Query Weather: " + u.getHost() + " " + latitude + "," + longitude);
            urlConnection = (HttpURLConnection) u.openConnection();

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));

            String line = reader.readLine();
            String[] currentWeather;

            //go through the data
            while (line != null) {
                // Split on every pass so that both data branches can check for the 18-field row
                // shape.
                currentWeather = line.split(";");

                //check for headline to find sunset data
                if(line.equals("<station>")){
                    line = reader.readLine();
                    currentWeather = line.split(";");

                    dateSunrise = getDateInMillis(currentWeather[8], currentWeather[7]);
                    dateSunset = getDateInMillis(currentWeather[9], currentWeather[7]);
                    Log.i(LOG_TAG, "Calculated sun dates: " + dateSunrise + " : " + dateSunset);

                    // Gives the current local date and hour plus the next three dates, which the
                    // branches below match against fields 0 and 2.
                    weatherData = getMeteoBlueWeatherString(currentWeather[7]);
                } else if (weatherData != null && currentWeather.length == 18 && currentWeather[0].equals(weatherData[0]) && currentWeather[2].equals(weatherData[1])) {
                    Log.i(LOG_TAG, "Found next weather string: " + line);
                    int temp = this.convertMeteoBlueTemperature(Double.parseDouble(currentWeather[4].trim()));
                    Double windspeed = Double.parseDouble(currentWeather[5].trim());
                    int cloudCover = Integer.parseInt(currentWeather[8].trim());
                    int humidity = Integer.parseInt(currentWeather[15].trim());
                    int state = Integer.parseInt(currentWeather[17]);

                    //get probability of rain of next hour
                    int prob;

                    // At under 30 minutes past the hour, the next hour is one row ahead; otherwise
                    // it is two. The rows read here are consumed, so the day-collection branch
                    // never sees them.
                    if(this.getNextHour() == 1) {
                        line = reader.readLine();
                        currentWeather = line.split(";");
                        prob = Integer.parseInt(currentWeather[12].trim());
                    }
                    else {
                        line = reader.readLine();
                        line = reader.readLine();
                        currentWeather = line.split(";");
                        prob = Integer.parseInt(currentWeather[12].trim());
                    }

                    // The wind speed is divided by 1.609344 when the unit is not Celsius.
                    if(!isCelsius){
                        windspeed /= 1.609344;
                    }

                    result.setTemp(temp);
                    result.setState(this.convertMeteoBlueIcon(state, dateSunrise, dateSunset));

                    switch(prefs.getInt("secondWeahterKey", 3)){
                        case 1:
                            result.setSecondString(String.format("%.2f", windspeed));
                            break;
                        case 0:
                            result.setSecondString(String.valueOf(humidity) + "%");
                            break;
                        case 2:
                            result.setSecondString(String.valueOf(cloudCover) + "%");
                            break;
                        case 3:
                            result.setSecondString(String.valueOf(prob) + "%");
                            break;
                    }

                } else if(weatherData != null && currentWeather.length == 18 && Integer.parseInt(currentWeather[2]) >= 8 && Integer.parseInt(currentWeather[2]) <= 18) {
                    // Each day's list is created the first time a row for that day appears. This
                    // relies on rows arriving in date order, so day 1 exists before day 2 is
                    // added.
                    if (currentWeather[0].equals(weatherData[2])) {
                        //check for next day
                        if (icons.size() == 0) {
                            icons.add(new ArrayList<Integer>());
                            temps.add(new ArrayList<Double>());
                        }
                        icons.get(0).add(this.convertMeteoBlueIcon(Integer.parseInt(currentWeather[17]), dateSunrise, dateSunset));
                        temps.get(0).add(Double.parseDouble(currentWeather[4].trim()));
                    } else if (currentWeather[0].equals(weatherData[3])) {
                        //check for day after next day
                        if (icons.size() == 1) {
                            icons.add(new ArrayList<Integer>());
                            temps.add(new ArrayList<Double>());
                        }
                        icons.get(1).add(this.convertMeteoBlueIcon(Integer.parseInt(currentWeather[17]), dateSunrise, dateSunset));
                        temps.get(1).add(Double.parseDouble(currentWeather[4].trim()));
                    } else if (currentWeather[0].equals(weatherData[4])) {
                        if (icons.size() == 2) {
                            icons.add(new ArrayList<Integer>());
                            temps.add(new ArrayList<Double>());
                        }
                        icons.get(2).add(this.convertMeteoBlueIcon(Integer.parseInt(currentWeather[17]), dateSunrise, dateSunset));
                        temps.get(2).add(Double.parseDouble(currentWeather[4].trim()));
                    }
                }

                //go to next line
                line = reader.readLine();
            }

            reader.close();

            List<Integer> iconsForResult = new ArrayList<Integer>();
            List<Integer> minsForResult = new ArrayList<Integer>();
            List<Integer> maxsForResult = new ArrayList<Integer>();

            // Each day's icon is the most frequent code among its 8-to-18 samples. The minimum and
            // maximum come from the raw Celsius samples and are converted only after selection.
            for(int i = 0; i < 3; i++){

                //get all forecast data for the 3 days after today
                iconsForResult.add(this.getMode(icons.get(i)));
                minsForResult.add(this.convertMeteoBlueTemperature(Collections.min(temps.get(i))));
                maxsForResult.add(this.convertMeteoBlueTemperature(Collections.max(temps.get(i))));
                Log.i(LOG_TAG, "Min" + i + ": " + String.valueOf(minsForResult.get(i)));
                Log.i(LOG_TAG, "Max" + i + ": " + String.valueOf(maxsForResult.get(i)));
                Log.i(LOG_TAG, "Icon" + i + ": " + String.valueOf(iconsForResult.get(i)));
            }

            result.setForecastIcons(iconsForResult);
            result.setForecastMins(minsForResult);
            result.setForecastMaxs(maxsForResult);

            return result;
        } catch (IOException e) {
            //IGNORE
        } catch (SecurityException e){
            //IGNORE
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        // Caught IOException and SecurityException end here, and OpenWeatherMap supplies the whole
        // result.
        Log.i(LOG_TAG, "Error on retrieving weather MeteoBlue");
        result = this.getWeatherFromOpenWeatherMap(latitude, longitude);

        return result;
    }

    //HELPER FUNCTIONS

    private long getDateInMillis(String time, String timeShift){
        // Turns a local time of day at the station into epoch milliseconds for today's date there.
        // sdf is strict, so a malformed time throws ParseException, which is printed and leaves
        // the result at 0.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm", context.getResources().getConfiguration().locale);
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", context.getResources().getConfiguration().locale);
        sdf.setLenient(false);

        Double shift = getShift(timeShift);
        long result = 0;

        try {
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The current UTC time plus the shift gives the station's local date. Parsing that
            // date with the time as if it were UTC, then subtracting the shift, yields real UTC.
            // With a shift of 2.0 and a time of "06:15", the result is 04:15 UTC on that date.
            Date date = sdf.parse(sdf2.format(new Date(System.currentTimeMillis() + (int)(shift*60*60*1000))) + "-" + time);
            result = date.getTime() - (int)(shift*60*60*1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Extracts a signed hour offset. The last character is always dropped. When the fifth
     * character is '-', the number starts at index 4, so the minus sign stays; otherwise it starts
     * at index 3. A string too short for these indexes, or with no number there, throws.
     */
    private double getShift(String timeShift){
        String time;
        Double shift;

        if(timeShift.charAt(4) == '-'){
            //get the time and drop the trailing character
            time = timeShift.substring(4, timeShift.length() - 1);
        } else {
            time = timeShift.substring(3, timeShift.length() - 1);
        }

        shift = Double.parseDouble(time);

        Log.i(LOG_TAG, "TimeShift: " + shift);

        return shift;
    }

    /**
     * Truncates the current time to a whole UTC hour and returns it in epoch seconds, adding one
     * or two hours when asked. At 5 hours 40 minutes after the epoch it returns 18000, or 25200
     * with isNextHour.
     */
    private long getHourSeconds(boolean isNextHour){
        int hours = (int) (System.currentTimeMillis() / (60 * 60 * 1000));
        Log.i(LOG_TAG, "Hours: " + hours);
        if(isNextHour){
            hours += getNextHour();
        }
        Log.i(LOG_TAG, "Return: " + hours * 60 * 60);
        return hours * 60 * 60;
    }

    /**
     * Rounds "next hour" to at least 30 minutes ahead. Minutes 0 to 29 give 1 and minutes 30 to 59
     * give 2.
     */
    private int getNextHour(){
        long millis = System.currentTimeMillis() % (60 * 60 * 1000);
        long minutes = millis / (60 * 1000);
        if(minutes >= 30){
            return 2;
        }
        return 1;
    }

    /**
     * Builds five strings in the station's local time. Index 0 is today's date as dd.MM.yyyy and
     * index 1 is the hour as HH. Indexes 2 to 4 are the dates one, two and three days later, found
     * by adding whole days of milliseconds to the current local hour.
     */
    private String[] getMeteoBlueWeatherString(String timeShift){
        String[] result = new String[5];
        Double shift = getShift(timeShift);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", context.getResources().getConfiguration().locale);
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH", context.getResources().getConfiguration().locale);

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));

        long hourMillis = getHourSeconds(false)*1000 + (int)(shift*60*60*1000);

        result[0] = sdf.format(new Date(hourMillis));
        result[1] = sdf2.format(new Date(hourMillis));
        result[2] = sdf.format(new Date(hourMillis + 24*60*60*1000));
        result[3] = sdf.format(new Date(hourMillis + 2*24*60*60*1000));
        result[4] = sdf.format(new Date(hourMillis + 3*24*60*60*1000));

        Log.i(LOG_TAG, "Search for: " + result[0] + " : " + result[1]);

        return result;
    }

    /**
     * ----------------- CONVERT HELPERS --------------------------
     */

    private int convertOpenWeatherMapIcon(String icon){
        // Only the first two characters choose the group; the d or n suffix decides day versus
        // night for groups 01 and 02. Any group not listed keeps state 0.
        int state = 0;
        String type = icon.subSequence(0, 2).toString();
        switch(type){
            case "01":
                if(icon.equals("01d")){
                    //day clear
                    state = 0;
                } else if(icon.equals("01n")){
                    //night clear
                    state = 1;
                } else {
                    //cloudy
                    state = 4;
                }
                break;
            case "02":
                if(icon.equals("02d")){
                    //day partly cloudy
                    state = 2;
                } else if(icon.equals("02n")){
                    //night partly cloudy
                    state = 3;
                } else {
                    //cloudy
                    state = 4;
                }
                break;
            case "03":
            case "04":
                //cloudy
                state = 4;
                break;
            case "09":
            case "10":
                //rain
                state = 5;
                break;
            case "11":
                //thunder
                state = 8;
                break;
            case "13":
                //snow
                state = 6;
                break;
        }

        return state;
    }

    /**
     * Converts Kelvin to Celsius, then to Fahrenheit when unitKey is false, truncating toward
     * zero. 293.65 K gives 20 in Celsius, or 68 from 68.9 in Fahrenheit.
     */
    private int convertOpenWeatherMapTemperature(Double k){
        Double temp = k - 273.15;
        return prefs.getBoolean("unitKey", true) ? temp.intValue() : (int) (temp*1.8 + 32);
    }

    /**
     * Exact string match on the service's icon names. Sleet and hail share state 7, and any
     * unknown name becomes 0.
     */
    private int convertForecastIOIcon(String icon){
        int state = 0;
        switch(icon){
            case "clear-day":
                state = 0;
                break;
            case "clear-night":
                state = 1;
                break;
            case "partly-cloudy-day":
                state = 2;
                break;
            case "partly-cloudy-night":
                state = 3;
                break;
            case "cloudy":
                state = 4;
                break;
            case "rain":
                state = 5;
                break;
            case "snow":
                state = 6;
                break;
            case "sleet":
            case "hail":
                state = 7;
                break;
            case "wind":
                state = 9;
                break;
            case "fog":
                state = 10;
                break;
            case "thunderstorm":
                state = 8;
                break;
            default:
                state = 0;
                break;
        }
        return state;
    }

    /**
     * Clear and partly cloudy codes are split into day and night by comparing the current time
     * with the sunrise and sunset times. If both are 0, clear maps to 1 and partly cloudy maps to
     * 3, because the current time is then never before sunset. Unlisted codes, and clear codes
     * during the day, keep 0.
     */
    private int convertMeteoBlueIcon(int icon, long dateSunrise, long dateSunset){
        int state = 0;
        long date = System.currentTimeMillis();

        if(icon <= 3 || icon == 13 || icon == 14 || icon == 15){
            //clear, night clear when the sun is down
            if(date < dateSunrise || date >= dateSunset){
                state = 1;
            }
        }
        else if(icon == 4 || icon == 5 || icon == 6 || icon == 7){
            //day partly cloudy
            if(date >= dateSunrise && date < dateSunset){
                state = 2;
            } else {
                //night partly cloudy
                state = 3;
            }
        }
        else if(icon == 8 || icon == 9 || icon == 19 || icon == 20 || icon == 21 || icon == 22){
            //cloudy
            state = 4;
        }
        else if(icon == 23 || icon == 25 || icon == 31 || icon == 33){
            //rain
            state = 5;
        }
        else if(icon == 10 || icon == 11 || icon == 12 || icon == 27 || icon == 28 || icon == 30){
            //thunder
            state = 8;
        }
        else if(icon == 24 || icon == 26 || icon == 29 || icon == 32 || icon == 34 || icon == 35){
            //snow
            state = 6;
        }
        else if(icon == 16 || icon == 17 || icon == 18){
            //fog
            state = 10;
        }

        return state;
    }

    /**
     * The input is Celsius. For Fahrenheit, 21.5 becomes 70.7 and is truncated to 70.
     */
    private int convertMeteoBlueTemperature(Double c){
        return !isCelsius ? (int) (c*1.8 + 32) : c.intValue();
    }

    /**
     * Returns the most frequent value in the list, or -1 for an empty list. For [4, 4, 5] it
     * returns 4. On a tie, the first value met while iterating the HashSet wins, because only a
     * strictly greater count replaces it.
     */
    private int getMode (List<Integer> list){
        int mode = -1;
        SparseIntArray counting = new SparseIntArray();
        Set<Integer> uniques =  new HashSet<Integer>();
        int amount = 0;
        for(Integer i : list){
            uniques.add(i);
            // -1 marks a value not yet counted. Real counts start at 1, so they never collide with
            // it.
            if(counting.get(i, -1) != -1) {
                counting.put(i, counting.get(i) + 1);
            } else {
                counting.put(i, 1);
            }
        }

        for(Integer i : uniques){
            if(counting.get(i) > amount){
                mode = i;
                amount = counting.get(i);
            }
        }

        return mode;
    }

    //CALL AFTER RETRIEVE WEATHER TASK

    @Override
    protected void onPostExecute(WeatherResult result) {
        // Runs on the main thread after doInBackground. The unit letter follows isCelsius, which
        // the background step set.
        String unit = isCelsius ? "C" : "F";
        connection.sendWeather(result, unit);
    }
}
