/*
 * Robolectric tests for the main activity's menu and its debug tab. Each test starts the main
 * activity, clicks a menu item or a button, and checks what reached the PebbleWatch from Host or
 * which activity or toast followed. The cases are the full update, starting the watch app,
 * installing the pbw through the Pebble app or getting a toast without it, sending raw values from
 * the debug tab, and the help screen with its image and licences.
 */
package de.elteLio.allInOne.gui;

import android.content.ComponentName;
import android.content.Intent;


import de.elteLio.allInOne.R;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.stubs.Host;
import de.elteLio.allInOne.stubs.PebbleWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void updateSendsBatteryTextsAndEveryLookSetting() {
        MainActivity main = Host.startMain().get();
        PebbleWatch watch = Host.watch;
        watch.forget();

        shadowOf(main).clickMenuItem(R.id.itemUpdate);
        watch.settle();

        // The phone battery is expected at 80.
        assertEquals(80L, (long) watch.last(PebbleConnection.BATTERY_KEY).getUnsignedIntegerAsLong(PebbleConnection.BATTERY_KEY));
        // Every listed key must have been sent at least once by the update.
        int[] keys = {PebbleConnection.UPPER_TEXT_KEY, PebbleConnection.SECOND_UPPER_TEXT_KEY,
                PebbleConnection.GESTURES_ENABLE_KEY, PebbleConnection.RING_MODE_KEY, PebbleConnection.WEEKDAYS_KEY,
                PebbleConnection.SIGNAL_STRENGTH_KEY, PebbleConnection.INTERNET_CONNECTION_KEY,
                PebbleConnection.VIBRATE_HOURLY_KEY, PebbleConnection.DATE_FORMAT_KEY,
                PebbleConnection.VIBRATE_ON_CONNECT_KEY, PebbleConnection.VIBRATE_ON_DISCONNECT_KEY,
                PebbleConnection.COLOR_SCHEME_KEY, PebbleConnection.PHONE_PERCENTAGE_TEXT_KEY,
                PebbleConnection.WATCH_PERCENTAGE_TEXT_KEY, PebbleConnection.ENERGY_SAVING_FROM_KEY,
                PebbleConnection.BACKGROUND_COLOR_KEY, PebbleConnection.TIME_COLOR_KEY, PebbleConnection.ICON_COLOR_KEY,
                PebbleConnection.TEXT_COLOR_KEY, PebbleConnection.USE_BACKGROUND_IMAGE_KEY,
                PebbleConnection.USE_BACKGROUND_OVER_STATUS_TEXT, PebbleConnection.FONT_KEY};
        for (int key : keys) {
            // The message names the key, so a failure shows which one is missing.
            assertNotNull("key " + key, watch.last(key));
        }
    }

    @Test
    public void showAppStartsTheWatchApp() {
        MainActivity main = Host.startMain().get();

        shadowOf(main).clickMenuItem(R.id.itemShowApp);
        Host.watch.settle();

        // The first app started on the watch must have the app's UUID.
        assertEquals(PebbleConnection.PEBBLE_APP_UUID, Host.watch.startedApps().get(0));
    }

    @Test
    public void installOpensThePbwInThePebbleAppOrToastsWithoutOne() throws Exception {
        MainActivity main = Host.startMain().get();

        shadowOf(main).clickMenuItem(R.id.itemInstallWatchapp);
        Intent view = shadowOf(main).getNextStartedActivity();
        // The install intent carries the application/pbw type.
        assertEquals("application/pbw", view.getType());
        // Host.watch.install(view) must return the app's UUID as a string.
        assertEquals(PebbleConnection.PEBBLE_APP_UUID.toString(), Host.watch.install(view));

        // Once the Pebble install activity is removed and checkActivities(true) is set, the shadow
        // application makes an unresolved startActivity throw, so no activity is started and the
        // no_pebble_app toast appears.
        shadowOf(main.getPackageManager()).removeActivity(new ComponentName("com.getpebble.android", "com.getpebble.android.Install"));
        shadowOf(main.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.itemInstallWatchapp);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.no_pebble_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugTabSendsAnIntOrAStringUnderTheKeyAndNothingForNoNumber() {
        MainActivity main = Host.startMain().get();
        PebbleWatch watch = Host.watch;
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.pager);
        // Page 5 is the debug tab, and idling lets the pager create it before its views are looked
        // up.
        pager.setCurrentItem(5);
        Host.idle();
        android.widget.EditText key = (android.widget.EditText) main.findViewById(R.id.id_text);
        android.widget.EditText value = (android.widget.EditText) main.findViewById(R.id.value_text);

        // Key 40 with value 7, sent as an int, arrives as unsigned 7.
        key.setText("40");
        value.setText("7");
        main.findViewById(R.id.send_int_button).performClick();
        watch.settle();
        assertEquals(7L, (long) watch.last(40).getUnsignedIntegerAsLong(40));

        // The same key sent as a string carries "hello".
        value.setText("hello");
        main.findViewById(R.id.send_string_button).performClick();
        watch.settle();
        assertEquals("hello", watch.last(40).getString(40));

        // Text that is not a number sends nothing, so the count of received messages stays the
        // same.
        int before = watch.received().size();
        value.setText("no number");
        main.findViewById(R.id.send_int_button).performClick();
        watch.settle();
        assertEquals(before, watch.received().size());
    }

    @Test
    public void infoShowsTheHelpWithItsImageAndTheLicences() {
        MainActivity main = Host.startMain().get();
        shadowOf(main).clickMenuItem(R.id.itemInfo);
        // The help activity is built from the intent the menu started.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.idle();

        android.text.Spanned text = (android.text.Spanned) ((android.widget.TextView) help.findViewById(R.id.textHelp)).getText();
        android.text.style.ImageSpan[] images = text.getSpans(0, text.length(), android.text.style.ImageSpan.class);
        // The first image span in the help text has the source help_english and must resolve to a
        // drawable.
        assertEquals("help_english", images[0].getSource());
        assertNotNull(images[0].getDrawable());

        help.findViewById(R.id.licensesButton).performClick();
        // The licences button opens a dialog titled with licenses_text.
        assertEquals(help.getString(R.string.licenses_text), Ui.dialog().getTitleView().getText().toString());
    }
}
