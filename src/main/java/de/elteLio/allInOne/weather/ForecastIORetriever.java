/*
 * Builds a WeatherResult from one forecast.io JSON response. It holds the current conditions, the
 * chance of rain for the next hour, today's min and max, and a three-day forecast. It returns null
 * when no API key is stored, and it returns null on HTTP 400 or on any JSON, I/O or security
 * exception. The helper CommonWeatherUtils.getHourSeconds picks which hourly entry supplies the
 * rain chance. The connection is closed in the finally block on every path that opened it.
 */
package de.elteLio.allInOne.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.elteLio.allInOne.control.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForecastIORetriever implements IWeatherRetriever {
    @Override
    public WeatherResult getWeather(String lat, String lon, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        //Check API Key
        if (sharedPref.getString(Util.apiKeyKey, "").isEmpty())
            return null;
        //Get Weather
        HttpURLConnection urlConnection = null;
        WeatherResult result = new WeatherResult();
        try {
            // units=ca makes the service report Celsius and km/h, which the setTempCelsius and
            // setWindSpeedKMH setters below take unchanged.
            URL u = new URL("https://api.forecast.io/forecast/" + sharedPref.getString(Util.apiKeyKey, "") + "/" + lat + "," + lon + "?units=ca&exclude=minutely,alerts,flags");
            Log.i(Util.LOG_TAG, "Query Weather: " + lat + "," + lon);
            urlConnection = (HttpURLConnection) u.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);

            //Request gzipped response
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.connect();
            // Only 400 is handled here. For other error codes, HttpURLConnection.getInputStream
            // throws an IOException, which also ends in a null result.
            if (urlConnection.getResponseCode() == 400) {
                Log.i(Util.LOG_TAG, "Connection returned 400");
                throw new IOException();
            }
            //Reading response, the JSON is taken from the last line
            String json = "";
            String line;
            // Gzip is only requested, so the reply's Content-Encoding decides whether the stream
            // must be inflated. Reading the compressed bytes as text would break the JSON parse.
            if ("gzip".equals(urlConnection.getContentEncoding())) {
                Log.i(Util.LOG_TAG, "accepted gzip");
                BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(urlConnection.getInputStream())));
                while ((line = reader.readLine()) != null) json = line;
                reader.close();
            } else {
                Log.i(Util.LOG_TAG, "didn't accepted gzip");
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = reader.readLine()) != null) json = line;
                reader.close();

            }
            // An empty or partial body fails here with a JSONException. Any missing key below,
            // such as humidity or windBearing, also throws, so the whole result becomes null.
            JSONObject jObj = new JSONObject(json);
            JSONObject currently = jObj.getJSONObject("currently");
            int state = convertForecastIOIcon(currently.getString("icon"));
            // Current and today's temperatures are rounded: 21.6 becomes 22.
            int temp = ((int) Math.round(currently.getDouble("temperature")));
            double probability = 0;
            //Get precip chance of next Hour
            JSONObject hourly = jObj.getJSONObject("hourly");
            // The hourly entries carry their hour start as epoch seconds. At 14:45 UTC this value
            // is 16:00 UTC, so the loop compares each entry's time with it.
            long hourSeconds = CommonWeatherUtils.getHourSeconds(true);
            int i = 0;
            JSONObject nextInt;
            do {
                //Find next hour in json
                nextInt = hourly.getJSONArray("data").getJSONObject(i++);
            } while (nextInt.getLong("time") != hourSeconds && i < 24);
            // The chance of rain is read only when the loop stopped before i reached 24. Otherwise
            // it stays 0.
            if (i < 24) {
                Log.i(Util.LOG_TAG, "Next Hour found!");
                probability = nextInt.getDouble("precipProbability");
            }
            //Get Data Object
            JSONObject daily = jObj.getJSONObject("daily");
            //Get Data Array
            JSONArray dailyArray = daily.getJSONArray("data");
            // Daily entry 0 is today and feeds today's min and max; entries 1 to 3 (the next three
            // days) feed the forecast, so at least four daily entries are required.
            int today_min = ((int) Math.round(dailyArray.getJSONObject(0).getDouble("temperatureMin")));
            int today_max = ((int) Math.round(dailyArray.getJSONObject(0).getDouble("temperatureMax")));

            Double humidity = currently.getDouble("humidity");
            Double windSpeed = currently.getDouble("windSpeed");
            int windDirection = currently.getInt("windBearing");
            Double cloudCoverage = currently.getDouble("cloudCover");

            // The service gives fractions from 0 to 1, so they are scaled to whole percent by
            // truncation: 0.25 gives 25.
            result.setPrecipProbability((int) (probability * 100));
            result.setHumidity((int) (humidity * 100));
            result.setWindSpeedKMH(windSpeed);
            result.setWindDirection(windDirection);
            result.setCloudCoverage((int) (cloudCoverage * 100));

            result.setTempCelsius(temp);
            result.setTempMinCelsius(today_min);
            result.setTempMaxCelsius(today_max);
            result.setState(state);
            Log.i(Util.LOG_TAG, "Weather Temp: " + temp);

            //Forecast
            List<Integer> icons = new ArrayList<>();
            List<Integer> mins = new ArrayList<>();
            List<Integer> maxs = new ArrayList<>();
            for (int d = 0; d < 3; d++) {
                icons.add(convertForecastIOIcon(dailyArray.getJSONObject(d + 1).getString("icon")));
                // Forecast temperatures are truncated, not rounded like today's: 21.6 becomes 21.
                mins.add((int) dailyArray.getJSONObject(d + 1).getDouble("temperatureMin"));
                maxs.add((int) dailyArray.getJSONObject(d + 1).getDouble("temperatureMax"));
                Log.i(Util.LOG_TAG, "Min" + d + ": " + mins.get(d));
                Log.i(Util.LOG_TAG, "Max" + d + ": " + maxs.get(d));
                Log.i(Util.LOG_TAG, "Icon" + d + ": " + icons.get(d));
            }
            //Save forecast
            result.setForecastIcons(icons);
            result.setForecastMinsCelsius(mins);
            result.setForecastMaxsCelsius(maxs);
        } catch (JSONException | IOException | SecurityException e) {
            Log.i(Util.LOG_TAG, "Error on retrieving weather Forecast");
            result = null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Maps the service's icon names onto the app's state constants. Sleet shares the hail state,
     * and any name not listed falls back to clearDay.
     */
    private int convertForecastIOIcon(String icon) {
        switch (icon) {
            case "clear-day":
                return Util.clearDay;
            case "clear-night":
                return Util.clearNight;
            case "partly-cloudy-day":
                return Util.cloudyDay;
            case "partly-cloudy-night":
                return Util.cloudyNight;
            case "cloudy":
                return Util.clouds;
            case "rain":
                return Util.rain;
            case "snow":
                return Util.snow;
            case "hail":
                return Util.hail;
            case "sleet":
                return Util.hail;
            case "thunderstorm":
                return Util.thunderstorm;
            case "wind":
                return Util.wind;
            case "fog":
                return Util.fog;
            default:
                return Util.clearDay;
        }
    }
}
