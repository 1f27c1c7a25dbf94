/*
 * Lets the user pick which visible device calendars are used and whether event end times are
 * shown, storing the choices in the default shared preferences. When the fragment is created,
 * getCalendarNames loads the calendar ids and display names and marks each as checked from a
 * stored string shaped like "3:1,7:0". Clicking the selection preference opens a multi-choice
 * dialog pre-checked from those flags. Confirming it rebuilds the string, saves it, and asks the
 * PebbleService to refresh if it reports an update is needed. The show-end-of-event checkbox
 * triggers the same refresh check.
 */
package de.elteLio.allInOne.gui;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.control.PebbleService;
import de.elteLio.allInOne.control.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CalendarFragment extends PreferenceFragment
{
    /**
     * calendarNames, ids and checked are parallel lists: index i in each describes the same
     * calendar, and dialog positions map straight onto these indexes.
     */
    private final ArrayList<String> calendarNames = new ArrayList<String>();
    private final ArrayList<Integer> ids = new ArrayList<Integer>();
    private final ArrayList<Boolean> checked = new ArrayList<Boolean>();
    /**
     * Assigned in onCreate before getCalendarNames runs, which reads from it.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_calendar);

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        final Preference selectCalendarPreference = this.findPreference("calendar_selection_preference");
        selectCalendarPreference.setOnPreferenceClickListener(this.prefClickListener);

        final CheckBoxPreference showEndOfEventCheckBox = (CheckBoxPreference) this.findPreference(this.getString(R.string.show_end_of_event_key));
        showEndOfEventCheckBox.setOnPreferenceChangeListener(this.prefChangeListener);

        // Runs once per fragment creation, so the three lists are filled only here.
        this.getCalendarNames();
    }

    private void getCalendarNames()
    {
        final String[] projection = new String[]{ CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME };

        // Only visible calendars, ordered by _id ascending, so list positions follow id order.
        Cursor calCursor = this.getActivity().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, CalendarContract.Calendars.VISIBLE + " = 1", null, "_id ASC");

        if(calCursor != null && calCursor.moveToFirst())
        {
            do
            {
                // The long calendar id is narrowed to int, and stored entries are matched against
                // this narrowed value.
                this.ids.add((int) calCursor.getLong(0));
                this.calendarNames.add(calCursor.getString(1));
            }
            while(calCursor.moveToNext());
        }

        if(calCursor != null)
        {
            calCursor.close();
        }

        // Get stored config string
        final String checkedString = this.prefs.getString(Util.calendarKey, "");

        Log.i(Util.LOG_TAG, "Calendar Read: " + checkedString);

        // With no stored value the string is empty, so the array holds one empty entry that
        // matches no id.
        final String[] calendars = checkedString.split(",");

        // Each id gets exactly one flag: the first stored entry with a matching id decides it, and
        // "1" means checked while any other value means unchecked.
        for(final Integer i : this.ids)
        {
            boolean added = false;

            for(final String s : calendars)
            {
                final String[] result = s.split(":");

                if(result[0].equals(String.valueOf(i)))
                {
                    this.checked.add(result[1].equals("1"));
                    added = true;
                    break;
                }
            }

            // Calendars missing from the stored string, such as newly added ones, start unchecked.
            if(!added)
            {
                this.checked.add(Boolean.valueOf(false));
            }
        }
    }

    /**
     * Show the calendar selection dialog.
     */
    private void showCalendarSelectionDialog()
    {
        // With no visible calendars only an informational dialog is shown, so saveChanges never
        // runs with empty lists from here.
        if(this.calendarNames.isEmpty())
        {
            new MaterialDialog.Builder(this.getActivity()).title(R.string.no_calendars).positiveText(R.string.ok).theme(Theme.DARK).show();
        }
        else
        {
            final CharSequence[] names = this.calendarNames.toArray(new CharSequence[this.calendarNames.size()]);

            // The dialog expects the positions of the preselected items, so the boolean flags are
            // turned into indexes, e.g. checked [true,false,true] gives [0,2].
            final List<Integer> positiveCheckedList = new ArrayList<Integer>();

            for(int i = 0; i < this.checked.size(); i++)
            {
                if(this.checked.get(i))
                {
                    positiveCheckedList.add(i);
                }

            }
            final Integer[] positiveChecked = positiveCheckedList.toArray(new Integer[positiveCheckedList.size()]);

            new MaterialDialog.Builder(this.getActivity()).title(R.string.select_calendars).items(names).theme(Theme.DARK)
                    .itemsCallbackMultiChoice(positiveChecked, new MaterialDialog.ListCallbackMultiChoice()
                    {
                        @Override
                        public boolean onSelection(final MaterialDialog dialog, final Integer[] which, final CharSequence[] text)
                        {
                            // which holds dialog positions, which are also indexes into ids and
                            // checked.
                            CalendarFragment.this.saveChanges(which);
                            return true;
                        }
                    }).positiveText(R.string.ok).negativeText(R.string.cancel).show();

        }
    }

    /**
     * Save the changes made in the calendar selection dialog.
     *
     * @param which array of indexes of the checked items
     */
    private void saveChanges(final Integer[] which)
    {
        // Every known calendar is written, checked or not, e.g. ids [3,7] with which [1] builds
        // "3:0,7:1," and then drops the final comma.
        String value = "";

        final List<Integer> whichList = new ArrayList<Integer>();

        Collections.addAll(whichList, which);

        for(int i = 0; i < this.ids.size(); i++)
        {
            value += this.ids.get(i) + ":" + (whichList.contains(i) ? "1" : "0") + ",";

            // Keeps the in-memory flags in step with the saved string, so reopening the dialog
            // shows the new selection.
            this.checked.set(i, whichList.contains(i));
        }

        // strip trailing comma from string
        if(value.length() > 1)
        {
            // Only trims when something was appended; with no ids the value stays empty.
            value = value.substring(0, value.length() - 1);
        }

        Log.i(Util.LOG_TAG, "Saving Calendar String: " + value);
        this.prefs.edit().putString(Util.calendarKey, value).apply();

        // Assumes the hosting activity is MainActivity holding a PebbleService.
        final PebbleService service = ((MainActivity) this.getActivity()).getPebbleService();

        // The service decides whether the new settings require resending; handleSecondText is only
        // called when it says so.
        if(service.checkCalendarUpdateNecessary())
        {
            service.handleSecondText();
        }
    }

    /**
     * Listener for the show end of event preference.
     */
    private final Preference.OnPreferenceChangeListener prefChangeListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue)
        {
            final String key = preference.getKey();
            // A CheckBoxPreference delivers its new state as a Boolean.
            final boolean checked = (Boolean) newValue;

            if(CalendarFragment.this.getString(R.string.show_end_of_event_key).equals(key))
            {
                // Writes the value explicitly before the refresh check, so the service sees the
                // new setting at once instead of after the listener returns.
                CalendarFragment.this.prefs.edit().putBoolean(CalendarFragment.this.getString(R.string.show_end_of_event_key), checked).apply();
                final PebbleService service = ((MainActivity) CalendarFragment.this.getActivity()).getPebbleService();

                if(service.checkCalendarUpdateNecessary())
                {
                    ((MainActivity) CalendarFragment.this.getActivity()).getPebbleService().handleSecondText();
                }
            }
            // Returning true also lets the preference accept and store the new value.
            return true;
        }

    };

    /**
     * Listener for the calendar selection preference.
     */
    private final Preference.OnPreferenceClickListener prefClickListener = new Preference.OnPreferenceClickListener()
    {

        @Override
        public boolean onPreferenceClick(final Preference preference)
        {
            final String key = preference.getKey();

            if("calendar_selection_preference".equals(key))
            {
                CalendarFragment.this.showCalendarSelectionDialog();
            }

            return true;
        }

    };
}
