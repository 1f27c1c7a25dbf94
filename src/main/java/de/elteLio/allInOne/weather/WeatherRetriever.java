/*
 * Runs a weather lookup off the main thread with whichever provider the preferences select, then
 * stores the result as JSON and hands it to the connection. execute must receive latitude, then
 * longitude, as its first two strings; doInBackground forwards them to the chosen
 * IWeatherRetriever. onPostExecute then saves the result, sends the weather and updates the
 * service text, in that order.
 */
package de.elteLio.allInOne.weather;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.control.PebbleService;
import de.elteLio.allInOne.control.Util;

public class WeatherRetriever extends AsyncTask<String, Void, WeatherResult> {

	private final PebbleService service;
	private final SharedPreferences prefs;
	private final PebbleConnection connection;

	public WeatherRetriever(PebbleService pebbleService) {
		service = pebbleService;
		prefs = PreferenceManager.getDefaultSharedPreferences(service);
		connection = PebbleConnection.getInstance(service);
	}

	@Override
	protected WeatherResult doInBackground(String... params) {

		WeatherResult result = null;

		// The provider defaults to OpenWeatherMap when none is saved; a stored value matching no
		// case leaves result null.
		switch (prefs.getInt(service.getString(R.string.weather_provider_key), Util.openWeatherMapProvider)) {
			case Util.openWeatherMapProvider: {
				IWeatherRetriever retriever = new OpenWeatherMapRetriever();
				result = retriever.getWeather(params[0], params[1], service);
				break;
			}
			case Util.forecastProvider: {
				IWeatherRetriever retriever = new ForecastIORetriever();
				result = retriever.getWeather(params[0], params[1], service);
				break;
			}
			case Util.meteoBlueProvider: {
				IWeatherRetriever retriever = new MeteoBluRetriever();
				result = retriever.getWeather(params[0], params[1], service);
				break;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(WeatherResult result) {
		// apply() updates the in-memory preferences at once, so the new weather is readable before
		// sendWeather runs; a null result is saved as Gson's JSON for null.
		prefs.edit().putString(Util.currentWeatherKey, new Gson().toJson(result)).apply();
		connection.sendWeather(true);
		service.handleSecondText();
	}
}
