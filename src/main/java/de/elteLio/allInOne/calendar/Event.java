/*
 * Holds one calendar instance and judges it against the current day. isToday and isTomorrow test
 * begin and end against a one-day window, built in UTC for all-day events and in the default time
 * zone otherwise. The four time getters shift between local and UTC bases using the device's
 * current zone offset.
 */
package de.elteLio.allInOne.calendar;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Simple POJO representing a Calendar Event
 */
class Event {
	private final String title;
	private final long begin;
	private final long end;
	private final boolean isAllDay;
	private final String location;

	public Event(String title, long begin, long end, boolean isAllDay, String location) {
		this.title = title;
		this.begin = begin;
		this.end = end;
		this.isAllDay = isAllDay;
		this.location = location;
	}

	public String getTitle() {
		return title;
	}

	public boolean isAllDay() {
		return isAllDay;
	}

	public boolean isToday() {
		long startOfDay;

		// Fields are set while still in the default zone and the zone is switched to UTC
		// afterwards, so the pending fields resolve to midnight UTC of the local date.
		if (isAllDay) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			startOfDay = cal.getTimeInMillis();
		} else {
			Calendar cal = Calendar.getInstance(TimeZone.getDefault());
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			startOfDay = cal.getTimeInMillis();
		}

		// Window is start plus 86,399,999 ms; testing end - 1 lets an event ending exactly at the
		// next midnight still count as today.
		long endOfDay = startOfDay + TimeUnit.MILLISECONDS.toMillis(TimeUnit.DAYS.toMillis(1)) - 1;

		return (begin >= startOfDay) && (end - 1 <= endOfDay);
	}

	public boolean isTomorrow() {
		{
			long startOfDay;

			// Same window as isToday, moved one day past now.
			if (isAllDay) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(cal.getTimeInMillis() + TimeUnit.DAYS.toMillis(1));
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				cal.setTimeZone(TimeZone.getTimeZone("UTC"));
				startOfDay = cal.getTimeInMillis();
			} else {
				Calendar cal = Calendar.getInstance(TimeZone.getDefault());
				cal.setTimeInMillis(cal.getTimeInMillis() + TimeUnit.DAYS.toMillis(1));
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				startOfDay = cal.getTimeInMillis();
			}

			long endOfDay = startOfDay + TimeUnit.MILLISECONDS.toMillis(TimeUnit.DAYS.toMillis(1)) - 1;

			return (begin >= startOfDay) && (end - 1 <= endOfDay);
		}
	}

	public String getLocation() {
		return location;
	}

	public long getLocalTimeEnd() {
		// Timed events get the offset added so formatEvent can print local wall-clock seconds;
		// all-day values are already on that basis.
		return isAllDay ? end : end + TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	public long getLocalTimeBegin() {
		return isAllDay ? begin : begin + TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	public long getUTCEnd() {
		// All-day values subtract the offset valid now, not at the event's date; with +2h, a 00:00
		// UTC begin becomes 22:00 UTC the day before, local midnight.
		return isAllDay ? end - TimeZone.getDefault().getOffset(System.currentTimeMillis()) : end;
	}

	public long getUTCBegin() {
		return isAllDay ? begin - TimeZone.getDefault().getOffset(System.currentTimeMillis()) : begin;
	}
}
