package de.elteLio.allInOne;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Starts and binds PebbleService; the tabs are built only once the service is connected.
 */
public class MainActivity extends FragmentActivity{

	private ViewPager Tab;    
	private ActionBar actionBar; 

	private TabPagerAdapter TabAdapter;
	private Activity activity;
	private PebbleService pebbleService = null;
	private boolean serviceStarted = false;
	private boolean serviceBound = false;
	private Intent serviceIntent;
	private AlertDialog askForNotificationAccessDialog;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEdit;
	private Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEdit = prefs.edit();
		setContentView(R.layout.activity_main);
		activity = this;
		res = getResources();

		serviceIntent = new Intent(this, PebbleService.class);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {    
		case R.id.itemUpdate:
			// pebbleService is null before onServiceConnected and after a disconnect.
			if (pebbleService != null) {
				pebbleService.sendUpdate();
			}
			break;   
		case R.id.itemShowApp:
			PebbleConnection.showApp(getApplicationContext());
			break;
		case R.id.itemInstallWatchapp:
			publish_watchface();
			break;
		case R.id.itemInfo:
			//Open the help screen
			Intent intent = new Intent(this,HelpActivity.class);
			// Falls through to default, which only breaks.
			startActivity(intent);
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//if we are on KitKat we check if we have notification access
		if(Util.isKitKat()){
			//if we get a list of notification listeners (which is not null if we have at least one)
			//we look if one of them is our service, if we find our service we use it
			String enabledList = Settings.Secure.getString(this.getContentResolver(),
					"enabled_notification_listeners");
			// The setting lists enabled listeners as "package/class" component names, so the full
			// component string is matched.
			if(!(enabledList == null) && enabledList.contains("de.elteLio.allInOne/de.elteLio.allInOne.MusicReceiverKitKat")){
				//if we didnt't started the service yet, we do so
				if(!serviceStarted){
					// startService returns null when the service cannot be found, and
					// serviceStarted is set only on success.
					if(startService(serviceIntent) != null){
						serviceStarted = true;
					};
					serviceBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
				}
			}
			else {
				//if not we will ask for the permission to read notification and route the user to the settings
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				// set title
				alertDialogBuilder.setTitle(res.getString(R.string.notificationAccessTitle));
				// set dialog message
				alertDialogBuilder
				.setMessage(res.getString((R.string.notificationAccessText)))
				.setCancelable(false)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int id) {
						// open settings
						final Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
						// NEW_TASK is needed because the intent is started from inside a dialog
						// listener.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);			
					}
				});

				// create alert dialog
				askForNotificationAccessDialog = alertDialogBuilder.create();
				// show it
				askForNotificationAccessDialog.show();	
			}
		} 
		else {
			// Before KitKat no notification access is needed, so the service is started directly.
			if (!serviceStarted){
				if(startService(serviceIntent) != null){
					serviceStarted = true;
				};
				serviceBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
			}

		}
		//Ask for rating here after 5 days
		checkRatingDialog();

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbind only if bindService succeeded, because unbinding a connection that was never
		// bound throws IllegalArgumentException.
		if (serviceBound) {
			unbindService(mConnection);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	//lets yous switch easily between tabs
	private void createTabs() {

		// Called from onServiceConnected, so the pager and tabs appear only after the service is
		// bound.
		TabAdapter = new TabPagerAdapter(getSupportFragmentManager());	
		Tab = (ViewPager) findViewById(R.id.pager);
		Tab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar = getActionBar();
				// on changing the page
				if(position <actionBar.getNavigationItemCount()){
					actionBar.setSelectedNavigationItem(position);
				}
			}
		});
		Tab.setAdapter(TabAdapter);
		actionBar = getActionBar();    

		// Enable Tabs on Action Bar
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabReselected(android.app.ActionBar.Tab tab,
					FragmentTransaction ft) {

			}
			@Override
			public void onTabSelected(android.app.ActionBar.Tab tab,
					FragmentTransaction ft) {
				//on selecting a tab, change view via the page adapter
				Tab.setCurrentItem(tab.getPosition());

			}

			@Override
			public void onTabUnselected(android.app.ActionBar.Tab tab,
					FragmentTransaction ft) {

			}
		};

		// onTabSelected uses the tab position as the pager index, so this order decides which page
		// each tab opens.
		Resources res = getResources();

		// Setting tab names
		actionBar.addTab(actionBar.newTab().setText(res.getString(R.string.generalTab))
				.setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab().setText(res.getString(R.string.weatherTab))
				.setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab().setText(res.getString(R.string.calendarTab))
				.setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab().setText(res.getString(R.string.musicTab))
				.setTabListener(tabListener));
	}

	//copies the watchapp from the assets to the internal storage and hands it to the pebble app
	public void publish_watchface() {
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "copy_watchface_from_assets()");
		InputStream input = null;
		FileOutputStream output = null;

		try {
			// The watchapp is copied from the assets into the app's files directory and then
			// passed to the Pebble app as a file URI.
			input = getAssets().open("PebbleAllInOne.pbw");
			File f = new File(getCacheDir().getAbsolutePath() + "/" + "PebbleAllInOne.pbw");

			// clear out previous versions of this
			f.delete();

			output = openFileOutput("PebbleAllInOne.pbw", Context.MODE_WORLD_READABLE);
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "storing pbw: " + f);

			// Transfer bytes from in to out
			byte[] buf = new byte[2056];
			int len;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((len = input.read(buf)) > 0) {
				output.write(buf, 0, len);
			}
			output.flush();
			getFileStreamPath("PebbleAllInOne.pbw");

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.fromFile(getFileStreamPath("PebbleAllInOne.pbw")));
			// An explicit component; if the Pebble app is not installed, the
			// ActivityNotFoundException below shows a toast.
			intent.setClassName("com.getpebble.android",
			"com.getpebble.android.ui.UpdateActivity");
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "launch pebble to load pbw");
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, res.getString(R.string.noPebbleApp), Toast.LENGTH_SHORT)
				.show();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each stream is closed in its own try, so a failed close does not skip the other.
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

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			// We've bound to PebbleService, cast the IBinder and get the PebbleService instance
			PebbleService.ServiceBinder sbinder = (PebbleService.ServiceBinder) binder;
			// The cast only works because the service runs in the same process and returns its own
			// binder.
			pebbleService = sbinder.getService();
			createTabs();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only called when the service process dies unexpectedly, not on unbindService.
			pebbleService = null;
		}
	};
	//Checks if the user should be asked for a rating and shows the dialog
	//which redirects him to the pebble appstore
	private void checkRatingDialog() {
		//first start dialog not showed yet, just store starttime of app
		if(!prefs.contains("firstStartKey")){
			// On first launch only the timestamp is stored; no dialog is shown.
			prefsEdit.putLong("firstStartKey", System.currentTimeMillis());
			prefsEdit.commit();

		}
		//if start date already stored and older than 5 days
		else if(!prefs.getBoolean("ratingDialogShownKey", false)){
			// 432000000 ms = 5 days × 24 h × 3600 s × 1000 ms. The key always exists in this
			// branch, so the default value is never used.
			if((System.currentTimeMillis() - prefs.getLong("firstStartKey", System.currentTimeMillis()))> 432000000){
				AlertDialog.Builder ratingDialogBuilder = new AlertDialog.Builder(this);
				// set title
				ratingDialogBuilder.setTitle(res.getString(R.string.notificationAccessTitle));
				// set dialog message
				ratingDialogBuilder
				.setMessage(res.getString((R.string.ratingText)))
				.setCancelable(false)
				.setPositiveButton(res.getString(R.string.ratingYes),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						// open store
						String url = "pebble://appstore/"+"YOUR_APPSTORE_APP_ID"; // The app id
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						MainActivity.this.startActivity(i);			
					}
				})
				.setNegativeButton(res.getString(R.string.cancel),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int id) {
						dialog.dismiss();
					}
				});

				// create alert dialog
				AlertDialog dialog = ratingDialogBuilder.create();
				// show it
				dialog.show();
				// Set as soon as the dialog is shown, whichever button is pressed, so it is shown
				// only once while this flag is stored.
				prefsEdit.putBoolean("ratingDialogShownKey", true);
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Returns null until the service is connected.
	 */
	public PebbleService getPebbleService() {
		return pebbleService;
	}

}
