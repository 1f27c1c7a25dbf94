package de.elteLio.allInOne.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Instances;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.getpebble.android.kit.PebbleKit;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.control.AlarmManager;
import de.elteLio.allInOne.control.PebbleService;
import de.elteLio.allInOne.control.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * provides Calendar events by managing an instance of Event
 * To do so it uses the contentProvider to query the localCalendar
 */
@SuppressWarnings("CheckStyle")
public class CalendarHandler implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Set by every getInstance call. The instance fields below read it while being initialised, so
	 * it must be set before the first construction.
	 */
	private static PebbleService service;
	private static CalendarHandler instance = null;

	private int amountAllDayEvents = 0;
	private SimpleDateFormat dateFormatter;
	private SimpleDateFormat dayFormatter;
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);


	// managed classes
	private final Resources res = service.getResources();
	private final AlarmManager alarmManager = AlarmManager.getInstance();

	/**
	 * returns a singleton instance of CalendarHandler
	 *
	 * @param serviceLink the service
	 * @return singleton instance of CalendarHandler
	 */
	public static CalendarHandler getInstance(PebbleService serviceLink) {
		// Assigned before the null check because the first construction needs it for prefs and
		// res. Later calls replace only this reference, and prefs and res keep what the first
		// service gave.
		service = serviceLink;

		if (instance == null) {
			instance = new CalendarHandler();
		}
		return instance;
	}

	/**
	 * default private constructor because of singleton
	 */
	private CalendarHandler() {
	}

	/**
	 * Gets the current event
	 *
	 * @return String containing the title and the timeString
	 */
	public String[] getCurrentCalendarEvent() {
		// Each call re-runs the whole query. Slot 0 is the earliest chosen event and may be null.
		Event event = getCalendarEvents()[0];
		return event != null ? new String[]{event.getTitle(), formatEvent(event)} : noEventFound();
	}

	/**
	 * Gets the next event
	 *
	 * @return String containing the title and the timeString
	 */
	public String[] getNextCalendarEvent() {
		Event event = getCalendarEvents()[1];
		return event != null ? new String[]{event.getTitle(), formatEvent(event)} : noEventFound();
	}


	/**
	 * Returns the location of the current event
	 *
	 * @return String containing the title and the eventlocation
	 */

	public String[] getEventLocation() {
		Event event = getCalendarEvents()[0];
		return event != null ? new String[]{event.getTitle(), (event.getLocation() == null || event.getLocation().equals("")) ? service.getString(R.string.no_location) : event.getLocation()} : noEventFound();
	}

	/**
	 * @return default string array
	 */
	private String[] noEventFound() {
		return new String[]{service.getString(R.string.no_events), ""};
	}

	/**
	 * @return Event[0] (current) and Event[1] (next)
	 */
	private Event[] getCalendarEvents() {
		instantiateFormatters();
		if (PebbleKit.isWatchConnected(service)) {
			prefs.edit().putBoolean(Util.resendNextEventDue, false).apply();
		}

		ArrayList<Integer> ids = new ArrayList<>();
		String checkedCalendars = prefs.getString(Util.calendarKey, "");
		// Format is comma-separated "id:flag" pairs, and only flag "1" counts. Example:
		// "3:1,5:0,7:1" gives ids 3 and 7. An empty preference still splits into one empty entry,
		// so the length check below does not return; the result is just no ids. A non-numeric id
		// makes Integer.valueOf throw NumberFormatException.
		String[] calendarEntries = checkedCalendars.split(",");

		Event[] eventResult = new Event[2];
		eventResult[0] = null;
		eventResult[1] = null;
		amountAllDayEvents = 0;
		List<Event> events;

		if (calendarEntries.length < 1) {
			return eventResult;
		}

		for (String aResult : calendarEntries) {
			String[] checkedResult = aResult.split(":");
			if (checkedResult.length == 2 && checkedResult[1].equals("1")) {
				ids.add(Integer.valueOf(checkedResult[0]));
			}
		}

		// The numbers are the column indices read from the cursor below, so keep both in step when
		// reordering.
		String[] INSTANCE_PROJECTION = new String[]{
				Instances.BEGIN,    // 0
				Instances.END,       // 1
				Instances.TITLE,      // 2
				Instances.CALENDAR_ID,  // 3
				Instances.ALL_DAY,  // 4
				Instances.EVENT_LOCATION     // 5
		};

		long beginMillis = System.currentTimeMillis();
		// The window runs from now to now plus 7 days. Instances takes both bounds as millisecond
		// path segments, begin first.
		long endMillis = beginMillis + TimeUnit.DAYS.toMillis(7);

		// Construct the query with the desired date range.
		Cursor cur;
		ContentResolver cr = service.getContentResolver();

		Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, beginMillis);
		ContentUris.appendId(builder, endMillis);

		// Without READ_CALENDAR both slots stay null. The permission is checked again on every
		// call.
		if (ActivityCompat.checkSelfPermission(service, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
			cur = cr.query(builder.build(), INSTANCE_PROJECTION, null, null, Instances.DTSTART + " ASC");
			events = new ArrayList<>();


			if (cur != null) {
				while (cur.moveToNext()) {
					// Instances outside a checked calendar are skipped, so they are neither shown
					// nor counted as all-day.
					if (ids.contains((int) cur.getLong(3))) {
						Event event = new Event(cur.getString(2), cur.getLong(0), cur.getLong(1), cur.getInt(4) == 1, cur.getString(5));
						events.add(event);
						if (event.isToday() && event.isAllDay()) {
							amountAllDayEvents++;
						}
					}
				}
				cur.close();
			}
		} else {
			return eventResult;
		}


		// pick the two earliest matching events
		for (Event event : events) {
			// An event qualifies if it has not started yet. When the show-end-of-event preference
			// is on (default true), every queried instance qualifies, including one already
			// running. Rows arrive in DTSTART order and the comparison is strict, so on equal
			// begins the earlier row wins.
			if ((event.getUTCEnd() > System.currentTimeMillis() && (event.getUTCBegin() >= System.currentTimeMillis()) || prefs.getBoolean(service.getString(R.string.show_end_of_event_key), true))) {
				if (eventResult[0] == null || (event.getUTCBegin() < eventResult[0].getUTCBegin())) {
					eventResult[1] = eventResult[0];
					eventResult[0] = event;
				} else if ((eventResult[1] == null || (event.getUTCBegin() < eventResult[1].getUTCBegin()))) {
					eventResult[1] = event;
				}
			}
		}
		return eventResult;
	}

	/**
	 * Creates formatter for different time formats
	 */
	private void instantiateFormatters() {
		String datePatter;
		// Keys 0 to 6 pick day/month order and separator, in the Look tab's order. Any other value
		// falls back to "dd.MM".
		switch (prefs.getInt(Util.dateFormatKey, 0)) {
			case 0:
				datePatter = "dd.MM";
				break;
			case 1:
				datePatter = "dd.MM.";
				break;
			case 2:
				datePatter = "dd-MM";
				break;
			case 3:
				datePatter = "dd/MM";
				break;
			case 4:
				datePatter = "MM.dd";
				break;
			case 5:
				datePatter = "MM-dd";
				break;
			case 6:
				datePatter = "MM/dd";
				break;
			default:
				datePatter = "dd.MM";
		}
		dateFormatter = new SimpleDateFormat(datePatter, res.getConfiguration().locale);

		Locale loc;
		// For languages in Util.unsupportedLanguages, day abbreviations use US English
		// instead of the device locale.
		if (Util.unsupportedLanguages.contains(res.getConfiguration().locale.getISO3Language())) {
			loc = new Locale("en", "US");
		} else {
			loc = res.getConfiguration().locale;
		}
		dayFormatter = new SimpleDateFormat("EE", loc);
	}

	/**
	 * returns user friendly String representing the event
	 *
	 * @param event to format
	 * @return String representing the event in a user friendly form
	 */
	private String formatEvent(Event event) {
		Calendar cal = Calendar.getInstance();
		String result;

		if (event.isAllDay()) {
			result = res.getString(R.string.allDay);

			// Example: three all-day events today give the allDay text plus " +2", meaning the
			// shown one and two others.
			if (amountAllDayEvents > 1) {
				result += " +" + (amountAllDayEvents - 1);
			}
			// The refresh alarm goes to 00:00:02 of the next day. Milliseconds keep their current
			// value.
			cal.setTimeInMillis(cal.getTimeInMillis() + TimeUnit.DAYS.toMillis(1));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 2);

			alarmManager.cancelEventAlarm(service);
			alarmManager.setEventAlarm(service, cal.getTimeInMillis());
		} else {
			if (event.isToday()) {
				// Once started, the text shows the end time and the alarm moves to the end. Before
				// that, it shows the begin and fires at the begin. Every branch cancels the
				// previous event alarm before setting the new one.
				if (System.currentTimeMillis() > event.getUTCBegin()) {
					// "$§" separates the label from a local time in whole seconds, here
					// getLocalTimeEnd() divided by 1000.
					result = service.getString(R.string.now) + " -$§" + (event.getLocalTimeEnd() / 1000);
					alarmManager.cancelEventAlarm(service);
					alarmManager.setEventAlarm(service, event.getUTCEnd());
				} else {
					result = service.getString(R.string.today) + " $§" + (event.getLocalTimeBegin() / 1000);
					alarmManager.cancelEventAlarm(service);
					alarmManager.setEventAlarm(service, event.getUTCBegin());
				}
			} else if (event.isTomorrow()) {
				result = service.getString(R.string.tomorrow);
				result += " $§";
				result += event.getLocalTimeBegin() / 1000;
				cal.setTimeInMillis(cal.getTimeInMillis() + TimeUnit.DAYS.toMillis(1));
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 2);
				alarmManager.cancelEventAlarm(service);
				alarmManager.setEventAlarm(service, cal.getTimeInMillis());
			} else {
				// Events after tomorrow get weekday and date; like tomorrow's, they are
				// refreshed at 00:00:02 of the next day.
				result = dayFormatter.format(event.getUTCBegin());
				result += " ";
				result += dateFormatter.format(event.getUTCBegin());
				result += " $§";
				result += event.getLocalTimeBegin() / 1000;
				cal.setTimeInMillis(cal.getTimeInMillis() + TimeUnit.DAYS.toMillis(1));
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 2);
				alarmManager.cancelEventAlarm(service);
				alarmManager.setEventAlarm(service, cal.getTimeInMillis());
			}
			// Timed events append the count of all of today's all-day events.
			if (amountAllDayEvents > 0) {
				result += "$§ +" + amountAllDayEvents;
			}
		}
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		//nothing to do
	}
}
