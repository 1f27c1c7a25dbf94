/*
 * Contract for weather sources: latitude and longitude as strings in, a result or null out.
 */
package de.elteLio.allInOne.weather;

import android.content.Context;

interface IWeatherRetriever {
    WeatherResult getWeather(String lat, String lon,Context context);
}
