/*
 * End-to-end tests from a tap on the update menu item to the messages the watch receives. Each
 * case sets up the phone in Berlin with the weather services answering, adjusts the stored
 * settings, launches the main screen through update and waits for the temperature message. The
 * first test covers each of the three providers, for both the automatic location and a fixed
 * Hamburg. The others turn the network location off or empty the API key and expect no temperature
 * at all.
 */
package de.elteLio.allInOne.weather;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.gui.MainActivity;
import de.elteLio.allInOne.stubs.Host;
import de.elteLio.allInOne.stubs.Places;
import de.elteLio.allInOne.stubs.PebbleWatch;
import de.elteLio.allInOne.stubs.PlacesGeocoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone is in Berlin; a fixed location is Hamburg.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesGeocoder.class)
public class WeatherToTheWatchTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());

    /**
     * forget drops the messages sent while launching, so last only reflects this update.
     */
    private PebbleWatch update() {
        MainActivity main = Host.launch().get();
        Host.watch.forget();
        shadowOf(main).clickMenuItem(R.id.itemUpdate);
        Host.watch.await(PebbleConnection.TEMP_KEY);
        return Host.watch;
    }

    private static String text(PebbleWatch watch, int key) {
        // Returns null when no message with the key arrived, unlike MusicTest's helper.
        return watch.last(key) == null ? null : watch.last(key).getString(key);
    }

    /**
     * The short weekday name in the default locale, days × 86,400,000 ms from now; day(1) is
     * tomorrow's name.
     */
    private static String day(int days) {
        return new SimpleDateFormat("EE").format(new Date(System.currentTimeMillis() + days * 24 * 3600000L));
    }

    @Test
    public void eachProviderSendsTheWeatherOfTheAutomaticOrTheFixedPlace() {
        for (int provider = 0; provider < 3; provider++) {
            for (String fixed : new String[]{null, "Hamburg"}) {
                // Clearing the settings each round keeps a fixed location from the previous round
                // out of this one; phone then gives a fresh watch and fresh singletons.
                prefs.edit().clear().apply();
                Host.phone();
                Host.weather("Berlin");
                // Second text 0 sends the humidity, so Berlin shows "81%". The key names are
                // spelled as the app stores them.
                prefs.edit().putInt("weatherProviderKey", provider).putInt("secondWeahterKey", 0).apply();
                if (fixed != null) {
                    // The coordinates are stored as the raw bits of each double in a long, since
                    // SharedPreferences holds no doubles; locationKey false turns the automatic
                    // location off.
                    Places.Place place = Places.named(fixed);
                    // The fixed place shows its wind, 31 km/h.
                    prefs.edit().putInt("secondWeahterKey", 1).putBoolean("locationKey", false).putString("locationNameKey", fixed)
                            .putLong("locationLatitudeKey", Double.doubleToRawLongBits(place.lat))
                            .putLong("locationLongitudeKey", Double.doubleToRawLongBits(place.lon)).apply();
                }

                PebbleWatch watch = update();

                // Names the failing combination in each assertion message.
                String where = "provider " + provider + " in " + (fixed == null ? "Berlin" : fixed);
                if (fixed == null) {
                    assertEquals(where, "4°C", text(watch, PebbleConnection.TEMP_KEY));
                    // The weather state arrives as an unsigned integer, read as a long.
                    assertEquals(where, 4L, (long) watch.last(PebbleConnection.WEATHER_KEY).getUnsignedIntegerAsLong(PebbleConnection.WEATHER_KEY));
                    assertEquals(where, "81%", text(watch, PebbleConnection.SEC_WEATHER_KEY));
                    // Each day is "icon;low/high;weekday": Berlin's first day, icon 5, low 0 and
                    // high 5, becomes "5;0/5;" followed by tomorrow's name.
                    assertEquals(where, "5;0/5;" + day(1) + ";6;-2/3;" + day(2) + ";4;1/7;" + day(3), text(watch, PebbleConnection.FORECAST_KEY));
                    assertEquals(where, "Berlin", text(watch, PebbleConnection.LOWER_TEXT_KEY));
                } else {
                    assertEquals(where, "6°C", text(watch, PebbleConnection.TEMP_KEY));
                    assertEquals(where, 5L, (long) watch.last(PebbleConnection.WEATHER_KEY).getUnsignedIntegerAsLong(PebbleConnection.WEATHER_KEY));
                    // The wind goes out as a bare number, without a unit.
                    assertEquals(where, "31", text(watch, PebbleConnection.SEC_WEATHER_KEY));
                    assertEquals(where, "5;3/7;" + day(1) + ";4;2/6;" + day(2) + ";10;3/9;" + day(3), text(watch, PebbleConnection.FORECAST_KEY));
                    assertEquals(where, "Hamburg", text(watch, PebbleConnection.LOWER_TEXT_KEY));
                }
            }
        }
    }

    @Test
    public void withTheLocationProviderOffANotificationAsksForItAndNothingIsSent() {
        Host.phone();
        Host.weather("Berlin");
        LocationManager locations = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // With the network provider off, the app cannot get the automatic location.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        PebbleWatch watch = update();

        // No temperature message arrives.
        assertNull(watch.last(PebbleConnection.TEMP_KEY));
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted asks for the location access.
        assertEquals(Host.app().getString(R.string.add_location_access),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void withoutAnApiKeyNothingIsSent() {
        Host.phone();
        Host.weather("Berlin");
        prefs.edit().putString("apiKeyKey", "").apply();

        // With an empty key, no temperature message is sent.
        assertNull(update().last(PebbleConnection.TEMP_KEY));
    }
}
