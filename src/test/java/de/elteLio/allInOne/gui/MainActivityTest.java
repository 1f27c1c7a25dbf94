/*
 * Robolectric tests for how the main activity starts: the six tabs once the service is bound, the
 * permission flow on a first start and on refusal, and the dialogs shown at launch. The permission
 * tests call Host.newProcess() and then build the activity themselves. In the first-start flow,
 * calendar access (request 0) is answered before coarse location is asked again (request 1). Only
 * after both grants does a pause and resume lead to PebbleService being started.
 */
package de.elteLio.allInOne.gui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.control.PebbleService;
import de.elteLio.allInOne.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheSixTabsOnceTheServiceIsBound() {
        MainActivity main = Host.startMain().get();

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The titles are compared literally, so these English strings tie the test to the default
        // locale.
        String[] titles = {"General", "Look", "Weather", "Calendar", "Music", "Debug"};
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        }
        // The pager must have built more than one page.
        assertTrue(pager.getChildCount() > 1);
        // A non-null service shows that binding has completed.
        assertTrue(main.getPebbleService() != null);
    }

    @Test
    public void refusedPermissionShowsTheErrorDialogWhoseOkClosesTheApp() {
        Host.newProcess();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;

        // A denial under request code 1 shows the access_not_granted dialog, and its positive
        // button finishes the activity.
        main.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.access_not_granted), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(main.isFinishing());
    }

    @Test
    public void firstStartAsksForBothPermissionsOneAfterTheOtherThenStartsTheService() {
        Host.newProcess();
        Host.enableMusicListener();
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Kept so the test can show later that a new request object was made.
        Object locationAsked = shadowOf(main).getLastRequestedPermission();

        // Android answers the location request, made while the calendar one is open, at once and empty.
        main.onRequestPermissionsResult(1, new String[0], new int[0]);
        // The empty answer must not count as a refusal, so no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Granting calendar access under code 0 makes the activity ask for coarse location again,
        // as a new request.
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_CALENDAR}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotSame(locationAsked, shadowOf(main).getLastRequestedPermission());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A pause and resume follow the grants before the started service is checked.
        controller.pause().resume();
        assertEquals(PebbleService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startAsksForNotificationAccessRatingOnceAfterFiveDaysAndWarnsOfTheOldProvider() {
        Host.phone();
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app());
        // The first start is set six days back, beyond the five days for the rating dialog; one
        // day is 86,400,000 ms.
        prefs.edit().putLong("firstStartKey", System.currentTimeMillis() - 6 * 86400000L)
                .putInt(Host.app().getString(R.string.weather_provider_key), 3).apply();
        // An empty list of enabled listeners means the app has no notification access.
        android.provider.Settings.Secure.putString(Host.app().getContentResolver(), "enabled_notification_listeners", "");

        MainActivity main = Host.launch().get();

        java.util.List<String> titles = new java.util.ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            titles.add(dialog instanceof MaterialDialog ? ((MaterialDialog) dialog).getTitleView().getText().toString()
                    : shadowOf((android.app.AlertDialog) dialog).getTitle().toString());
        }
        // The order is checked: notification access, then rating, then the warning about provider
        // 3.
        assertEquals("[" + main.getString(R.string.notification_access_title) + ", " + main.getString(R.string.rating_title)
                + ", " + main.getString(R.string.warning) + "]", titles.toString());
        assertTrue(prefs.getBoolean("ratingDialogShownKey", false));
        // The stored provider 3 has been replaced by 0.
        assertEquals(0, prefs.getInt(Host.app().getString(R.string.weather_provider_key), 3));
        // Without notification access the service is not started and no tabs are built.
        assertEquals(null, ((ViewPager) main.findViewById(R.id.pager)).getAdapter());
        // Clicking update with no service and no tabs must not throw.
        shadowOf(main).clickMenuItem(R.id.itemUpdate);
    }
}
