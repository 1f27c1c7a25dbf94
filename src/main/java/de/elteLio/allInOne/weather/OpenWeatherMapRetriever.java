/*
 * Fetches current conditions and a short daily forecast from the OpenWeatherMap web API and packs
 * them into a WeatherResult. getWeather reads the API key from the default shared preferences and
 * makes two HTTPS requests in order: current weather first, then a four-day daily forecast. It
 * parses each JSON reply and converts Kelvin temperatures and metre-per-second wind into the
 * Celsius and km/h units the result holds. The two private helpers map raw values: icon codes to
 * the app's weather state constants, and Kelvin to rounded Celsius. A missing key or any caught
 * failure along the way returns null rather than a partly filled result.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenWeatherMapRetriever implements IWeatherRetriever {

    @Override
    public WeatherResult getWeather(String lat, String lon, Context context) {

        HttpURLConnection urlCurrentConnection = null;
        HttpURLConnection urlForecastConnection = null;
        WeatherResult result = new WeatherResult();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Without a stored API key no request is made and null is returned.
        if (!prefs.getString(Util.apiKeyKey, "").isEmpty()) {

            String appId = prefs.getString(Util.apiKeyKey, "");
            try {

                URL urlCurrentWeather = new URL("https://api.openweathermap.org/data/2.5/weather?lat=" + lat + "&lon=" + lon + "&APPID=" + appId);
                // the API key is masked so it does not end up in the log
                Log.i(Util.LOG_TAG, "Query Weather: " + urlCurrentWeather.toString().replace(appId, "***"));

                urlCurrentConnection = (HttpURLConnection) urlCurrentWeather.openConnection();

                // Only the first line of the response body is read, and the JSON object is parsed
                // from that line alone.
                BufferedReader in = new BufferedReader(new InputStreamReader(urlCurrentConnection.getInputStream(), "UTF-8"));

                String inputLine;
                inputLine = in.readLine();

                JSONObject jsonObject = new JSONObject(inputLine);
                // The icon comes only from the first entry of the weather array; a missing key or
                // an empty array throws JSONException, which ends in a null result.
                JSONObject weather = jsonObject.getJSONArray("weather").getJSONObject(0);
                JSONObject main = jsonObject.getJSONObject("main");
                JSONObject wind = jsonObject.getJSONObject("wind");
                JSONObject clouds = jsonObject.getJSONObject("clouds");

                String owmIcon = weather.getString("icon");
                // All three temperatures pass through convertKelvinToCelsius, so they arrive here
                // already rounded to whole degrees.
                int temp = convertKelvinToCelsius(main.getDouble("temp"));
                int tempMin = convertKelvinToCelsius(main.getDouble("temp_min"));
                int tempMax = convertKelvinToCelsius(main.getDouble("temp_max"));
                int humidity = main.getInt("humidity");
                Double windSpeed = wind.getDouble("speed");
                // The bearing in degrees is truncated to an int; WeatherResult later turns it into
                // a compass label.
                int windDirection = (int) wind.getDouble("deg");
                int cloudCover = clouds.getInt("all");
                int state = convertOpenWeatherMapIcon(owmIcon);

                // The reply gives wind in metres per second; multiplying by 3.6 gives km/h, e.g. 5
                // m/s becomes 18.0 km/h.
                result.setWindSpeedKMH(windSpeed * 3.6);
                result.setWindDirection(windDirection);
                result.setHumidity(humidity);
                result.setCloudCoverage(cloudCover);
                result.setTempCelsius(temp);
                result.setTempMinCelsius(tempMin);
                result.setTempMaxCelsius(tempMax);
                result.setState(state);

                Log.i(Util.LOG_TAG, "Weather Temp: " + temp);

                // cnt=4 asks for four days, so today plus the three following days are available
                // to the loop below.
                URL urlForecast = new URL("https://api.openweathermap.org/data/2.5/forecast/daily?lat=" + lat + "&lon=" + lon + "&cnt=4&mode=json" + "&APPID=" + appId);
                Log.i(Util.LOG_TAG, "Query Forecast Weather: " + urlForecast.toString().replace(appId, "***"));

                urlForecastConnection = (HttpURLConnection) urlForecast.openConnection();
                in = new BufferedReader(new InputStreamReader(urlForecastConnection.getInputStream(), "UTF-8"));

                inputLine = in.readLine();

                jsonObject = new JSONObject(inputLine);
                JSONArray thisArray = jsonObject.getJSONArray("list");

                List<Integer> icons = new ArrayList();
                List<Integer> mins = new ArrayList();
                List<Integer> maxs = new ArrayList();

                // entry 0 is today, the next three days follow
                for (int i = 0; i < 3; i++) {
                    // Indices 1 to 3 are read; if the list has fewer than four entries,
                    // getJSONObject throws and the whole result becomes null, current weather
                    // included.
                    icons.add(convertOpenWeatherMapIcon(thisArray.getJSONObject(i + 1).getJSONArray("weather").getJSONObject(0).getString("icon")));
                    mins.add(convertKelvinToCelsius(thisArray.getJSONObject(i + 1).getJSONObject("temp").getDouble("min")));
                    maxs.add(convertKelvinToCelsius(thisArray.getJSONObject(i + 1).getJSONObject("temp").getDouble("max")));
                }

                // The three lists stay index-aligned: position 0 in each belongs to tomorrow.
                result.setForecastIcons(icons);
                result.setForecastMinsCelsius(mins);
                result.setForecastMaxsCelsius(maxs);

            } catch (IOException | JSONException | NullPointerException | SecurityException e) {

                // Any listed failure, including one in the forecast step, discards the
                // current-weather values already set.
                Log.i(Util.LOG_TAG, "Error on retrieving weather OWM");
                result.setState(0);
                result.setTempCelsius(0);
                result = null;

            } finally {

                // Both connections are released whether parsing succeeded or not; the forecast
                // connection is still null if the first request failed.
                if (urlCurrentConnection != null) {
                    urlCurrentConnection.disconnect();
                }
                if (urlForecastConnection != null) {
                    urlForecastConnection.disconnect();
                }

            }


        } else {
            result = null;
        }

        return result;
    }

    /**
     * Maps an OpenWeatherMap icon code such as 10d to a state constant by its first two
     * characters; prefixes that match no case keep the clear-day default, and a code shorter than
     * two characters makes subSequence throw.
     */
    private int convertOpenWeatherMapIcon(String owmIcon) {

        int state = Util.clearDay; // Sun
        switch (owmIcon.subSequence(0, 2).toString()) {
            case "01": { // clear sky
                // A 01 code ending in neither d nor n falls through into the 02 case and ends as
                // clouds, e.g. 01x gives Util.clouds.
                if (owmIcon.equals("01d")) {
                    state = Util.clearDay;
                    break;
                } else if (owmIcon.equals("01n")) {
                    state = Util.clearNight;
                    break;
                }
                // fall through
            }
            case "02": { // few clouds
                if (owmIcon.equals("02d")) {
                    state = Util.cloudyDay;
                } else if (owmIcon.equals("02n")) {
                    state = Util.cloudyNight;
                } else {
                    state = Util.clouds;
                }
                break;
            }
            case "03": { // scattered clouds
                state = Util.clouds; // Cloud
                break;
            }
            case "04": { // broken clouds
                state = Util.clouds; // Cloud
                break;
            }
            case "09": { // shower rain
                state = Util.rain; // Rain
                break;
            }
            case "10": { // rain
                state = Util.rain; // Rain
                break;
            }
            case "11": { // thunderstorm
                state = Util.thunderstorm; // Lightning
                break;
            }
            case "13": { // snow
                state = Util.snow; // Snow
                break;
            }
            case "50": { // mist
                state = Util.fog; // Fog
                break;
            }
        }
        return state;
    }

    private int convertKelvinToCelsius(Double kelvins) {
        // Math.round breaks ties upward: 293.65 K gives 20.5 and then 21, while 272.65 K gives
        // -0.5 and then 0.
        return (int) Math.round(kelvins - 273.15);
    }

}
