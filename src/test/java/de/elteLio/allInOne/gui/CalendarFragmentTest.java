/*
 * Robolectric tests for the calendar tab, the page at index 3 of the main activity. The first test
 * opens the calendar selection dialog over two calendars, picks the entry at position 1 and
 * confirms. It then checks the selection string stored in the preferences and the event text sent
 * to the PebbleWatch from Host, and finally taps the end-of-event switch. The second test starts
 * with no calendars and checks that the dialog's title says so.
 */
package de.elteLio.allInOne.gui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.control.Util;
import de.elteLio.allInOne.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {

    /**
     * These are the test application's default preferences, so the assertions read back exactly
     * what the fragment stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());

    @Test
    public void checkedCalendarsAndEndOfEventAreSavedAndTheTextRefreshed() {
        Host.phone();
        Host.userCalendars();
        // The text on shake is left at its default, the current event.
        prefs.edit().putInt("whenNotPlayingKey", Util.TextType.Update.ordinal()).apply();
        CalendarFragment calendar = Ui.tab(Host.launch().get(), 3);

        Ui.tap(calendar, "calendar_selection_preference");
        // The list must hold exactly two calendars before the entry at position 1 is chosen.
        assertEquals(2, Ui.dialog().getListView().getAdapter().getCount());
        Ui.choose(1);
        Ui.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The watch is settled before its last message is read.
        Host.watch.settle();

        // The value is comma-separated pairs, and only the second pair ends in 1, matching the
        // entry chosen at position 1.
        assertEquals("1:0,2:1", prefs.getString("calendarKey", ""));
        assertEquals("Team meeting", Host.watch.last(PebbleConnection.SECOND_UPPER_TEXT_KEY).getString(PebbleConnection.SECOND_UPPER_TEXT_KEY));

        String endOfEvent = Host.app().getString(R.string.show_end_of_event_key);
        Ui.tap(calendar, endOfEvent);
        // The read defaults to true, so a stored false proves that the tap turned the setting off.
        assertFalse(prefs.getBoolean(endOfEvent, true));
    }

    @Test
    public void withoutCalendarsTheDialogSaysSo() {
        // This test makes no calendar setup calls before starting the main activity.
        CalendarFragment calendar = Ui.tab(Host.startMain().get(), 3);

        Ui.tap(calendar, "calendar_selection_preference");

        assertEquals(Host.app().getString(R.string.no_calendars), Ui.dialog().getTitleView().getText().toString());
    }
}
