/*
 * Builds the watch's calendar display from the device calendar provider and schedules its own next
 * refresh. getCalendarEvents reads the selected calendar ids from preferences and queries event
 * instances for the coming seven days. It picks the two earliest eligible ones and sends them
 * through PebbleConnection as a main line and an optional second line. formatEvent turns an event
 * into relative time text and sets the service's single event alarm for when that text next
 * changes. One shared instance is kept, and the formatters are rebuilt from preferences on each
 * refresh.
 */
package de.elteLio.allInOne;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.getpebble.android.kit.PebbleKit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CalendarHandler {

	private static CalendarHandler instance = null;
	private static PebbleService service = null;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEdit;
	private Resources res;
	private PebbleConnection connection;
	final Handler calendarTimerHandler = new Handler();
	
	private SimpleDateFormat hourFormatter;
	private SimpleDateFormat dateFormatter;
	private SimpleDateFormat dayFormatter;
	
	/**
	 * Every call replaces the static service, but preferences, resources and the connection come
	 * only from the service passed on the first call, which must therefore be non-null.
	 */
	public static CalendarHandler getInstance(PebbleService activity) {
		
		service = activity;
		
	    if(instance == null) {
	       instance = new CalendarHandler();
	    }
	    return instance;
	}
	
	private CalendarHandler() {
		
	    prefs = PreferenceManager.getDefaultSharedPreferences(service);
	    prefsEdit = prefs.edit();
		res = service.getResources();
		
		connection = PebbleConnection.getInstance(service); 	
	}

	//Runnable calendarTimerRunnable
	Runnable calendarTimerRunnable = new Runnable() {
		@Override   
		public void run() {
			getCalendarEvents();
		}
	};
	
	public void getCalendarEvents() {
		
		//re-initalize formatters
		instantiiateFormatters();

		if(PebbleKit.isWatchConnected(service)) {
			prefsEdit.putBoolean("resendNextEventDue", false);
			prefsEdit.commit();
		}
		
		//get preference
		ArrayList<Integer> ids = new ArrayList<Integer>();;
		// "calendarKey" uses the "id:flag,id:flag" form written by CalendarFragment. Only entries
		// with exactly two parts and flag "1" are kept, so "3:1,7:0" gives ids [3]. An empty
		// preference splits into one empty entry, leaves ids empty and ends in the no-events
		// branch below.
		String checkedCalendars = prefs.getString("calendarKey", "");
		
		//calcualte selected calendars		
		String[] result = checkedCalendars.split(",");
		
		//return when nothing is selected
		if(result.length < 1) {
			connection.sendTextInformation(res.getString(R.string.noEvents), "");
			return;
		}
		
		//if there are selected calendars
		for (int i=0; i<result.length; i++) {
			
			String[] checkedResult = result[i].split(":");

			if(checkedResult.length == 2 && checkedResult[1].equals("1")) {
				ids.add(Integer.valueOf(checkedResult[0]));
			}
		}
		
		String[] INSTANCE_PROJECTION = new String[] {
		    CalendarContract.Instances.BEGIN,         // 0
		    CalendarContract.Instances.END,			 // 1
		    CalendarContract.Instances.TITLE,		 // 2
		    CalendarContract.Instances.CALENDAR_ID,	 // 3
		    CalendarContract.Instances.ALL_DAY,		 // 4
			CalendarContract.Instances.EVENT_LOCATION
			};

		// Specify the date range you want to search for recurring event instances
		long beginMillis = System.currentTimeMillis();
		long endMillis = beginMillis + (7 * 24 * 60 * 60 * 1000); /* in 7 days*/

		// Construct the query with the desired date range.
		ContentResolver cr = service.getContentResolver();
		Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, beginMillis);
		// The Instances URI takes the range as two appended path ids and returns each occurrence
		// overlapping it. Recurring events therefore appear once per instance, and events already
		// under way are included.
		ContentUris.appendId(builder, endMillis);

		// Submit the query
		Cursor cur =  cr.query(builder.build(), INSTANCE_PROJECTION, null, null, "dtstart " + "ASC");
		List<Event> events = new ArrayList<Event>();
		
		int amountAllDayEvents = 0;
		
		while (cur.moveToNext()) {
		    
			// Calendars are filtered here rather than in the query; the id is narrowed to int to
			// match the Integer values in ids.
			if(ids.contains((int)(cur.getLong(3)))) {
					
				Event event = new Event(cur.getString(2), cur.getLong(0), cur.getLong(1), cur.getInt(4) == 1 ? true : false, cur.getString(5));
				events.add(event);
				
				// Today's all-day events from the selected calendars are counted before the due
				// filter below, and the count feeds the "+N" suffix in formatEvent.
				if(event.isToday() && event.isAllDay())
					amountAllDayEvents++;
			}
		}
		cur.close();
		
		Event nextEvent = null;
		Event secondNextEvent = null;
		// When "showEndOfEvent" is off, any event that has already begun is skipped; when it is
		// on, running events stay eligible. The loop then keeps the two earliest begins, so begins
		// 10, 5, 8 end with nextEvent 5 and secondNextEvent 8.
		for(Event event : events) {
			
			//filter events which are due
			if((!(event.getUTCEnd() > System.currentTimeMillis() && event.getUTCBegin() >= System.currentTimeMillis())) && prefs.getBoolean("showEndOfEvent", true) == false)
				continue;
			
			// A begin equal to the current nextEvent does not replace it and is tested against
			// secondNextEvent instead.
			if(nextEvent == null || event.getUTCBegin() < nextEvent.getUTCBegin()) {
				
				secondNextEvent = nextEvent;
				nextEvent = event;
				continue;
			}
			
			if(secondNextEvent == null || event.getUTCBegin() < secondNextEvent.getUTCBegin()) {
				secondNextEvent = event;
				continue;
			}
		}
		
		if(nextEvent != null) {
			
			// Only the main event passes true, so it alone schedules the next refresh alarm.
			connection.sendTextInformation(nextEvent.getTitle(), formatEvent(nextEvent, amountAllDayEvents, true));

			// The index is the spinner position from CalendarFragment; a value outside 0 to 2
			// sends no second line.
			switch(prefs.getInt("secondCalendarText", 0)) {

			case 0:
				connection.sendSecondTextInformation("","");
				break;

			case 1:

				if(secondNextEvent != null)
					connection.sendSecondTextInformation(secondNextEvent.getTitle(), formatEvent(secondNextEvent, amountAllDayEvents, false));
				else
					connection.sendSecondTextInformation(res.getString(R.string.noEvents),"");

				break;

			case 2:
				connection.sendSecondTextInformation(nextEvent.getTitle(), (nextEvent.getLocation() != null && !nextEvent.getLocation().isEmpty() ? nextEvent.getLocation() : res.getString(R.string.noLocation)));
				break;
			}
		}
		else {
			connection.sendTextInformation(res.getString(R.string.noEvents), "");
			// With nothing to show, the next check is scheduled a week ahead through the event
			// alarm.
			service.getAlarm().setDateAlarm(service, System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000);
		}
	}

	private void instantiiateFormatters() {
		
		//format date (international, usa, europe)
		String dateFormat = "";
		switch(prefs.getInt("dateFormatKey", 0)) {

			case 0:
				dateFormat = "dd.MM";
				break;
			case 1:
				dateFormat = "dd-MM";
				break;
			case 2:
				dateFormat = "dd/MM";
				break;
			case 3:
				dateFormat = "MM.dd";
				break;
			case 4:
				dateFormat = "MM-dd";
				break;
			case 5:
				dateFormat = "MM/dd";
				break;
			default:
				dateFormat = "dd.MM";
				break;
		}
		
		dateFormatter = new SimpleDateFormat(dateFormat, res.getConfiguration().locale);
		
		// true selects 24-hour "HH:mm"; otherwise "hh:mm a" is used with Locale.US, whose AM/PM
		// marker comes from that locale.
		if(prefs.getBoolean("hourFormatKey", true)) {
			hourFormatter = new SimpleDateFormat("HH:mm", Locale.GERMAN);
		}
		else {
			hourFormatter = new SimpleDateFormat("hh:mm a", Locale.US);
		}
		
		dayFormatter = new SimpleDateFormat("EE", res.getConfiguration().locale);
	}
	
	/**
	 * Picks the text by case: all-day, today and already begun, today and still to come, tomorrow,
	 * or later. Because setDateAlarm keeps a single event alarm, each call with setAlarms true
	 * replaces the previous refresh time.
	 */
	private String formatEvent(Event event, int amountAllDayEvents, boolean setAlarms) {
		
		String eventText = "";
		Calendar cal = Calendar.getInstance();
		
		if(event.isAllDay()) {
			
			eventText = res.getString(R.string.allDay);
		
			// With three all-day events today, the text is the all-day label plus " +2", counting
			// the others.
			if(amountAllDayEvents > 1)
				eventText += " +" + (amountAllDayEvents-1);
			
			//set alarm to twelve a.m. (midnight)
			if(setAlarms) {
				// Adding a day and then setting hour 0, minute 0 and second 2 gives two seconds
				// past the coming midnight.
				cal.setTimeInMillis(cal.getTimeInMillis() + 24*60*60*1000);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 2);

				service.getAlarm().setDateAlarm(service, cal.getTimeInMillis());
			}
		}
		else if(event.isToday()) {
			
			// Once the event has begun, the text switches from its start time to its end time, and
			// the alarm moves from the begin to the end with it.
			if(System.currentTimeMillis() > event.getUTCBegin()) {
				
				eventText = service.getString(R.string.now)
						+ " -" + hourFormatter.format(event.getUTCEnd());

				if(setAlarms) {
					service.getAlarm().setDateAlarm(service, event.getUTCEnd());
				}
			}
			else {
				
				eventText = service.getString(R.string.today)
						+ " " + hourFormatter.format(event.getUTCBegin());

				if(setAlarms) {
					service.getAlarm().setDateAlarm(service, event.getUTCBegin());
				}
			}
		}
		else if(event.isTomorrow()) {
			
			eventText = service.getString(R.string.tomorrow);
			eventText += " ";
			eventText += hourFormatter.format(event.getUTCBegin());
			
			//set alarm to twelve a.m. (midnight)
			if(setAlarms) {
				cal.setTimeInMillis(cal.getTimeInMillis() + 24*60*60*1000);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 2);

				service.getAlarm().setDateAlarm(service, cal.getTimeInMillis());
			}
		}
		else {
			
			// Later days are refreshed at midnight too, so the text turns to tomorrow in time.
			eventText = dayFormatter.format(event.getUTCBegin());
			eventText += " ";
			eventText += dateFormatter.format(event.getUTCBegin());
			eventText += " ";
			eventText += hourFormatter.format(event.getUTCBegin());
			
			if(setAlarms) {
				cal.setTimeInMillis(cal.getTimeInMillis() + 24*60*60*1000);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 2);

				service.getAlarm().setDateAlarm(service, cal.getTimeInMillis());
			}
		}
		
		//all-day events already carry their own count
		if(!event.isAllDay() && amountAllDayEvents > 0)
			eventText += " +" + (amountAllDayEvents);
		
		return eventText;
	}
}
