/*
 * Mutable holder for one weather result: two ints, a string that starts empty, and three integer
 * lists that start as empty ArrayLists. The getters return the stored list objects themselves, so
 * a caller that adds to a returned list changes this result. The setters replace the stored
 * reference.
 */
package de.elteLio.allInOne;

import java.util.ArrayList;
import java.util.List;

public class WeatherResult {
    int state;
    int temp;
    String secondString = "";

    List<Integer> forecastIcons = new ArrayList<Integer>();
    List<Integer> forecastMins = new ArrayList<Integer>();
    List<Integer> forecastMaxs = new ArrayList<Integer>();

    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public String getSecondString() {
        return secondString;
    }

    public void setSecondString(String secondString) {
        this.secondString = secondString;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public List<Integer> getForecastIcons() {
        return forecastIcons;
    }

    /**
     * Stores the given reference as is, so passing null makes getForecastIcons return null.
     */
    public void setForecastIcons(List<Integer> forecastIcons) {
        this.forecastIcons = forecastIcons;
    }

    public List<Integer> getForecastMins() {
        return forecastMins;
    }

    public void setForecastMins(List<Integer> forecastMins) {
        this.forecastMins = forecastMins;
    }

    public List<Integer> getForecastMaxs() {
        return forecastMaxs;
    }

    public void setForecastMaxs(List<Integer> forecastMaxs) {
        this.forecastMaxs = forecastMaxs;
    }
    
    
}
