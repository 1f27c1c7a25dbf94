/*
 * Drives the app's screens under Robolectric the way a finger would. tab moves the ViewPager and
 * finds the page's fragment by a tag built from the pager id and position. tap and shows scan a
 * preference screen's list adapter for a Preference with the given key. dialog and choose act on
 * the most recently shown dialog, cast to MaterialDialog. Every action that clicks ends with
 * Host.idle, so the main-looper work the click posts has run before the caller checks anything.
 */
package de.elteLio.allInOne.gui;

import android.app.Fragment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.stubs.Host;

import org.robolectric.shadows.ShadowDialog;

/**
 * What a user's finger does on the tabs and their dialogs.
 */
final class Ui {

    private Ui() {
    }

    /** Swipes to the tab and returns its fragment. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(MainActivity main, int position) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Idling after the page change lets the pager add the page's fragment before it is looked
        // up; for pager id 7 and position 2 the tag sought is "page:7:2".
        pager.setCurrentItem(position);
        Host.idle();
        // The cast is unchecked, so asking for the wrong fragment type fails only where the caller
        // assigns the result.
        return (T) main.getFragmentManager().findFragmentByTag("page:" + pager.getId() + ":" + position);
    }

    /** Taps the preference in the fragment's list. */
    static void tap(PreferenceFragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // The first Preference with the key wins; list items that are not Preferences, and
            // preferences without a key, never match.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // A row view is built fresh from the adapter and passed to performItemClick, as
                // the list itself would do for a tap.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key + " on the screen");
    }

    static boolean shows(PreferenceFragment fragment, String key) {
        ListAdapter adapter = ((ListView) fragment.getView().findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return true;
            }
        }
        return false;
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the item at the position in the open dialog's list. */
    static void choose(int position) {
        ListView list = dialog().getListView();
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        Host.idle();
    }
}
