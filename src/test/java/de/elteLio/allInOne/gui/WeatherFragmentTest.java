/*
 * Robolectric tests of the weather tab. setUp prepares a phone in Berlin with the weather services
 * answering, launches the main screen, swipes to the third tab and keeps its view and the watch.
 * Each test changes settings through the tab's views and dialogs, then checks what
 * SharedPreferences holds and, through weatherAfter, the temperature and second text that reach
 * the watch. The PlacesGeocoder shadow answers the place searches, so the fixed-location tests get
 * known matches, no match, or no answer.
 */
package de.elteLio.allInOne.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.stubs.Host;
import de.elteLio.allInOne.stubs.PebbleWatch;
import de.elteLio.allInOne.stubs.PlacesGeocoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesGeocoder.class)
public class WeatherFragmentTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
    private org.robolectric.android.controller.ActivityController<MainActivity> main;
    private View view;
    /**
     * Taken from Host.watch after setUp, because Host.phone replaces that watch on every start.
     */
    private PebbleWatch watch;

    @Before
    public void setUp() {
        // Order matters: phone resets the singletons and makes the watch, weather brings up the
        // server, location, API key and network, and only then does launch create the service and
        // the main screen.
        Host.phone();
        Host.weather("Berlin");
        main = Host.launch();
        WeatherFragment weather = Ui.tab(main.get(), 2);
        view = weather.getView();
        watch = Host.watch;
    }

    /**
     * Unlike Ui.dialog, this reads the latest plain AlertDialog, the kind the location and key
     * prompts use here.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the text into the open dialog's field and presses OK. */
    private static void enter(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        // The dialog's custom view must be the EditText, or the cast above fails; pressing the
        // positive button is what commits the text.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * forget clears earlier messages, so last only sees what this change sends. The result joins
     * the temperature and the second text with a space, for example "4°C 14". A change that sends
     * the temperature but no second text makes last return null here and the call fails.
     */
    private String weatherAfter(Runnable change) {
        watch.forget();
        change.run();
        Host.idle();
        watch.await(PebbleConnection.TEMP_KEY);
        return watch.last(PebbleConnection.TEMP_KEY).getString(PebbleConnection.TEMP_KEY) + " "
                + watch.last(PebbleConnection.SEC_WEATHER_KEY).getString(PebbleConnection.SEC_WEATHER_KEY);
    }

    /**
     * Tapping the location label opens the name prompt; confirming it starts the geocoder search.
     */
    private void search(String name) {
        view.findViewById(R.id.labelStaticLocation).performClick();
        enter(name);
    }

    @Test
    public void choicesAreSavedUnderTheServicesKeysAndTheWeatherSentAgain() {
        // OpenWeatherMap takes a key too.
        assertEquals(View.VISIBLE, view.findViewById(R.id.textAPI).getVisibility());
        // The typed key ends up under "apiKeyKey", the key the retrievers read.
        view.findViewById(R.id.textAPI).performClick();
        enter("my-key");
        assertEquals("my-key", prefs.getString("apiKeyKey", ""));

        final Spinner provider = (Spinner) view.findViewById(R.id.spinnerWeatherProvider);
        // OpenWeatherMap had no fourth choice, so the wind (14 km/h) was chosen.
        assertEquals("4°C 14", weatherAfter(() -> provider.setSelection(1)));
        // The provider spinner's position is stored as it is: position 1 becomes 1.
        assertEquals(1, prefs.getInt(Host.app().getString(R.string.weather_provider_key), 0));

        // The third choice is the cloud cover, which the service reads as 3.
        final Spinner second = (Spinner) view.findViewById(R.id.spinnerSecondWeatherText);
        assertEquals("4°C 75%", weatherAfter(() -> second.setSelection(2)));
        assertEquals(3, prefs.getInt(Host.app().getString(R.string.weather_text_key), 0));
        // The fourth choice sends 40%, the precipitation probability the served data gives.
        assertEquals("4°C 40%", weatherAfter(() -> second.setSelection(3)));

        // 4 °C in Fahrenheit is 4 × 9/5 + 32 = 39.2, sent as 39°F; the second text stays 40%.
        assertEquals("39°F 40%", weatherAfter(() -> view.findViewById(R.id.radioFahrenheit).performClick()));
        // The default passed here is true, so assertFalse proves the app wrote false.
        assertFalse(prefs.getBoolean(Host.app().getString(R.string.temperature_unit_key), true));
    }

    @Test
    public void aFixedLocationIsSearchedByNameAndPicked() {
        view.findViewById(R.id.radioLocationStatic).performClick();
        // Choosing the fixed location turns the automatic one off in the stored settings.
        assertFalse(prefs.getBoolean(Host.app().getString(R.string.auto_location_key), true));

        search("Hamb");
        // The search result arrives asynchronously: this calls Host.watch.settle up to 400 times
        // until the dialog's view has become the list of places; after 400 rounds the cast below
        // fails.
        for (int wait = 0; wait < 400 && !(shadowOf(dialog()).getView() instanceof ListView); wait++) {
            Host.watch.settle();
        }
        final ListView places = (ListView) shadowOf(dialog()).getView();
        // "Hamb" matches exactly one place in the geocoder's answers.
        assertEquals(1, places.getAdapter().getCount());

        // Picking the only row stores Hamburg and sends its weather to the watch.
        String weather = weatherAfter(() -> places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0));

        // Only the temperature is checked; Hamburg's served temperature is 6 °C.
        assertEquals("6°C", weather.split(" ")[0]);
        assertEquals("Hamburg", prefs.getString(Host.app().getString(R.string.location_name_key), ""));
        assertEquals(Host.app().getString(R.string.location) + ": Hamburg",
                ((android.widget.TextView) view.findViewById(R.id.labelStaticLocation)).getText().toString());
    }

    @Test
    public void noMatchAndATimeoutShowTheirDialogs() {
        view.findViewById(R.id.radioLocationStatic).performClick();
        search("Atlantis");
        String noneFound = Host.app().getString(R.string.noLocationsFound);
        // String.valueOf keeps the comparison from failing while the dialog has no message yet.
        for (int wait = 0; wait < 400 && !noneFound.equals(String.valueOf(shadowOf(dialog()).getMessage())); wait++) {
            Host.watch.settle();
        }
        assertEquals(noneFound, shadowOf(dialog()).getMessage().toString());

        // The geocoder does not answer within 10 s.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        search("Berlin");
        // Moving the main looper's clock forward 10 s lets the search timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Host.app().getString(R.string.timeoutGettingLocations), shadowOf(dialog()).getMessage().toString());

        // The user leaves while a search runs: the timeout has no screen to show on.
        search("Berlin");
        main.pause().stop().destroy();
        // The test passes if the timeout firing after the activity is destroyed throws nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }
}
