/*
 * Hosts the main screen. It collects calendar and coarse location permissions, checks that the
 * app's music notification listener is enabled, and only then starts and binds PebbleService,
 * whose connection callback fills the tab pager. The permission flags and serviceIntent are shared
 * state: checkPermissions and onRequestPermissionsResult create the intent once both flags are
 * true, and onResume starts and binds the service from it. The required order is therefore
 * onCreate, then the permission results, then a later onResume. The options menu sends updates
 * through the bound service, opens the Pebble app, installs the bundled watchapp or opens help,
 * while onResume also drives one-time rating and weather-provider notices kept in shared
 * preferences.
 */
package de.elteLio.allInOne.gui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.control.PebbleService;
import de.elteLio.allInOne.control.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Main Activity class. Builds on AppCompatActivity and provides a File-to-Pebble transfer function.
 */
public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Set to this in onCreate; used by publish_watchface to launch the viewer and by the denial
     * dialog to finish the activity.
     */
    private Activity activity;
    private SharedPreferences prefs;
    private Resources res;
    private Intent serviceIntent;

    // Requests for Permission
    private final int REQUEST_READ_CALENDAR = 0;
    /**
     * The two request codes must differ so onRequestPermissionsResult can tell which flag to set.
     */
    private final int REQUEST_COARSE_LOCATION = 1;

    /**
     * Set from checkSelfPermission or from a granted result; serviceIntent is created only when
     * both are true.
     */
    private boolean read_calendar_granted = false;
    private boolean access_coarse_location_granted = false;

    /**
     * Non-null only while bound; written by mConnection and read by the update menu item and,
     * through getPebbleService, by fragments.
     */
    private PebbleService pebbleService = null;

    /**
     * On connect it takes the service from the binder and builds the tabs, so the pager stays
     * empty until binding succeeds.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The cast holds because the only service bound with this connection is PebbleService
            // via serviceIntent.
            PebbleService.ServiceBinder b = (PebbleService.ServiceBinder) binder;
            pebbleService = b.getService();
            createTabs();
        }

        public void onServiceDisconnected(ComponentName className) {
            pebbleService = null;
        }
    };

    /**
     * serviceStarted keeps onResume from starting and binding again on every resume; serviceBound
     * records what bindService returned so onDestroy unbinds only a binding that was accepted.
     */
    private boolean serviceStarted = false;
    private boolean serviceBound = false;

    /**
     * @see AppCompatActivity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_main);

        activity = this;

        res = getResources();

        // Requests run asynchronously; if both permissions are already granted, serviceIntent is
        // set here and the first onResume can start the service.
        checkPermissions();
    }

    /**
     * @see AppCompatActivity#onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    this.getMenuInflater().inflate(R.menu.main, menu);
	    return true;
    }

    /**
     * @see AppCompatActivity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		    case R.id.itemUpdate: {
                // The service is bound only once the permissions and notification access are there.
                if (pebbleService != null) {
                    pebbleService.sendUpdate();
                }
			    break;
		    }

		    case R.id.itemShowApp: {
			    PebbleConnection.showApp(getApplicationContext());
			    break;
		    }

		    case R.id.itemInstallWatchapp: {
			    this.publish_watchface();
			    break;
		    }

		    case R.id.itemInfo: {
			    Intent intent = new Intent(this, HelpActivity.class);
			    startActivity(intent);
		    }
	    }
        // Every handled item still reaches the superclass, so the return value is whatever it
        // reports.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

	    // May be null when no listener has access, which the check below treats as missing access.
	    String enabledListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
	    String kitKatClass = "de.elteLio.allInOne/de.elteLio.allInOne.music.MusicReceiverKitKat";
	    String lollipopClass = "de.elteLio.allInOne/de.elteLio.allInOne.music.MusicReceiverLollipop";

        // The dialog shows on API 19 and later when the list is null, when on KitKat the KitKat
        // receiver is absent, when on API 21 or later the Lollipop receiver is absent, or when
        // both receivers are listed. For example, on API 23 with only the Lollipop receiver
        // listed, every clause is false and the service branch runs.
        if (Build.VERSION.SDK_INT >= 19 && (enabledListeners == null ||
                Util.isKitKat() && !enabledListeners.contains(kitKatClass) ||
                Build.VERSION.SDK_INT >= 21 && !enabledListeners.contains(lollipopClass) ||
                enabledListeners.contains(kitKatClass) && enabledListeners.contains(lollipopClass))) {
            // Not cancelable, so the dialog can be left only through OK, which opens the listener
            // settings; the check repeats on the next onResume.
            new MaterialDialog.Builder(this)
                    .title(R.string.notification_access_title)
                    .theme(Theme.DARK)
                    .positiveText(R.string.ok)
                    .content(Util.isKitKat() ?
                            getResources().getString(R.string.notification_access_text, "KitKat") :
                            getResources().getString(R.string.notification_access_text, "Lollipop"))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            // NEW_TASK launches the settings screen in its own task.
                            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .cancelable(false)
                    .show();
        } else if (!serviceStarted && serviceIntent != null) {
            // startService returns null when the service cannot be found; serviceStarted then
            // stays false and a later onResume tries again.
            if (startService(serviceIntent) != null) {
                serviceStarted = true;
            }
            // Binding happens even if startService returned null; the connection callback arrives
            // asynchronously and only then creates the tabs.
            serviceBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }

        // Runs on every resume, but the dialog itself appears at most once.
        checkRatingDialog();

        // A stored provider value of 3 shows the warning and is immediately replaced by the
        // OpenWeatherMap provider constant, so the warning shows once for that stored value.
        if (prefs.getInt(getString(R.string.weather_provider_key), Util.openWeatherMapProvider) == 3) {
            checkYahooInfoDialog();
            prefs.edit().putInt(getString(R.string.weather_provider_key), Util.openWeatherMapProvider).apply();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unbindService throws IllegalArgumentException for a connection that was never
        // registered, so it runs only when binding was accepted.
        if (serviceBound) {
            unbindService(mConnection);
        }
    }

    /**
     * Called from onServiceConnected, so each reconnect replaces the pager's adapter with a new
     * one.
     */
    private void createTabs() {
        TabPagerAdapter tabAdapter = new TabPagerAdapter(getFragmentManager(), getApplicationContext());

        ViewPager tab = (ViewPager)findViewById(R.id.pager);
        tab.setAdapter(tabAdapter);
    }

    /**
     * Load watchface file from assets and open it in Pebble App
     */
    @SuppressLint("WorldReadableFiles")
    private void publish_watchface() {
        Log.i(Util.LOG_TAG, "copy_watchface_from_assets()");
        InputStream input = null;
        FileOutputStream output = null;

        try {
            input = this.getAssets().open(Util.WATCHAPP_FILENAME);
            // Any earlier copy at this cache path is deleted first; delete also returns false when
            // no file existed, so the log line does not always mean a failure.
            File dest = new File(getCacheDir()
                    .getAbsolutePath() + "/PebbleAllInOne.pbw");
            boolean deleted = dest.delete();
            if(!deleted){
                Log.i(Util.LOG_TAG,"Deleting went wrong");
            }

            // The copy goes to the app's private files directory under WATCHAPP_FILENAME and is
            // opened world-readable so the app that handles the view intent can read it through
            // its file URI.
            output = openFileOutput(Util.WATCHAPP_FILENAME, MODE_WORLD_READABLE);
            Log.i(Util.LOG_TAG, "storing pbw: " + dest);

            // 0x800 + 8 = 2056 bytes per read; the size only changes how many passes the copy loop
            // takes.
            byte[] buffer = new byte[0x800 + 8];
            int length;

            // read returns -1 at the end of the stream; the loop also stops on a 0 result.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            output.flush();

            File file = getFileStreamPath(Util.WATCHAPP_FILENAME);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The file URI and the application/pbw type choose the handling app; if none exists,
            // startActivity throws and the toast below is shown instead.
            intent.setDataAndType(Uri.fromFile(getFileStreamPath(Util.WATCHAPP_FILENAME)),
                    "application/pbw");

            Log.i(Util.LOG_TAG, "launch pebble to load pbw");

            try{
                activity.startActivity(intent);
            }
            catch (ActivityNotFoundException e){
                Toast.makeText(this, res.getString(R.string.no_pebble_app), Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output close.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A notice with only an OK button; no action follows it.
     */
    private void checkYahooInfoDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.warning)
                .positiveText(R.string.ok)
                .content(R.string.yahooWarning)
                .show();
    }

    /**
     * Check if the necessary permissions are granted - if not request them
     */
    private void checkPermissions() {
        // Check if Permission for access to private information is granted -> if not request it
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {
            read_calendar_granted = true;
        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CALENDAR)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new MaterialDialog.Builder(this)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .content(R.string.read_calendar_rationale)
                        .title(R.string.allow_permission)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            // Only OK triggers the request; Cancel requests nothing, so the flag
                            // stays false and serviceIntent stays unset until checkPermissions
                            // runs again.
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.READ_CALENDAR},
                                        REQUEST_READ_CALENDAR);
                            }
                        })
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CALENDAR},
                        REQUEST_READ_CALENDAR);
                // REQUEST_READ_CALENDAR is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        }

        // Check if Permission for access to coarse location information is granted
        // -> if not request it
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            access_coarse_location_granted = true;
        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new MaterialDialog.Builder(this)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .content(R.string.access_coarse_location_rationale)
                        .title(R.string.allow_permission)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                        REQUEST_COARSE_LOCATION);
                            }
                        })
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_COARSE_LOCATION);
                // REQUEST_COARSE_LOCATION is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        }

        // When calendar is granted and location is still pending, the intent stays unset here
        // until the location result arrives.
        if(read_calendar_granted && access_coarse_location_granted) {
            serviceIntent = new Intent(this, PebbleService.class);
        }
    }

    /**
     * The first call only records the first start time. Later calls show the dialog once, and only
     * after more than 432000000 ms (5 × 86400000 ms, five days) have passed since that time.
     */
    private void checkRatingDialog(){
        if(!prefs.contains(Util.firstStartKey)){
            prefs.edit().putLong(Util.firstStartKey, System.currentTimeMillis()).apply();
        }
        else {
            if(!prefs.getBoolean(Util.ratingDialogShownKey, false) &&
                    System.currentTimeMillis() - prefs.getLong(Util.firstStartKey, System.currentTimeMillis()) > 432000000) {
                final AlertDialog.Builder ratingDialogBuilder = new AlertDialog.Builder(this);
                ratingDialogBuilder.setTitle(res.getString(R.string.rating_title));
                ratingDialogBuilder
                        .setMessage(res.getString(R.string.rating_text))
                        .setCancelable(false)
                        .setPositiveButton(res.getString(R.string.rate),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                final String url = "pebble://appstore/53f43a881d1bacee9400007c";
                                final Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                try {
                                    startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(MainActivity.this, res.getString(R.string.no_pebble_app), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                ratingDialogBuilder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = ratingDialogBuilder.create();

                dialog.show();

                // Marked as shown as soon as it appears, so it never returns whether the user
                // rates or cancels.
                prefs.edit().putBoolean(Util.ratingDialogShownKey, true).apply();
            }
        }
    }

    /**
     * Each request asks for one permission, so only the first result is checked. Any denial shows
     * a dialog whose OK closes the activity. The service can only start once both flags are true.
     * A request made while another is open is answered at once with empty results; the
     * permission still missing is asked again when a grant arrives.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {

        try {
            if (grantResults.length == 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case REQUEST_READ_CALENDAR:
                        read_calendar_granted = true;
                        break;
                    case REQUEST_COARSE_LOCATION:
                        access_coarse_location_granted = true;
                        break;
                }

                if (read_calendar_granted && access_coarse_location_granted) {
                    serviceIntent = new Intent(this, PebbleService.class);
                } else {
                    checkPermissions();
                }

            } else {
                // permission denied, boo!

                new MaterialDialog.Builder(this)
                        .title(R.string.error)
                        .content(R.string.access_not_granted)
                        .positiveText(R.string.ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                // Finishing closes the main screen; the next launch runs
                                // checkPermissions again from onCreate.
                                activity.finish();
                            }
                        })
                        .show();
            }
        } catch (ArrayIndexOutOfBoundsException e) {}
    }

    /**
     * Returns null until the service is bound and again after it disconnects, so callers must
     * allow for null.
     */
    public PebbleService getPebbleService() {
        return pebbleService;
    }
}
