/*
 * The host's part of a start under Robolectric, no more: what the system and a user do before and
 * while the app starts. It grants the permissions a user would, enables the music listener in the
 * notification-access setting, creates the service and binds it as the system would, and starts
 * the main screen with the watch (PebbleWatch) connected.
 */
package de.elteLio.allInOne.stubs;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import de.elteLio.allInOne.calendar.CalendarHandler;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.control.AlarmReceiver;
import de.elteLio.allInOne.control.PebbleService;
import de.elteLio.allInOne.control.Util;
import de.elteLio.allInOne.gui.MainActivity;
import de.elteLio.allInOne.music.MusicReceiverLollipop;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    /** The watch of the last start. */
    public static PebbleWatch watch;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new process starts without the singletons of an earlier one.
     */
    public static void newProcess() {
        try {
            Field instance = PebbleConnection.class.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) != null) {
                endMessageThread(field(instance.get(null), "messageManager"));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        clearStatic(PebbleConnection.class, "instance");
        clearStatic(CalendarHandler.class, "instance");
        Util.isPlaying = false;
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static void enableMusicListener() {
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app(), MusicReceiverLollipop.class).flattenToString());
    }

    /**
     * Creates the service and has every bindService to it connect, as the system does.
     */
    public static ServiceController<PebbleService> createService() {
        ServiceController<PebbleService> service = Robolectric.buildService(PebbleService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), PebbleService.class), service.get().onBind(null));
        return service;
    }

    /**
     * The whole start as a user's phone does it; returns the main screen with its tabs built.
     */
    public static ActivityController<MainActivity> startMain() {
        phone();
        return launch();
    }

    /** The phone before the app starts: permissions, notification access, watch, calendar provider. */
    public static void phone() {
        newProcess();
        grantPermissions();
        enableMusicListener();
        watch = new PebbleWatch(app(), true);
        CalendarProvider.register();
    }

    /** The system starts the service and the listener, then the user opens the app. */
    public static ActivityController<MainActivity> launch() {
        createService();
        // The system binds the enabled notification listener.
        Robolectric.buildService(MusicReceiverLollipop.class).create();
        // The system's battery state reaches the service's receiver after it registered.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        watch.settle();
        return main;
    }

    /**
     * The weather services answer (WeatherServer), the phone is online and knows where it is
     * (network location on, at the place's position), and the user has stored an API key.
     */
    public static void weather(String place) {
        try {
            WeatherServer.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        android.location.LocationManager locations = (android.location.LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        android.location.Location location = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        location.setLatitude(Places.named(place).lat);
        location.setLongitude(Places.named(place).lon);
        shadowOf(locations).setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, location);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("apiKeyKey", "user-key").apply();
        network(android.net.ConnectivityManager.TYPE_WIFI);
    }

    /** The phone is online over a network of the type (Wi-Fi or mobile), named as the system names it. */
    public static void network(int type) {
        android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, android.net.NetworkInfo.State.CONNECTED);
        org.robolectric.util.ReflectionHelpers.setField(info, "mTypeName",
                type == android.net.ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        shadowOf((android.net.ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** A user's two calendars with a few events: soon, tomorrow, in three days, and all day today. */
    public static void userCalendars() {
        long now = System.currentTimeMillis();
        long hour = 3600000L;
        long todayUtc = now - now % (24 * hour);
        CalendarProvider.addCalendar(app(), 1, "Personal");
        CalendarProvider.addCalendar(app(), 2, "Work");
        CalendarProvider.addEvent(app(), 1, "Dentist", now + hour, now + 2 * hour, false, "Main Street 1");
        CalendarProvider.addEvent(app(), 2, "Team meeting", now + 24 * hour, now + 25 * hour, false, "Room 4");
        CalendarProvider.addEvent(app(), 1, "Birthday party", now + 72 * hour, now + 75 * hour, false, null);
        CalendarProvider.addEvent(app(), 1, "Holiday", todayUtc, todayUtc + 24 * hour, true, null);
    }

    /** The system's scheduled alarm of one of the app's alarm types, or null. */
    public static org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm(int type) {
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmReceiver.EXTRA_KEY, -1) == type) {
                return alarm;
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ends the message thread of a connection.MessageManager and its resend timer, as the end of
     * its process would.
     */
    public static void endMessageThread(Object messageManager) throws ReflectiveOperationException {
        ((android.os.Handler) field(messageManager, "messageHandler")).getLooper().quit();
        ((java.util.Timer) field(messageManager, "timer")).cancel();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
