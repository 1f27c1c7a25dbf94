/*
 * Checks the string pairs CalendarHandler builds for the watch from events put into the
 * CalendarProvider helper. Calendars are switched on or off through the "calendarKey" preference
 * as id:flag pairs. Each test first moves the default time zone so that local time is about noon,
 * which keeps events an hour or two from now on today's date. Expected times are seconds of local
 * wall-clock time after the "$§" marker, built with local(). Some checks also read the event alarm
 * the handler schedules, and the zone is reset after each test.
 */
package de.elteLio.allInOne.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.control.AlarmReceiver;
import de.elteLio.allInOne.control.PebbleService;
import de.elteLio.allInOne.stubs.CalendarProvider;
import de.elteLio.allInOne.stubs.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The texts the watch gets for calendar events, at noon local time.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarHandlerTest {

    private static final long HOUR = 3600000L;
    private final Context app = Host.app();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private CalendarHandler handler;
    private long now;

    @Before
    public void setUp() {
        long utcMinutes = Calendar.getInstance().getTimeInMillis() / 60000 % 1440;
        // Offset in minutes that puts local time at 12:00, kept within -720..719; the + 1440
        // undoes Java's negative remainder. Example: utcMinutes 900 (15:00 UTC) gives 720 - 900 =
        // -180, then (-180 + 2160) % 1440 = 540, minus 720 is -180, so UTC-3 and 12:00 local.
        long offset = ((720 - utcMinutes) % 1440 + 1440 + 720) % 1440 - 720;
        // A SimpleTimeZone built this way has no daylight-saving rules, so its offset is the same
        // at every instant.
        TimeZone.setDefault(new SimpleTimeZone((int) offset * 60000, "local"));
        Host.phone();
        PebbleService service = Robolectric.buildService(PebbleService.class).create().get();
        handler = CalendarHandler.getInstance(service);
        // Taken after the zone change; every event below is placed relative to it.
        now = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        // Null restores the zone the JVM started with, so the shifted zone does not leak into
        // other tests.
        TimeZone.setDefault(null);
    }

    private static String local(long utc) {
        // UTC millis plus the zone offset at that instant, in seconds; at UTC-3 an event at X ms
        // reads as (X - 10800000) / 1000.
        return String.valueOf((utc + TimeZone.getDefault().getOffset(utc)) / 1000);
    }

    /**
     * Adds a timed event; the false argument is the all-day flag, which is true only for the
     * holidays below.
     */
    private void event(long calendar, String title, long begin, long end, String location) {
        CalendarProvider.addEvent(app, calendar, title, begin, end, false, location);
    }

    @Test
    public void currentAndNextComeFromTheCheckedCalendarsOnly() {
        event(1, "Running", now - HOUR, now + HOUR, "Room 1");
        event(1, "Soon", now + 2 * HOUR, now + 3 * HOUR, null);
        // Starts before "Soon", so only its unchecked calendar keeps it from being the next event.
        event(2, "Elsewhere", now + HOUR / 2, now + HOUR, null);
        prefs.edit().putString("calendarKey", "1:1,2:0").apply();

        assertEquals("[Running, Now -$§" + local(now + HOUR) + "]", Arrays.toString(handler.getCurrentCalendarEvent()));
        // The earliest scheduled alarm is the event alarm, due when the running event ends.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.eventAlarmType, shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmReceiver.EXTRA_KEY, -1));
        assertEquals(now + HOUR, alarm.triggerAtTime);
        assertEquals("[Soon, Today $§" + local(now + 2 * HOUR) + "]", Arrays.toString(handler.getNextCalendarEvent()));
        assertEquals("[Running, Room 1]", Arrays.toString(handler.getEventLocation()));

        // Without the end of events, one that has begun no longer counts.
        prefs.edit().putBoolean(app.getString(R.string.show_end_of_event_key), false).apply();
        // "Soon" has no location, so the no_location text takes its place.
        assertEquals("[Soon, " + app.getString(R.string.no_location) + "]", Arrays.toString(handler.getEventLocation()));

        prefs.edit().putString("calendarKey", "1:0,2:0").apply();
        // With no calendar checked, the second text is empty.
        assertEquals("[" + app.getString(R.string.no_events) + ", ]", Arrays.toString(handler.getCurrentCalendarEvent()));
    }

    @Test
    public void tomorrowAndLaterDaysAreNamed() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        // Tomorrow at 10, with minutes and seconds kept from now.
        long tomorrowTen = tomorrow.getTimeInMillis();
        // Three days on, so it is named by weekday and date rather than "Today" or "Tomorrow".
        long later = now + 72 * HOUR;
        event(3, "Later", later, later + HOUR, null);
        // The Look tab's fourth date format, "dd/MM".
        prefs.edit().putString("calendarKey", "3:1").putInt("dateFormatKey", 3).apply();

        // Formatted in the same default zone and locale the handler runs under.
        String day = new SimpleDateFormat("EE").format(later) + " " + new SimpleDateFormat("dd/MM").format(later);
        assertEquals("[Later, " + day + " $§" + local(later) + "]", Arrays.toString(handler.getCurrentCalendarEvent()));
        // Refreshed just after midnight, when it may have become tomorrow's.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 2);
        // Compared in seconds, since the MILLISECOND field of midnight still holds now's value.
        assertEquals(midnight.getTimeInMillis() / 1000, Host.alarm(AlarmReceiver.eventAlarmType).triggerAtTime / 1000);

        event(3, "Tomorrow", tomorrowTen, tomorrowTen + HOUR, null);
        // The nearer event now leads and "Later" moves to the next-event text.
        assertEquals("[Tomorrow, Tomorrow $§" + local(tomorrowTen) + "]", Arrays.toString(handler.getCurrentCalendarEvent()));
        assertEquals("[Later, " + day + " $§" + local(later) + "]", Arrays.toString(handler.getNextCalendarEvent()));
    }

    @Test
    public void allDayEventsShowTheirCountAndAreCountedOnTimedOnes() {
        Calendar midnight = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Local now moved onto a UTC clock, so once the fields are zeroed this is today's local
        // date at 00:00 UTC, the bounds the all-day events get. Example: 12:00 local at UTC-3 is
        // 15:00 UTC; adding -3 h gives 12:00 UTC on the same date, zeroed to its midnight.
        midnight.setTimeInMillis(Calendar.getInstance().getTimeInMillis() + TimeZone.getDefault().getOffset(now));
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long today = midnight.getTimeInMillis();
        CalendarProvider.addEvent(app, 4, "Holiday", today, today + 24 * HOUR, true, null);
        CalendarProvider.addEvent(app, 4, "Fair", today, today + 24 * HOUR, true, null);
        event(4, "Walk", now + HOUR, now + 2 * HOUR, null);
        prefs.edit().putString("calendarKey", "4:1").apply();

        // The first all-day event is shown, with " +1" for the other one.
        assertEquals("[Holiday, " + app.getString(R.string.allDay) + " +1]", Arrays.toString(handler.getCurrentCalendarEvent()));
        prefs.edit().putString("calendarKey", "4:1").putBoolean(app.getString(R.string.show_end_of_event_key), false).apply();
        // Once started events no longer count, the timed walk leads and carries " +2" for both
        // all-day events.
        assertEquals("[Walk, Today $§" + local(now + HOUR) + "$§ +2]", Arrays.toString(handler.getCurrentCalendarEvent()));
    }
}
