/*
 * Robolectric tests for the first tab of the main activity: vibration switches, the texts shown
 * when music is not playing and on shake, the weather update interval and the energy-saving mode
 * with its start time. setUp opens the tab before each test and keeps the PebbleWatch from Host
 * and the default preferences. Each test changes a setting through the fragment's preferences and
 * dialogs. It then checks the stored value and either the last message for the matching key, read
 * after watch.settle(), or the alarm held by Robolectric's alarm manager shadow.
 */
package de.elteLio.allInOne.gui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.control.AlarmReceiver;
import de.elteLio.allInOne.stubs.Host;
import de.elteLio.allInOne.stubs.PebbleWatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GeneralFragmentTest {

    /**
     * Assigned again by setUp before each test, together with watch and prefs.
     */
    private GeneralFragment general;
    private PebbleWatch watch;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        general = Ui.tab(Host.startMain().get(), 0);
        watch = Host.watch;
        prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    @Test
    public void vibrationChoicesAreSavedAndSent() {
        Ui.tap(general, Host.app().getString(R.string.vibrate_on_connect_key));
        Ui.tap(general, Host.app().getString(R.string.vibrate_hourly_key));
        // Both taps happen before a single settle, and the last message for each key is read
        // afterwards.
        watch.settle();

        assertTrue(prefs.getBoolean(Host.app().getString(R.string.vibrate_on_connect_key), false));
        // Switches reach the watch as unsigned integers, with 1 for on.
        assertEquals(1L, (long) watch.last(PebbleConnection.VIBRATE_ON_CONNECT_KEY).getUnsignedIntegerAsLong(PebbleConnection.VIBRATE_ON_CONNECT_KEY));
        assertEquals(1L, (long) watch.last(PebbleConnection.VIBRATE_HOURLY_KEY).getUnsignedIntegerAsLong(PebbleConnection.VIBRATE_HOURLY_KEY));
    }

    @Test
    public void textChoicesAreSavedAndTheSecondTimeZoneOpensTheZoneList() {
        Ui.tap(general, "when_music_not_playing");
        Ui.choose(2);
        watch.settle();
        // Choice 2 is stored as its index, and the watch then gets the no_events string as its
        // upper text.
        assertEquals(2, prefs.getInt("whenNotPlayingKey", 0));
        assertEquals(Host.app().getString(R.string.no_events), watch.last(PebbleConnection.UPPER_TEXT_KEY).getString(PebbleConnection.UPPER_TEXT_KEY));

        Ui.tap(general, "on_shake");
        // Choice 4 is the second time zone, which opens a further list whose entries are TimeZone
        // objects.
        Ui.choose(4);
        assertTrue(Ui.dialog().getListView().getAdapter().getItem(0) instanceof TimeZone);
        Ui.choose(0);
        watch.settle();
        // Picking entry 0 stores a zone id, which the next lines turn back into a TimeZone.
        String zone = prefs.getString("onShakeTimeZoneKey", "");
        assertEquals(4, prefs.getInt("onShakeKey", 1));
        // The expected second upper text is the zone's display name with underscores replaced by
        // spaces.
        assertEquals(TimeZone.getTimeZone(zone).getDisplayName().replace("_", " "),
                watch.last(PebbleConnection.SECOND_UPPER_TEXT_KEY).getString(PebbleConnection.SECOND_UPPER_TEXT_KEY));
        // Only the leading two characters of the second lower text are checked.
        assertTrue(watch.last(PebbleConnection.SECOND_LOWER_TEXT_KEY).getString(PebbleConnection.SECOND_LOWER_TEXT_KEY).startsWith("$&"));
    }

    @Test
    public void weatherIntervalIsPickedSavedAndTheAlarmSetFromNow() {
        // The picker offers 1 to 4, then steps of 5 minutes: a stored 15 stands at index 6.
        Ui.tap(general, "weather_update_interval_preference");
        // The picker is the first child of the dialog's custom LinearLayout.
        NumberPicker picker = (NumberPicker) ((LinearLayout) Ui.dialog().getCustomView()).getChildAt(0);
        // The default of 15 minutes sits at index 6: values 1 to 4 fill indices 0 to 3, then 5, 10
        // and 15 fill indices 4, 5 and 6.
        assertEquals(6, picker.getValue());
        Ui.dialog().dismiss();
        // A stored 3 falls among the single minutes, so it sits at index 2.
        prefs.edit().putInt("weatherIntervalKey", 3).apply();
        Ui.tap(general, "weather_update_interval_preference");
        picker = (NumberPicker) ((LinearLayout) Ui.dialog().getCustomView()).getChildAt(0);
        assertEquals(2, picker.getValue());

        // Index 8 counts on from 5 at index 4 in steps of five (10, 15, 20, 25), so 25 minutes is
        // saved.
        picker.setValue(8);
        Ui.dialog().getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals(25, prefs.getInt("weatherIntervalKey", 15));
        ShadowAlarmManager.ScheduledAlarm weather = Host.alarm(AlarmReceiver.weatherAlarmType);
        // The repeat interval is in milliseconds: 25 × 60 × 1000 = 1,500,000.
        assertEquals(25 * 60 * 1000L, weather.interval);
        // The first trigger must lie within one minute of the current time.
        assertTrue(Math.abs(weather.triggerAtTime - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void energySavingModeAndTimesAreSavedSentAndTheAlarmsFollow() {
        Ui.tap(general, "energy_saving_mode_preference");
        // Mode 0 leaves no weather alarm and sends 0 as the energy-saving start.
        Ui.choose(0);
        watch.settle();
        assertEquals(0, prefs.getInt("energySavingModeKey", 1));
        assertNull(Host.alarm(AlarmReceiver.weatherAlarmType));
        assertEquals(0L, (long) watch.last(PebbleConnection.ENERGY_SAVING_FROM_KEY).getInteger(PebbleConnection.ENERGY_SAVING_FROM_KEY));

        Ui.tap(general, "energy_saving_mode_preference");
        // Mode 1 brings the weather alarm back and sends -1 as the start; this value is read with
        // the signed getInteger.
        Ui.choose(1);
        watch.settle();
        assertNotNull(Host.alarm(AlarmReceiver.weatherAlarmType));
        assertEquals(-1L, (long) watch.last(PebbleConnection.ENERGY_SAVING_FROM_KEY).getInteger(PebbleConnection.ENERGY_SAVING_FROM_KEY));

        Ui.tap(general, "energy_saving_mode_preference");
        // Mode 2 schedules the energy-saving alarm.
        Ui.choose(2);
        assertNotNull(Host.alarm(AlarmReceiver.energySavingAlarmType));

        Ui.tap(general, "energy_saving_from_preference");
        // The dialog's custom view is the TimePicker itself, with no wrapping layout.
        TimePicker picker = (TimePicker) Ui.dialog().getCustomView();
        picker.setCurrentHour(21);
        picker.setCurrentMinute(30);
        Ui.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        watch.settle();
        // Times are stored and sent as minutes after midnight, so 21:30 gives 21 × 60 + 30 = 1290.
        assertEquals(21 * 60 + 30, prefs.getInt("energySavingFromKey", 0));
        assertEquals(21 * 60 + 30L, (long) watch.last(PebbleConnection.ENERGY_SAVING_FROM_KEY).getInteger(PebbleConnection.ENERGY_SAVING_FROM_KEY));
        // The end time goes out together with the start; the test never set it, and it is expected
        // to be 360, which is 6:00.
        assertEquals(6 * 60L, (long) watch.last(PebbleConnection.ENERGY_SAVING_TO_KEY).getInteger(PebbleConnection.ENERGY_SAVING_TO_KEY));
    }
}
