package de.elteLio.allInOne.gui;

import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheSixTabsOnceTheServiceIsBound() {
        MainActivity main = Host.startMain().get();

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        String[] titles = {"General", "Look", "Weather", "Calendar", "Music", "Debug"};
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        }
        assertTrue(pager.getChildCount() > 1);
        assertTrue(main.getPebbleService() != null);
    }

    @Test
    public void refusedPermissionShowsTheErrorDialogWhoseOkClosesTheApp() {
        Host.newProcess();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;

        main.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.access_not_granted), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(main.isFinishing());
    }
}
