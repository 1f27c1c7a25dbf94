/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar), a host part that
 * Robolectric does not have. It keeps calendars and event instances in SQLite and answers the two
 * queries the app makes: the calendars, and the instances that overlap the window given by the
 * two path segments after instances/when.
 */
package de.elteLio.allInOne.stubs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.util.List;

public class CalendarProvider extends QueryProvider {

    private SQLiteOpenHelper helper;

    /** Registers an empty calendar provider with the phone. */
    public static void register() {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    public static void addCalendar(Context context, long id, String name) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars._ID, id);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values);
    }

    /** An event instance; an all-day one runs from midnight UTC to the next, as the provider keeps it. */
    public static void addEvent(Context context, long calendarId, String title, long begin, long end, boolean allDay, String location) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Instances.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Instances.TITLE, title);
        values.put(CalendarContract.Instances.BEGIN, begin);
        values.put(CalendarContract.Instances.END, end);
        values.put(CalendarContract.Instances.ALL_DAY, allDay ? 1 : 0);
        values.put(CalendarContract.Instances.EVENT_LOCATION, location);
        context.getContentResolver().insert(CalendarContract.Instances.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, visible INTEGER)");
                db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, "
                        + "begin INTEGER, end INTEGER, dtstart INTEGER, allDay INTEGER, eventLocation TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static boolean isInstances(Uri uri) {
        return "instances".equals(uri.getPathSegments().get(0));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        if (!isInstances(uri)) {
            return db.query("calendars", projection, selection, selectionArgs, null, null, sortOrder);
        }
        List<String> window = uri.getPathSegments();
        return db.query("instances", projection, "end > ? AND begin < ?",
                new String[]{window.get(2), window.get(3)}, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (isInstances(uri)) {
            values.put("dtstart", values.getAsLong(CalendarContract.Instances.BEGIN));
        }
        long id = helper.getWritableDatabase().insert(isInstances(uri) ? "instances" : "calendars", null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }
}
