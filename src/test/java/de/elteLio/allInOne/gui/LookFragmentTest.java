/*
 * Robolectric tests for the look tab, the page at index 1 of the main activity, for each watch
 * type. startOn stores the type before the activity starts, and the settings the tab shows differ
 * with it. Type 0 offers a colour scheme and two colours, type 1 offers 64 colours and the
 * background image, and type 2 hides the design category. Each test changes settings, settles the
 * PebbleWatch from Host and compares the stored values with the last value sent for each key.
 */
package de.elteLio.allInOne.gui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.stubs.Host;
import de.elteLio.allInOne.stubs.PebbleWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LookFragmentTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());

    /**
     * apply() updates the in-memory preferences at once, so the activity started next already
     * reads the new type.
     */
    private MainActivity startOn(int watchType) {
        prefs.edit().putInt("watchTypeKey", watchType).apply();
        return Host.startMain().get();
    }

    /**
     * Returns the value of the newest message for key, read as an unsigned integer.
     */
    private static long sent(PebbleWatch watch, int key) {
        return watch.last(key).getUnsignedIntegerAsLong(key);
    }

    @Test
    public void designChoicesAreSavedAndSent() {
        LookFragment look = Ui.tab(startOn(0), 1);
        PebbleWatch watch = Host.watch;

        Ui.tap(look, "date_format_preference");
        Ui.choose(3);
        Ui.tap(look, Host.app().getString(R.string.color_scheme_key));
        Ui.tap(look, Host.app().getString(R.string.phone_percentage_text_key));
        Ui.tap(look, Host.app().getString(R.string.watch_percentage_text_key));
        Ui.tap(look, "font_preference");
        Ui.choose(2);
        watch.settle();

        // Date format 3 is stored as its index and sent unchanged.
        assertEquals(3, prefs.getInt("dateFormatKey", 0));
        assertEquals(3, sent(watch, PebbleConnection.DATE_FORMAT_KEY));
        // The dark scheme is on until the tap.
        assertEquals(0, sent(watch, PebbleConnection.COLOR_SCHEME_KEY));
        // One tap on each percentage switch sends 1.
        assertEquals(1, sent(watch, PebbleConnection.PHONE_PERCENTAGE_TEXT_KEY));
        assertEquals(1, sent(watch, PebbleConnection.WATCH_PERCENTAGE_TEXT_KEY));
        assertEquals(2, sent(watch, PebbleConnection.FONT_KEY));
    }

    @Test
    public void apliteOffersBlackAndWhiteAndABackgroundSetsTheOthersOpposite() {
        LookFragment look = Ui.tab(startOn(0), 1);
        PebbleWatch watch = Host.watch;
        // Type 0 hides the background image setting.
        assertFalse(Ui.shows(look, Host.app().getString(R.string.use_background_image_key)));

        Ui.tap(look, "time_color_preference");
        // Type 0 offers only two time colours.
        assertEquals(2, Ui.dialog().getListView().getAdapter().getCount());
        Ui.dialog().dismiss();
        Ui.tap(look, "background_color_preference");
        Ui.choose(1);
        watch.settle();

        // Background 1 is stored under the key for black and white.
        assertEquals(1, prefs.getInt("backgroundColorBWKey", 0));
        assertEquals(1, sent(watch, PebbleConnection.BACKGROUND_COLOR_KEY));
        // Time, icon and text colour are all sent as 0, the opposite of the chosen background.
        for (int key : new int[]{PebbleConnection.TIME_COLOR_KEY, PebbleConnection.ICON_COLOR_KEY, PebbleConnection.TEXT_COLOR_KEY}) {
            assertEquals(0, sent(watch, key));
        }
    }

    @Test
    public void basaltOffersTheColoursAndTheBackgroundImageSettings() {
        MainActivity main = startOn(1);
        LookFragment look = Ui.tab(main, 1);
        PebbleWatch watch = Host.watch;
        // Type 1 hides the colour scheme switch.
        assertFalse(Ui.shows(look, Host.app().getString(R.string.color_scheme_key)));

        Ui.tap(look, "icon_color_preference");
        // The icon colour list has 64 entries; choice 12 is stored under the key spelled
        // iconColorBey and sent as 12.
        assertEquals(64, Ui.dialog().getListView().getAdapter().getCount());
        Ui.choose(12);
        Ui.tap(look, Host.app().getString(R.string.use_background_image_key));
        // Turning the background image on shows an explanation dialog.
        assertEquals(Host.app().getString(R.string.background_image_explanation), Ui.dialog().getContentView().getText().toString());
        Ui.tap(look, Host.app().getString(R.string.background_over_status));
        watch.settle();

        assertEquals(12, prefs.getInt("iconColorBey", 63));
        assertEquals(12, sent(watch, PebbleConnection.ICON_COLOR_KEY));
        assertEquals(1, sent(watch, PebbleConnection.USE_BACKGROUND_IMAGE_KEY));
        assertEquals(1, sent(watch, PebbleConnection.USE_BACKGROUND_OVER_STATUS_TEXT));

        Ui.tap(look, "background_image_preference");
        // Tapping the background image preference starts SelectImageActivity.
        assertEquals(SelectImageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chalkKeepsNoDesignCategory() {
        LookFragment look = Ui.tab(startOn(2), 1);

        // On type 2 the design category is absent, while the background category stays.
        assertFalse(Ui.shows(look, "design_settings"));
        assertTrue(Ui.shows(look, "background_settings"));
    }
}
