package de.elteLio.allInOne.weather;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one reading plus forecast in Celsius and km/h. Fahrenheit and mph values are computed on
 * each call, never stored. WeatherRetriever stores an instance as JSON.
 */
public class WeatherResult implements Serializable {

	private int humidity;
	/**
	 * Starts at -1 rather than 0, so a value a provider never set stays distinct from a real 0 %.
	 */
	private int cloudCoverage = -1;
	private int precipProbability = -1;
	private int state;
	private int tempCelsius;
	private int tempMinCelsius;
	private int tempMaxCelsius;
	private double windSpeedKMH;
	private int windDirection;
	private String yahooLink = null;

	/**
	 * The three forecast lists are index-aligned, one entry per day. Their setters keep the passed
	 * list itself, not a copy.
	 */
	private List<Integer> forecastIcons = new ArrayList<>();
	private List<Integer> forecastMinsCelsius = new ArrayList<>();
	private List<Integer> forecastMaxsCelsius = new ArrayList<>();

	/**
	 * @return the cloudCoverage
	 */
	public int getCloudCoverage() {
		return cloudCoverage;
	}

	/**
	 * @param cloudCoverage the cloudCoverage to set
	 */
	public void setCloudCoverage(int cloudCoverage) {
		this.cloudCoverage = cloudCoverage;
	}

	/**
	 * @return the precipProbability
	 */
	public int getPrecipProbability() {
		return precipProbability;
	}

	/**
	 * @param precipProbability the precipProbability to set
	 */
	public void setPrecipProbability(int precipProbability) {
		this.precipProbability = precipProbability;
	}

	/**
	 * @return the humidity
	 */
	public int getHumidity() {
		return humidity;
	}

	/**
	 * @param humidity the humidity to set
	 */
	public void setHumidity(int humidity) {
		this.humidity = humidity;
	}

	/**
	 * @return the windSpeedKMH
	 */
	public double getWindSpeedKMH() {
		return windSpeedKMH;
	}

	/**
	 * @return the windSpeedMI/H
	 */
	public double getWindSpeedMPH() {
		return CommonWeatherUtils.convertKMHToMPH(this.windSpeedKMH);
	}

	/**
	 * @param windSpeedKMH the windSpeedKMH to set
	 */
	public void setWindSpeedKMH(double windSpeedKMH) {
		this.windSpeedKMH = windSpeedKMH;
	}

	/**
	 * @return the tempFahrenheit
	 */
	public int getTempFahrenheit() {
		return CommonWeatherUtils.convertCelsiusToFahrenheit(this.tempCelsius);
	}

	/**
	 * @return the tempCelsius
	 */
	public int getTempCelsius() {
		return tempCelsius;
	}

	/**
	 * @param tempCelsius the tempCelsius to set
	 */
	public void setTempCelsius(int tempCelsius) {
		this.tempCelsius = tempCelsius;
	}

	/**
	 * @return the state
	 * @description returns a concrete number for the actual weather state:
	 * 0 - Sun
	 * 1 - Night
	 * 2 - Sun Cloud
	 * 3 - Night Cloud
	 * 4 - Cloud
	 * 5 - Rain
	 * 6 - Snow
	 * 7 - Storm
	 * 8 - Lightning
	 * 9 - Wind
	 * 10 - Fog
	 */
	public int getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * @return the yahooLink
	 */
	public String getYahooLink() {
		return yahooLink;
	}

	/**
	 * @param yahooLink set the yahoo link
	 */
	public void setYahooLink(String yahooLink) {
		this.yahooLink = yahooLink;
	}

	public List<Integer> getForecastIcons() {
		return forecastIcons;
	}

	public void setForecastIcons(List<Integer> forecastIcons) {
		this.forecastIcons = forecastIcons;
	}

	public List<Integer> getForecastMinsCelsius() {
		return forecastMinsCelsius;
	}

	/**
	 * Builds a new list on each call, so changes to it do not reach the stored Celsius values.
	 */
	public List<Integer> getForecastMinsFahrenheit() {
		List<Integer> mins = new ArrayList<>();
		for (int min : forecastMinsCelsius) {
			mins.add(CommonWeatherUtils.convertCelsiusToFahrenheit(min));
		}
		return mins;
	}

	public void setForecastMinsCelsius(List<Integer> forecastMins) {
		this.forecastMinsCelsius = forecastMins;
	}

	public List<Integer> getForecastMaxsCelsius() {
		return forecastMaxsCelsius;
	}

	public List<Integer> getForecastMaxsFahrenheit() {
		List<Integer> maxs = new ArrayList<>();

		for (int max : forecastMaxsCelsius) {
			maxs.add(CommonWeatherUtils.convertCelsiusToFahrenheit(max));
		}
		return maxs;
	}

	public void setForecastMaxsCelsius(List<Integer> forecastMaxs) {
		this.forecastMaxsCelsius = forecastMaxs;
	}

	/**
	 * @return the windDirection
	 */
	public String getWindDirection() {

		// Sixteen 22.5-degree sectors. For bearings of 0 and up, the modulo keeps the index within
		// 0..15, so the trailing "N" is never reached.
		String[] directions = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
				"S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N"};
		// Adding 11.25 centres each sector on its label: 350 gives 361.25 % 360 = 1.25, which is
		// index 0, "N"; 12 gives 23.25 / 22.5 = 1.03, which is index 1, "NNE".
		int index = (int) Math.floor(((windDirection + 11.25) % 360) / 22.5);
		return directions[index];
	}

	/**
	 * @param windDirection the windDirection to set
	 */
	public void setWindDirection(int windDirection) {
		this.windDirection = windDirection;
	}

	/**
	 * @return the tempMinCelsius
	 */
	public int getTempMinCelsius() {
		return tempMinCelsius;
	}


	public int getTempMinFahrenheit() {
		return CommonWeatherUtils.convertCelsiusToFahrenheit(tempMinCelsius);
	}

	/**
	 * @param tempMinCelsius the tempMinCelsius to set
	 */
	public void setTempMinCelsius(int tempMinCelsius) {
		this.tempMinCelsius = tempMinCelsius;
	}

	/**
	 * @return the tempMaxCelsius
	 */
	public int getTempMaxCelsius() {
		return tempMaxCelsius;
	}

	public int getTempMaxFahrenheit() {
		return CommonWeatherUtils.convertCelsiusToFahrenheit(tempMaxCelsius);
	}

	/**
	 * @param tempMaxCelsius the tempMaxCelsius to set
	 */
	public void setTempMaxCelsius(int tempMaxCelsius) {
		this.tempMaxCelsius = tempMaxCelsius;
	}
}
