/*
 * Provides the settings screen, showing stored preferences and saving each change the user makes.
 * onCreateView loads every value from the default SharedPreferences into switches, radio groups,
 * spinners and labels, and only then attaches the fragment itself as the listener. Each handler
 * writes the new value through the one shared editor and commits it. It then pushes the value
 * through PebbleConnection, or asks the service from MainActivity to refresh the second text or
 * its alarms. The update intervals use the pickerValues table with convertIndices, and energy
 * saving mode 0/1/2 decides both alarm handling and whether the from/to time labels are visible.
 */
package de.elteLio.allInOne;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One instance listens to all of its widgets, so each handler branches on the id of the view or of
 * the checked button.
 */
public class GeneralFragment extends Fragment
	implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener
{
	private Switch onConnectSwitch;
	private Switch onDisconnectSwitch;
	private Switch hourlySwitch;
	private RadioGroup formatGroup;
	private RadioGroup colorSchemeGroup;
	private RadioGroup energySavingGroup;
	private RadioButton radio12Hour, radio24Hour;
	private RadioButton radioDark, radioBright;
	private RadioButton radioEnergySavingOn, radioEnergySavingOff, radioEnergySavingAuto;
	private Spinner whenPlayingSpinner, whenNotPlayingSpinner, dateFormatSpinner;
	private TextView labelBatteryInterval, labelWeatherInterval;
	private TextView labelEnergySavingFrom, labelEnergySavingTo;
	/**
	 * Index-to-minutes table for the interval picker: indices 0 to 3 hold 1 to 4, and indices 4 to
	 * 147 hold 5 to 720 in steps of 5. Its length must match the picker's 0..147 range.
	 */
	private String[] pickerValues = new String[148];
	private ScrollView scroll;
	private ArrayAdapter<String> whenPlayingArray, whenNotPlayingArray, dateFormatArray;
	private List<String> itemsWhenPlaying, itemsWhenNotPlaying, itemsDateFormat;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEdit;
	private Resources res;
	private PebbleConnection connection;
	/**
	 * Each flag is set just before the programmatic setSelection in onCreateView and cleared by
	 * the first onItemSelected for that spinner, so that callback is not saved as a user choice.
	 */
	private boolean ignoreWhenPlaying = false, ignoreWhenNotPlaying = false, ignoreDateFormat = false;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View generalView = inflater.inflate(R.layout.fragment_general, container, false);
		res = getResources();
		((MainActivity)getActivity()).getPebbleService();
		connection = PebbleConnection.getInstance(getActivity());
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefsEdit = prefs.edit();

		// initialize values for the update interval picker (1-4, then steps of 5 minutes)
		pickerValues[0] = "1";
		pickerValues[1] = "2";
		pickerValues[2] = "3";
		pickerValues[3] = "4";
		for (int i = 4; i < 148; ++i) {
			// For example, i = 4 gives 5, i = 5 gives 10 and i = 147 gives (147 - 3) * 5 = 720.
			pickerValues[i] = String.valueOf((i - 3) * 5);
		}

		// create the spinner arrays before assigning them
		itemsWhenPlaying = new ArrayList<String>();
		itemsWhenNotPlaying = new ArrayList<String>();
		itemsDateFormat = new ArrayList<String>();
		whenPlayingArray = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, itemsWhenPlaying);
		whenPlayingArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		whenNotPlayingArray = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, itemsWhenNotPlaying);
		whenNotPlayingArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dateFormatArray = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, itemsDateFormat);
		dateFormatArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		scroll = (ScrollView)generalView.findViewById(R.id.scroll);
		onConnectSwitch = (Switch)generalView.findViewById(R.id.switchConnect);
		onDisconnectSwitch = (Switch)generalView.findViewById(R.id.switchDisconnect);
		hourlySwitch = (Switch)generalView.findViewById(R.id.switchHourly);
		formatGroup = (RadioGroup)generalView.findViewById(R.id.radioGroupHourFormat);
		radio12Hour = (RadioButton)generalView.findViewById(R.id.radio12h);
		radio24Hour = (RadioButton)generalView.findViewById(R.id.radio24h);
		colorSchemeGroup = (RadioGroup)generalView.findViewById(R.id.radioGroupColorScheme);
		radioDark = (RadioButton)generalView.findViewById(R.id.radioDark);
		radioBright = (RadioButton)generalView.findViewById(R.id.radioBright);
		energySavingGroup = (RadioGroup)generalView.findViewById(R.id.radioGroupEnergySaving);
		radioEnergySavingOn = (RadioButton)generalView.findViewById(R.id.radioEnergySavingOn);
		radioEnergySavingOff = (RadioButton)generalView.findViewById(R.id.radioEnergySavingOff);
		radioEnergySavingAuto = (RadioButton)generalView.findViewById(R.id.radioEnergySavingAuto);
		whenPlayingSpinner = (Spinner)generalView.findViewById(R.id.spinnerPlaying);
		whenPlayingSpinner.setAdapter(whenPlayingArray);
		whenNotPlayingSpinner = (Spinner)generalView.findViewById(R.id.spinnerNotPlaying);
		whenNotPlayingSpinner.setAdapter(whenNotPlayingArray);
		dateFormatSpinner = (Spinner)generalView.findViewById(R.id.spinnerDateFormat);
		dateFormatSpinner.setAdapter(dateFormatArray);
		labelBatteryInterval = (TextView)generalView.findViewById(R.id.labelBatteryInterval);
		labelWeatherInterval = (TextView)generalView.findViewById(R.id.labelWeatherInterval);
		labelEnergySavingFrom = (TextView)generalView.findViewById(R.id.energySavingFrom);
		labelEnergySavingTo = (TextView)generalView.findViewById(R.id.energySavingTo);

		// set switches, radio buttons and spinner selections
		onConnectSwitch.setChecked(prefs.getBoolean("vibrateOnConnectKey", false));
		onDisconnectSwitch.setChecked(prefs.getBoolean("vibrateOnDisconnectKey", false));
		hourlySwitch.setChecked(prefs.getBoolean("vibrateHourly", false));
		// hourFormatKey true means 24-hour format, and missing means 24-hour.
		if (prefs.getBoolean("hourFormatKey", true)) {
			radio24Hour.setChecked(true);
		} else {
			radio12Hour.setChecked(true);
		}
		// colorSchemeKey true means dark, and missing means dark.
		if (prefs.getBoolean("colorSchemeKey", true)) {
			radioDark.setChecked(true);
		} else {
			radioBright.setChecked(true);
		}

		// hide labels from mode = auto from the beginning
		labelEnergySavingFrom.setVisibility(View.GONE);
		labelEnergySavingTo.setVisibility(View.GONE);

		// initialize labels from and to according to the times from the preferences and the selected hour format
		int from = prefs.getInt("energySavingFromKey", 1320); // 22*60
		int to = prefs.getInt("energySavingToKey", 360); // 6*60
		boolean is24hFormat = prefs.getBoolean("hourFormatKey", true);
		labelEnergySavingFrom.setText(String.format(getString(R.string.from), Util.minutesToString(from, is24hFormat)));
		labelEnergySavingTo.setText(String.format(getString(R.string.to), Util.minutesToString(to, is24hFormat)));
		
		// select the correct radio button for energy saving and hide / show labels accordingly
		switch (prefs.getInt("energySavingModeKey", 1)) {
			case 0:
				radioEnergySavingOn.setChecked(true);
				break;
			case 1:
				radioEnergySavingOff.setChecked(true);
				break;
			case 2:
				radioEnergySavingAuto.setChecked(true);
				labelEnergySavingFrom.setVisibility(View.VISIBLE);
				labelEnergySavingTo.setVisibility(View.VISIBLE);
				break;
		}

		// setting the spinner selections has to be done with these ignore flags -> otherwise onItemSelected() would store the initial selection again
		ignoreWhenPlaying = true;
		whenPlayingSpinner.setSelection(prefs.getInt("whenPlayingKey", 2));
		ignoreWhenNotPlaying = true;
		whenNotPlayingSpinner.setSelection(prefs.getInt("whenNotPlayingKey", 0));
		ignoreDateFormat = true;
		dateFormatSpinner.setSelection(prefs.getInt("dateFormatKey", 0));

		// fill spinners
		Resources res = getResources();
		// Item order defines the stored values: 0 update, 1 calendar, 2 music. onItemSelected
		// compares against 1 for calendar, and the not-playing list has no index 2.
		itemsWhenPlaying.add(res.getString(R.string.update_option));
		itemsWhenPlaying.add(res.getString(R.string.calendar_option));
		itemsWhenPlaying.add(res.getString(R.string.music_option));
		whenPlayingArray.notifyDataSetChanged();
		itemsWhenNotPlaying.add(res.getString(R.string.update_option));
		itemsWhenNotPlaying.add(res.getString(R.string.calendar_option));
		whenNotPlayingArray.notifyDataSetChanged();
		// The date format spinner gets its six entries here.
		fillDateFormatSpinner();

		// set the interval labels
		int batteryInterval = prefs.getInt("batteryIntervalKey", 5);
		int weatherInterval = prefs.getInt("weatherIntervalKey", 15);
		// The unit word is picked by value, so 1 gives the singular string and every other value
		// the plural.
		labelBatteryInterval.setText(res.getString(R.string.battery_update_interval, batteryInterval,
			res.getString((batteryInterval == 1 ? R.string.minute : R.string.minutes))));
		labelWeatherInterval.setText(res.getString(R.string.weather_update_interval, weatherInterval,
			res.getString((weatherInterval == 1 ? R.string.minute : R.string.minutes))));

		// finally set listeners
		onConnectSwitch.setOnCheckedChangeListener(this);
		onDisconnectSwitch.setOnCheckedChangeListener(this);
		hourlySwitch.setOnCheckedChangeListener(this);
		formatGroup.setOnCheckedChangeListener(this);
		colorSchemeGroup.setOnCheckedChangeListener(this);
		energySavingGroup.setOnCheckedChangeListener(this);
		whenPlayingSpinner.setOnItemSelectedListener(this);
		whenNotPlayingSpinner.setOnItemSelectedListener(this);
		dateFormatSpinner.setOnItemSelectedListener(this);
		labelBatteryInterval.setOnClickListener(this);
		labelWeatherInterval.setOnClickListener(this);
		labelEnergySavingFrom.setOnClickListener(this);
		labelEnergySavingTo.setOnClickListener(this);

		return generalView;
	}

	@Override
	public void onItemSelected (AdapterView<?> arg0, View arg1, int pos, long arg3) {
		// The selected position is stored directly as the preference value, so it relies on the
		// item order used when the adapters were filled.
		switch (arg0.getId()) {
			case R.id.spinnerDateFormat: {
				// When the flag is set, the callback came from onCreateView restoring the saved
				// selection, so it only clears the flag.
				if (!ignoreDateFormat) {
					prefsEdit.putInt("dateFormatKey", pos);
					prefsEdit.commit();
					connection.sendDateFormat(false);
	
					// special case: if the second text currently shows the calendar, update the calendar
					if ((Util.isPlaying && prefs.getInt("whenPlayingKey", 2) == 1) ||
						(!Util.isPlaying && prefs.getInt("whenNotPlayingKey", 0) == 1)) {
						CalendarHandler.getInstance(((MainActivity)getActivity()).getPebbleService()).getCalendarEvents();
					}
				} else {
					ignoreDateFormat = false;
				}
				break;
			}
			case R.id.spinnerPlaying: {
				if (!ignoreWhenPlaying) {
					prefsEdit.putInt("whenPlayingKey", pos);
					prefsEdit.commit();
	
					// special case: if the current status is "playing", update the second text immedeately
					if (Util.isPlaying) {
						((MainActivity)getActivity()).getPebbleService().handleSecondText();
					}
				} else {
					ignoreWhenPlaying = false;
				}
				break;
			}
			case R.id.spinnerNotPlaying: {
				if (!ignoreWhenNotPlaying) {
					prefsEdit.putInt("whenNotPlayingKey", pos);
					prefsEdit.commit();
	
					// special case: if the current status is "not playing", update the second text immedeately
					if (!Util.isPlaying) {
						((MainActivity)getActivity()).getPebbleService().handleSecondText();
					}
				} else {
					ignoreWhenNotPlaying = false;
				}
				break;
			}
		}
	}
	
	@Override
	public void onNothingSelected (AdapterView<?> arg0) {}

	@Override
	public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
		// Each switch stores its own key, commits, then sends just that setting. The false
		// argument is passed the same way by every call in this class.
		switch (buttonView.getId()) {
			case R.id.switchConnect: {
				prefsEdit.putBoolean("vibrateOnConnectKey", isChecked);
				prefsEdit.commit();
				Log.i("de.elteLio.pebbleGestureHandlerDebug", "change vibrate on connect");
				connection.sendVibrateOnConnect(false);
				break;
			}
			case R.id.switchDisconnect: {
				prefsEdit.putBoolean("vibrateOnDisconnectKey", isChecked);
				prefsEdit.commit();
				Log.i("de.elteLio.pebbleGestureHandlerDebug", "change vibrate on disconnect");
				connection.sendVibrateOnDisconnect(false);
				break;
			}
			case R.id.switchHourly: {
				prefsEdit.putBoolean("vibrateHourly", isChecked);
				prefsEdit.commit();
				Log.i("de.elteLio.pebbleGestureHandlerDebug", "change vibrate hourly");
				connection.sendVibrateHourly(false);
				break;
			}

		}
	}

	// maps an interval in minutes to its index in pickerValues
	private int convertIndices (int index) {
		// The parameter is an interval in minutes, not an index. For example, 15 gives 15 / 5 + 3
		// = 6, and pickerValues[6] is "15". 3 gives 3 - 1 = 2, and pickerValues[2] is "3". Values
		// from 5 upward that are not multiples of 5 round down, so 17 maps to the entry for 15.
		return (index >= 5 ? (index / 5 + 3) : (index - 1));
	}

	@Override
	public void onClick (View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Kept final so the dialog listeners below can tell which label opened them.
		final int id = view.getId();
		if (id == R.id.labelBatteryInterval || id == R.id.labelWeatherInterval) {
			final NumberPicker picker = new NumberPicker(getActivity());
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(50, 50);
			RelativeLayout.LayoutParams pickerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			pickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			RelativeLayout linearLayout = new RelativeLayout(getActivity());
			linearLayout.setLayoutParams(layoutParams);
			linearLayout.addView(picker, pickerParams);
			// The picker's value is an index into pickerValues, while the displayed strings are
			// the minutes. Wrapping is off, so scrolling stops at 1 and 720.
			picker.setMinValue(0);
			picker.setMaxValue(147);
			picker.setDisplayedValues(pickerValues);
			picker.setWrapSelectorWheel(false);
			builder.setView(linearLayout);
			builder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.setTitle(res.getString(R.string.inputBattery));
			// The current interval, or its default of 5 or 15, is turned into a picker index so
			// the dialog opens on the stored value.
			picker.setValue(convertIndices(prefs.getInt(id == R.id.labelBatteryInterval ? "batteryIntervalKey" :
				"weatherIntervalKey", (id == R.id.labelBatteryInterval ? 5 : 15))));
			builder.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					// Turns the chosen index back into minutes through the same table. For
					// example, index 6 gives 15.
					int interval = Integer.parseInt(pickerValues[picker.getValue()]);
					prefsEdit.putInt(id == R.id.labelBatteryInterval ? "batteryIntervalKey" : "weatherIntervalKey", interval);
					prefsEdit.commit();
					
					// set appropriate text and start update alarms if energy saving allows it
					if (id == R.id.labelBatteryInterval) {
						labelBatteryInterval.setText(res.getString(R.string.battery_update_interval, interval, res.getString((interval == 1 ? R.string.minute : R.string.minutes))));
						// The alarm is started only when Util.canStartUpdateAlarms allows it for
						// the committed preferences.
						if (Util.canStartUpdateAlarms(prefs)) {
							((MainActivity)getActivity()).getPebbleService().startBatteryAlarm(System.currentTimeMillis()); // alarm is only set to interval minutes from now -> now set it immedeately
						}
					} else {
						labelWeatherInterval.setText(res.getString(R.string.weather_update_interval, interval, res.getString((interval == 1 ? R.string.minute : R.string.minutes))));
						if (Util.canStartUpdateAlarms(prefs)) {
							((MainActivity)getActivity()).getPebbleService().startWeatherAlarm(System.currentTimeMillis()); // alarm is only set to interval minutes from now -> now set it immedeately
						}
					}
				}
			});
			builder.show();
		} else if (view.getId() == R.id.energySavingFrom || view.getId() == R.id.energySavingTo){
			TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet (TimePicker view, int hour, int minute) {
					// For example, 22:30 gives 22 * 60 + 30 = 1350.
					int minutes = hour * 60 + minute;
					boolean is24hFormat = prefs.getBoolean("hourFormatKey", true);
					if (id == R.id.energySavingFrom) {
						prefsEdit.putInt("energySavingFromKey", minutes);
						labelEnergySavingFrom.setText(String.format(getString(R.string.from, Util.minutesToString(minutes, is24hFormat))));
					} else {
						prefsEdit.putInt("energySavingToKey", minutes);
						labelEnergySavingTo.setText(String.format(getString(R.string.to, Util.minutesToString(minutes, is24hFormat))));
					}
					// The commit must come before handleUpdateTimers, because that method reads
					// the new times through prefs.
					prefsEdit.commit();
					handleUpdateTimers(); // depending on the corner cases, an immediate update of the timers might be necessary
					((MainActivity)getActivity()).getPebbleService().setNextEnergySavingAlarm(); // after updating a time, it might be necessary to set a new energy saving alarm
				}
			};
			int hour;
			int minute;
			if (id == R.id.energySavingFrom) {
				// Splits the stored minutes back into hour and minute, so 1320 gives 22 and 0.
				hour = prefs.getInt("energySavingFromKey", 1320) / 60;
				minute = prefs.getInt("energySavingFromKey", 1320) % 60;
			} else {
				hour = prefs.getInt("energySavingToKey", 360) / 60;
				minute = prefs.getInt("energySavingToKey", 360) % 60;
			}
			// The last argument makes the dialog follow the stored hour format.
			TimePickerDialog dialog = new TimePickerDialog(
				getActivity(), listener, hour, minute, prefs.getBoolean("hourFormatKey", true)
			);
			dialog.show();
		}
	}
	
	@Override
	public void onCheckedChanged (RadioGroup group, int checkedId) {
		// Switches on the checked button id, so one method serves all three radio groups.
		switch (checkedId) {
			case R.id.radio12h: {
				// After a format change the from/to labels are redrawn in the new format. The
				// literal false or true passed to Util.minutesToString matches the value just
				// stored.
				prefsEdit.putBoolean("hourFormatKey", false);
				prefsEdit.commit();
				connection.sendHourFormat(false);
				Log.i("de.elteLio.pebbleGestureHandlerDebug", "12h Click, sending handleText");
				((MainActivity)getActivity()).getPebbleService().handleSecondText();
				labelEnergySavingFrom.setText(String.format(getString(R.string.from), Util.minutesToString(prefs.getInt("energySavingFromKey", 1320), false)));
				labelEnergySavingTo.setText(String.format(getString(R.string.to), Util.minutesToString(prefs.getInt("energySavingToKey", 360), false)));
				break;
			}
			case R.id.radio24h: {
				prefsEdit.putBoolean("hourFormatKey", true);
				prefsEdit.commit();
				connection.sendHourFormat(false);
				Log.i("de.elteLio.pebbleGestureHandlerDebug", "24h Click, sending handleText");
				((MainActivity)getActivity()).getPebbleService().handleSecondText();
				labelEnergySavingFrom.setText(String.format(getString(R.string.from), Util.minutesToString(prefs.getInt("energySavingFromKey", 1320), true)));
				labelEnergySavingTo.setText(String.format(getString(R.string.to), Util.minutesToString(prefs.getInt("energySavingToKey", 360), true)));
				break;
			}
			// colorSchemeKey true means dark and false means bright.
			case R.id.radioDark: {
				prefsEdit.putBoolean("colorSchemeKey", true);
				prefsEdit.commit();
				connection.sendColorScheme(false);
				break;
			}
			case R.id.radioBright: {
				prefsEdit.putBoolean("colorSchemeKey", false);
				prefsEdit.commit();
				connection.sendColorScheme(false);
				break;
			}
			case R.id.radioEnergySavingOff: {
				// hide times in settings tab
				labelEnergySavingFrom.setVisibility(View.GONE);
				labelEnergySavingTo.setVisibility(View.GONE);
				// set new mode (0=on, 1=off, 2=auto) and restart alarms
				prefsEdit.putInt("energySavingModeKey", 1);
				prefsEdit.commit();
				((MainActivity)getActivity()).getPebbleService().restartAlarms();
				break;
			}
			case R.id.radioEnergySavingOn: {
				// hide times in settings tab
				labelEnergySavingFrom.setVisibility(View.GONE);
				labelEnergySavingTo.setVisibility(View.GONE);
				// set new mode (0=on, 1=off, 2=auto) and cancel alarms -> nothing should be updated if energy saving is on
				prefsEdit.putInt("energySavingModeKey", 0);
				prefsEdit.commit();
				PebbleService pService = ((MainActivity)getActivity()).getPebbleService();
				pService.getAlarm().cancelBatteryAlarm(pService);
				pService.getAlarm().cancelWeatherAlarm(pService);
				break;
			}
			case R.id.radioEnergySavingAuto: {
				// show times in settings tab
				labelEnergySavingFrom.setVisibility(View.VISIBLE);
				labelEnergySavingTo.setVisibility(View.VISIBLE);
				// set new mode (0=on, 1=off, 2=auto) and restart alarms
				prefsEdit.putInt("energySavingModeKey", 2);
				prefsEdit.commit();
				handleUpdateTimers(); // depending on the corner cases, an immediate update of the timers might be necessary
				((MainActivity)getActivity()).getPebbleService().setNextEnergySavingAlarm(); // set next energy saving alarm
				// now scroll down in settings tab because time picker is now available
				scroll.post(new Runnable() {
					@Override
					public void run() {
						scroll.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
				break;
			}
		}
	}

	/**
	 * Restarts the service alarms when Util.canStartUpdateAlarms allows it for the current
	 * preferences, and cancels both battery and weather alarms otherwise.
	 */
	private void handleUpdateTimers () {
		if (Util.canStartUpdateAlarms(prefs)) {
			((MainActivity)getActivity()).getPebbleService().restartAlarms();
		} else {
			PebbleService pService = ((MainActivity)getActivity()).getPebbleService();
			pService.getAlarm().cancelBatteryAlarm(pService);
			pService.getAlarm().cancelWeatherAlarm(pService);
		}
	}

	private void fillDateFormatSpinner () {
		// Letter shown in the hint next to each example date: "T" for the German locale, "D"
		// otherwise. It does not affect the formatting.
		final String d = (getResources().getConfiguration().locale.equals(Locale.GERMANY) ? "T" : "D");
		final String m = "M";
		// Today's date is formatted in each pattern so every entry shows a live example.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM", getResources().getConfiguration().locale);
		// Six entries are added in a fixed order, 0 dd.MM, 1 dd-MM, 2 dd/MM, 3 MM.dd, 4 MM-dd, 5
		// MM/dd. The position is what gets stored as dateFormatKey, so reordering changes the
		// meaning of saved values.
		itemsDateFormat.add(sdf.format(date) + " (" + d + "." + m + ")"); // TT.MM, DD.MM
		// Each applyLocalizedPattern call replaces the pattern of the one reused formatter before
		// the next entry is formatted.
		sdf.applyLocalizedPattern("dd-MM");
		itemsDateFormat.add(sdf.format(date) + " (" + d + "-" + m + ")"); // TT-MM, DD-MM
		sdf.applyLocalizedPattern("dd/MM");
		itemsDateFormat.add(sdf.format(date) + " (" + d + "/" + m + ")"); // TT/MM, DD/MM
		sdf.applyLocalizedPattern("MM.dd");
		itemsDateFormat.add(sdf.format(date) + " (" + m + "." + d + ")"); // MM.TT, MM.DD
		sdf.applyLocalizedPattern("MM-dd");
		itemsDateFormat.add(sdf.format(date) + " (" + m + "-" + d + ")"); // MM-TT, MM-DD
		sdf.applyLocalizedPattern("MM/dd");
		itemsDateFormat.add(sdf.format(date) + " (" + m + "/" + d + ")"); // MM/TT, MM/DD
		// The adapter is notified once, after all six entries have been added to its backing list.
		dateFormatArray.notifyDataSetChanged();
	}
}
