/*
 * Lets the user pick which visible device calendars feed the watch's event display and how that
 * display is laid out, storing the choices in the default shared preferences. Calendar ids, names
 * and checked flags live in three parallel lists filled from the calendar provider and the
 * "calendarKey" string. The selection dialog builds one checkbox per id in the same order, and
 * saveChanges writes the boxes back. A change to the selection, the show-end checkbox or the
 * second-line spinner is saved and, when the preference for the current Util.isPlaying state
 * equals 1, starts an immediate refresh through CalendarHandler.
 */
package de.elteLio.allInOne;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CalendarFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
	
	private TextView labelSelectCalendars;
	private CheckBox checkBoxShowEndOfEvent;
	
	private Spinner spinnerSecondCalenderText;
	private List<String> itemsSecondCalendarText;
	private ArrayAdapter<String> secondCalendarTextAdapter;
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEdit;
	private Resources res;
	private ArrayList<String> calendarNames = new ArrayList<String>();
	/**
	 * boxes is rebuilt for each dialog, and index i of boxes, ids, calendarNames and checked
	 * always refers to the same calendar.
	 */
	private ArrayList<CheckBox> boxes = new ArrayList<CheckBox>();
	private ArrayList<Integer> ids = new ArrayList<Integer>();
	private ArrayList<Boolean> checked = new ArrayList<Boolean>();
	private float scale;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		//get preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefsEdit = prefs.edit();
		res = getResources();
		
		View calendarView = inflater.inflate(R.layout.fragment_calendar, container, false);
		
		getCalendarNames();
		
		labelSelectCalendars = (TextView) calendarView.findViewById(R.id.labelSelectCalendars);
		labelSelectCalendars.setOnClickListener(this);
		
		checkBoxShowEndOfEvent = (CheckBox) calendarView.findViewById(R.id.checkBoxShowEndOfEvent);
		
		spinnerSecondCalenderText = (Spinner) calendarView.findViewById(R.id.spinnerSecondCalendarText);
		
		// The order of these items is the index stored as "secondCalendarText". CalendarHandler
		// reads 0 as clearing the second line, 1 as the next event and 2 as the location, so
		// reordering them changes what a stored value means.
		itemsSecondCalendarText = new ArrayList<String>();
		itemsSecondCalendarText.add(res.getString(R.string.secondCalendarTextShowSame));
		itemsSecondCalendarText.add(res.getString(R.string.secondCalendarTextShowNextEvent));
		itemsSecondCalendarText.add(res.getString(R.string.secondCalendarTextShowLocation));
		
		secondCalendarTextAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, itemsSecondCalendarText);
		secondCalendarTextAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSecondCalenderText.setAdapter(secondCalendarTextAdapter);
		
		// The saved values are applied before the listeners are attached below, so restoring the
		// checkbox does not write the preference back or start a refresh.
		checkBoxShowEndOfEvent.setChecked(prefs.getBoolean("showEndOfEvent", true));
		
		spinnerSecondCalenderText.setSelection(prefs.getInt("secondCalendarText", 0));
		
		spinnerSecondCalenderText.setOnItemSelectedListener(this);
		checkBoxShowEndOfEvent.setOnCheckedChangeListener(this);
		
		return calendarView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private void getCalendarNames() {
		// onCreateView runs again when the view is rebuilt, so the lists start empty each time.
		calendarNames.clear();
		ids.clear();
		checked.clear();
		
		String[] projection = new String[] {
		    CalendarContract.Calendars._ID,
		    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
		    };

		Cursor calCursor =
		      getActivity().getContentResolver().
		          query(CalendarContract.Calendars.CONTENT_URI, 
		          projection, 
		          CalendarContract.Calendars.VISIBLE + " = 1",
		          null,
		          CalendarContract.Calendars._ID + " ASC");
		
		// Use the cursor to step through the returned records
		if (calCursor != null && calCursor.moveToFirst()) {
		    do {
		    	// The id is read as a long and narrowed to int, matching how it is kept in ids and
		    	// compared with the preference string.
		    	ids.add((int) calCursor.getLong(0));
		        calendarNames.add(calCursor.getString(1));
		    } while (calCursor.moveToNext());
		}
		
		if(calCursor!=null)
			calCursor.close();
		
		String checkedString = prefs.getString("calendarKey", "");
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "Calendar Read: " + checkedString);
		// The stored string has the form "id:flag,id:flag". For example, "3:1,7:0" with visible
		// ids 3, 7 and 9 yields checked true, false, false. An empty preference splits into one
		// empty entry that matches no id.
		String[] calendars = checkedString.split(",");
		
		for(Integer id : ids) {
			
			boolean safe = false;

			for (int i=0; i<calendars.length; i++) {

				String[] result = calendars[i].split(":");

				if(result[0].equals(String.valueOf(id))) {
					//is it marked as checked
					checked.add(result[1].equals("1") ? true : false);
					safe = true;
					break;
				}
			}
			
			// Calendars absent from the preference start unchecked. Ids in the preference that are
			// no longer listed are ignored here and dropped at the next save.
			if(safe == false)
				checked.add(false);
		}
	}
	
	/**
	 * Reads the checkbox states from the last dialog, so it must run only after
	 * showCalendarSelectionDialog has filled boxes for the current ids.
	 */
	private void saveChanges() {
		
		String value = "";
		
		for(int i=0; i<ids.size(); i++) {
			
			// For ids 3 and 7 with only the first box ticked, the loop builds "3:1,7:0,". checked
			// is updated too, so the next dialog opens with these states.
			value += String.valueOf(ids.get(i)) + ":" + (boxes.get(i).isChecked() ? "1" : "0") + ",";
			checked.set(i, boxes.get(i).isChecked());
			
		}

		//remove the trailing comma
		if(value.length() > 1) {
			value = value.substring(0, value.length() - 1);
		}
		
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "Saving Calendar String: " + value);
		
		prefsEdit.putString("calendarKey", value);
		// apply updates the in-memory preferences at once, so the refresh below already reads the
		// new selection.
		prefsEdit.apply();
		
		// The refresh runs only when the preference for the current Util.isPlaying state equals 1;
		// otherwise the stored selection is read whenever getCalendarEvents next runs.
		if( (Util.isPlaying && prefs.getInt("whenPlayingKey", 2) == 1) || (!Util.isPlaying && prefs.getInt("whenNotPlayingKey", 0) == 1) ) {
			((CalendarHandler.getInstance(((MainActivity) getActivity()).getPebbleService()))).getCalendarEvents();
		}
	}

	@SuppressLint("NewApi")
	private void showCalendarSelectionDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(res.getString(R.string.selectCalendars));

		ScrollView scrollView = new ScrollView(getActivity());
		LinearLayout dialogLayout = new LinearLayout(getActivity());
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(dialogLayout);

		if(calendarNames.isEmpty()) {
			TextView text = new TextView(getActivity());
			dialogLayout.addView(text);
			text.setText(res.getString(R.string.noCalendars));
		}
		
		scale = getResources().getDisplayMetrics().density;
		// Converts 10 dp to pixels with rounding; at density 2.0 this gives 20.5, truncated to 20.
		int dpAsPixels = (int) (10*scale + 0.5f);
		
		// Clearing first keeps boxes the same length as ids, which saveChanges relies on when it
		// indexes both lists together.
		boxes.clear();
		for(int i=0; i<ids.size(); i++) {
			
			CheckBox box = new CheckBox(getActivity());
			boxes.add(box);
			box.setText(calendarNames.get(i));
			box.setChecked(checked.get(i));
			box.setPadding(0, dpAsPixels, 0, dpAsPixels);
			dialogLayout.addView(box);
		}

		builder.setView(scrollView);
		builder.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				saveChanges();
				dialog.dismiss();
			}
		});
		// Cancel discards the box states, and checked still holds the last saved values for the
		// next dialog.
		builder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		dialog.show();
	}

	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
        case R.id.labelSelectCalendars:
            showCalendarSelectionDialog();
            break;
		}
	}

	@SuppressLint("Override")
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// Reading the field instead of isChecked gives the same value because this listener is
		// registered only on that checkbox. commit writes synchronously before the refresh below
		// reads the value.
		prefsEdit.putBoolean("showEndOfEvent", checkBoxShowEndOfEvent.isChecked());
		prefsEdit.commit();
		
		if( (Util.isPlaying && prefs.getInt("whenPlayingKey", 2) == 1) || (!Util.isPlaying && prefs.getInt("whenNotPlayingKey", 0) == 1) ) {
			((CalendarHandler.getInstance(((MainActivity) getActivity()).getPebbleService()))).getCalendarEvents();
		}		
	}
	
	@SuppressLint("Override")
	public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
		
		// position is the item index, 0 to 2, in the order the items were added in onCreateView.
		prefsEdit.putInt("secondCalendarText", position);
		prefsEdit.commit();
		
		if( (Util.isPlaying && prefs.getInt("whenPlayingKey", 2) == 1) || (!Util.isPlaying && prefs.getInt("whenNotPlayingKey", 0) == 1) ) {
			((CalendarHandler.getInstance(((MainActivity) getActivity()).getPebbleService()))).getCalendarEvents();
		}
	}
	
	@SuppressLint("Override")
	public void onNothingSelected(AdapterView<?> arg0) {}
}
