/*
 * Time and unit helpers for the weather retrievers: hour boundaries in epoch seconds plus
 * temperature and speed conversions.
 */
package de.elteLio.allInOne.weather;

import android.util.Log;

import de.elteLio.allInOne.control.Util;

class CommonWeatherUtils {

    /**
     * Reads the minute within the current hour from epoch millis. At 14:45 the minute is 45, so 2
     * is returned; at 14:10 it is 1.
     */
    public static int getNextHour() {
        return (System.currentTimeMillis() % (60 * 60 * 1000)) / (60 * 1000) >= 30 ? 2 : 1; //If minutes>= 30 -->next Hour +2 hours else next Hour +1 hours
    }

    /**
     * Result is the start of the current UTC hour in epoch seconds. With plusNextHour at 14:45
     * UTC, the hour is 16:00.
     */
    public static long getHourSeconds(boolean plusNextHour) {
        int hours = (int) (System.currentTimeMillis() / (60 * 60 * 1000));
        Log.i(Util.LOG_TAG, "Hours: " + hours);
        if (plusNextHour) hours += getNextHour(); //Add next hours
        Log.i(Util.LOG_TAG, "Return: " + (hours * 60 * 60));
        return hours * 60 * 60;
    }

    /**
     * The cast truncates toward zero, so 21 °C gives 69.8 and is returned as 69.
     */
    public static int convertCelsiusToFahrenheit(int celsius) {
        return (int) (celsius * 1.8 + 32);
    }

    public static int convertFahrenheitToCelsius(int fahrenheit) {
        return (int) ((fahrenheit - 32.0) * (1.0 / 1.8));
    }

    public static double convertMPHToKMH(double mph) {
        return mph * 1.609344;
    }

    public static double convertKMHToMPH(double kmh) {
        return kmh / 1.609344;
    }
}
