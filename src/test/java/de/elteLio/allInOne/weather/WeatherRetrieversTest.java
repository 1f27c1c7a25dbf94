/*
 * Runs each of the three weather retrievers against WeatherServer with Berlin's coordinates and
 * checks every field it parses from the served answers. setUp starts the server and stores an API
 * key, which every retriever needs. The failure test points the retrievers at an address where no
 * server answers, then at a server whose feed stops short, then back at the real server with an
 * empty key; each case must yield null.
 */
package de.elteLio.allInOne.weather;

import android.preference.PreferenceManager;

import de.elteLio.allInOne.stubs.Host;
import de.elteLio.allInOne.stubs.Places;
import de.elteLio.allInOne.stubs.WeatherServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Each retriever on the served weather of Berlin (stubs/weather/places.csv), and on a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherRetrieversTest {

    /**
     * Berlin's coordinates come from the same place list the server answers for.
     */
    private final Places.Place berlin = Places.named("Berlin");

    @Before
    public void setUp() throws Exception {
        WeatherServer.start();
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("apiKeyKey", "user-key").apply();
    }

    private WeatherResult get(IWeatherRetriever retriever) {
        // The coordinates go in as text from String.valueOf, so a latitude of 1.5 is sent as
        // "1.5".
        return retriever.getWeather(String.valueOf(berlin.lat), String.valueOf(berlin.lon), Host.app());
    }

    /**
     * The values all retrievers share. Forecasts list three days in order, so day one has icon 5,
     * low 0 and high 5. The precipitation probability is -1 where the provider gives none.
     */
    private static void assertServed(WeatherResult result, boolean hasPrecipitation) {
        assertEquals(4, result.getTempCelsius());
        assertEquals(4, result.getState());
        assertEquals(81, result.getHumidity());
        assertEquals(75, result.getCloudCoverage());
        assertEquals(hasPrecipitation ? 40 : -1, result.getPrecipProbability());
        assertEquals("[5, 6, 4]", result.getForecastIcons().toString());
        assertEquals("[0, -2, 1]", result.getForecastMinsCelsius().toString());
        assertEquals("[5, 3, 7]", result.getForecastMaxsCelsius().toString());
    }

    @Test
    public void servedAnswersAreRead() {
        WeatherResult openWeatherMap = get(new OpenWeatherMapRetriever());
        assertServed(openWeatherMap, false);
        // The day's low and high are checked for OpenWeatherMap and ForecastIO only.
        assertEquals(1, openWeatherMap.getTempMinCelsius());
        assertEquals(6, openWeatherMap.getTempMaxCelsius());

        WeatherResult forecast = get(new ForecastIORetriever());
        assertServed(forecast, true);
        assertEquals(14.0, forecast.getWindSpeedKMH(), 0.01);
        assertEquals(1, forecast.getTempMinCelsius());
        assertEquals(6, forecast.getTempMaxCelsius());

        WeatherResult meteoblue = get(new MeteoBluRetriever());
        assertServed(meteoblue, true);
        assertEquals(14.0, meteoblue.getWindSpeedKMH(), 0.01);
    }

    @Test
    public void failuresGiveNoResult() throws Exception {
        // The server setting is saved so the finally block can restore it for the later steps and
        // tests.
        String server = System.getProperty(WeatherServer.SETTING);
        // Port 1 on the loopback address, where the test expects no server to answer.
        System.setProperty(WeatherServer.SETTING, "127.0.0.1:1");
        // A MeteoBlue feed that ends after its station line.
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", exchange -> {
            // A length of 0 tells HttpServer the body length is open, so the truncated line is
            // sent and the exchange closes.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<station>\n".getBytes("UTF-8"));
            exchange.close();
        });
        cut.start();
        try {
            assertNull(get(new OpenWeatherMapRetriever()));
            assertNull(get(new ForecastIORetriever()));
            assertNull(get(new MeteoBluRetriever()));
            System.setProperty(WeatherServer.SETTING, "127.0.0.1:" + cut.getAddress().getPort());
            assertNull(get(new MeteoBluRetriever()));
        } finally {
            cut.stop(0);
            System.setProperty(WeatherServer.SETTING, server);
        }
        // Back on the real server: with the stored key emptied, every retriever gives no result
        // even though the server answers.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("apiKeyKey", "").apply();
        assertNull(get(new OpenWeatherMapRetriever()));
        assertNull(get(new ForecastIORetriever()));
        assertNull(get(new MeteoBluRetriever()));
    }
}
