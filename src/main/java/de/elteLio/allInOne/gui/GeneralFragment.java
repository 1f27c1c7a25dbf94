/*
 * Builds the general settings screen from a preference resource and wires each entry to a handler.
 * Each handler stores the choice in the default SharedPreferences, refreshes that entry's summary
 * and pushes the change on. Vibration switches go out through the PebbleConnection singleton.
 * Text, weather interval and energy-saving choices restart, cancel or reschedule alarms through
 * the PebbleService held by MainActivity and the AlarmManager singleton. onCreate must run first:
 * it fills the picker labels and time zone list and looks up the preferences that the dialog
 * callbacks later update.
 */
package de.elteLio.allInOne.gui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.control.AlarmManager;
import de.elteLio.allInOne.control.PebbleService;
import de.elteLio.allInOne.control.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class GeneralFragment extends PreferenceFragment {

    /**
     * Tells the time dialog whether it edits the start or the end of the energy-saving window.
     */
    private enum TimeSelection {
        FROM_SELECTION, TO_SELECTION
    }

    /**
     * Names which text slot a selection dialog edits; each value maps to its own preference key
     * and summary.
     */
    private enum TextSelection {
        WHEN_PLAYING, WHEN_NOT_PLAYING, ON_SHAKE
    }

    private enum UpdateInterval {
        WEATHER_INTERVAL, BATTERY_INTERVAL
    }

    /**
     * Kept as fields so dialog callbacks can rewrite their summaries and enabled state long after
     * onCreate has returned.
     */
    private Preference energySavingsPreference;
    private Preference energySavingsFromPreference;
    private Preference energySavingsToPreference;
    private Preference weatherIntervalPreference;
    private Preference whenMusicPlayingPreference;
    private Preference whenMusicNotPlayingPreference;
    private Preference onShakePreference;

    private SharedPreferences prefs;

    /**
     * Connection, service and alarm manager are fetched once in onCreate; the service comes from
     * the host activity, so the fragment assumes it is attached to a MainActivity.
     */
    private PebbleConnection connection;
    private PebbleService service;
    private AlarmManager alarmManager;

    /**
     * Labels for the weather interval picker, filled in onCreate; the picker index is the array
     * index, so the label at the selected index holds the interval in minutes.
     */
    private final String[] pickerValues = new String[148];
    /**
     * Time zones offered in the zone dialog, one per display name, sorted by raw UTC offset; both
     * the row adapter and the selection callback index into it by position.
     */
    private final List<TimeZone> timeZoneValues = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_general);

        this.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        connection = PebbleConnection.getInstance(getActivity());
        service = ((MainActivity) getActivity()).getPebbleService();
        alarmManager = AlarmManager.getInstance();

        // Indices 0 to 3 hold 1 to 4 minutes; from index 4 on, each step adds 5, so index 4 is 5,
        // index 6 is 15 and index 147 is (147 - 3) * 5 = 720 minutes.
        pickerValues[0] = "1";
        pickerValues[1] = "2";
        pickerValues[2] = "3";
        pickerValues[3] = "4";
        for (int i = 4; i < pickerValues.length; i++) {
            pickerValues[i] = String.valueOf((i - 3) * 5);
        }


        // Time zone selection for second time
        String[] timeZones = TimeZone.getAvailableIDs();
        List<String> timeZoneNames = new ArrayList<>();
        // Several IDs share one display name; only the first ID seen for each name is kept, so
        // each name appears once in the list.
        for (String timeZone : timeZones) {
            if (!timeZoneNames.contains(TimeZone.getTimeZone(timeZone).getDisplayName())) {
                timeZoneValues.add(TimeZone.getTimeZone(timeZone));
                timeZoneNames.add(TimeZone.getTimeZone(timeZone).getDisplayName());
            }
        }
        // Sorting by raw offset ignores daylight saving; Collections.sort is stable, so zones with
        // equal offsets keep the order in which getAvailableIDs returned them.
        Collections.sort(timeZoneValues, new Comparator<TimeZone>() {
            @Override
            public int compare(TimeZone lhs, TimeZone rhs) {
                return Double.compare(lhs.getRawOffset(), rhs.getRawOffset());
            }
        });

        // The three vibration checkboxes share one change listener, which tells them apart by key.
        CheckBoxPreference vibrateOnConnect = (CheckBoxPreference) findPreference(getString(R.string.vibrate_on_connect_key));
        vibrateOnConnect.setOnPreferenceChangeListener(prefChangeListener);

        CheckBoxPreference vibrateOnDisconnect = (CheckBoxPreference) findPreference(getString(R.string.vibrate_on_disconnect_key));
        vibrateOnDisconnect.setOnPreferenceChangeListener(prefChangeListener);

        CheckBoxPreference vibrateHourly = (CheckBoxPreference) findPreference(getString(R.string.vibrate_hourly_key));
        vibrateHourly.setOnPreferenceChangeListener(prefChangeListener);

        // The stored text choice is used as an index into the string array below, so a value past
        // the array length is reset to 0 before the summary reads it.
        if (prefs.getInt(Util.whenPlayingKey, 0) > getResources().getStringArray(R.array.text_when_playing_array).length) {
            prefs.edit().putInt(Util.whenPlayingKey, 0).apply();
        }

        // A second check resets any stored index of 2 or more, so the summary lookup below reads
        // at most index 1 of the playing array.
        if (prefs.getInt(Util.whenPlayingKey, 0) >= 2) {
            prefs.edit().putInt(Util.whenPlayingKey, 0).apply();
        }

        // These keys must match the case labels in prefClickListener, which dispatches on the same
        // literals.
        whenMusicPlayingPreference = findPreference("when_music_playing");
        whenMusicPlayingPreference.setOnPreferenceClickListener(prefClickListener);
        whenMusicPlayingPreference.setSummary(getString(R.string.text_when_playing_summary, getResources().getStringArray(R.array.text_when_playing_array)[prefs.getInt(Util.whenPlayingKey, 0)]));

        whenMusicNotPlayingPreference = findPreference("when_music_not_playing");
        whenMusicNotPlayingPreference.setOnPreferenceClickListener(prefClickListener);
        whenMusicNotPlayingPreference.setSummary(getString(R.string.text_when_not_playing_summary, getResources().getStringArray(R.array.text_when_not_playing_array)[prefs.getInt(Util.whenNotPlayingKey, 0)]));

        onShakePreference = findPreference("on_shake");
        onShakePreference.setOnPreferenceClickListener(prefClickListener);
        // On-shake defaults to index 1, while the playing and not-playing slots default to 0;
        // showTextSelectionDialog uses the same defaults.
        onShakePreference.setSummary(getString(R.string.text_on_shake_summary, getResources().getStringArray(R.array.text_on_shake_array)[prefs.getInt(Util.onShakeKey, 1)]));

        weatherIntervalPreference = findPreference("weather_update_interval_preference");
        weatherIntervalPreference.setOnPreferenceClickListener(prefClickListener);
        // The default interval is 15 minutes; the singular unit word is used only for exactly 1.
        int weatherInterval = prefs.getInt(Util.weatherIntervalKey, 15);
        weatherIntervalPreference.setSummary(getString(R.string.weather_update_interval_summary,
                weatherInterval,
                getString(weatherInterval == 1 ? R.string.minute : R.string.minutes)));

        energySavingsPreference = findPreference("energy_saving_mode_preference");
        energySavingsPreference.setOnPreferenceClickListener(prefClickListener);
        // The stored mode is used directly as an index into the mode names, so the array order
        // must match the Util.energySaving constants.
        energySavingsPreference.setSummary(getString(R.string.energy_saving_mode_summary,
                getResources().getStringArray(R.array.energy_saving_mode_array)[prefs.getInt(Util.energySavingModeKey, Util.energySavingOff)]));

        boolean is24hFormat = DateFormat.is24HourFormat(getActivity());
        energySavingsFromPreference = findPreference("energy_saving_from_preference");
        energySavingsFromPreference.setOnPreferenceClickListener(prefClickListener);
        // Times are stored as minutes since midnight; the defaults 1320 and 360 give a window from
        // 22:00 to 06:00, formatted in 12- or 24-hour style to match the device setting.
        energySavingsFromPreference.setSummary(getString(R.string.energy_saving_from_summary, Util.minutesToString(prefs.getInt(Util.energySavingFromKey, 1320), is24hFormat)));

        energySavingsToPreference = findPreference("energy_saving_to_preference");
        energySavingsToPreference.setOnPreferenceClickListener(prefClickListener);
        energySavingsToPreference.setSummary(getString(R.string.energy_saving_to_summary, Util.minutesToString(prefs.getInt(Util.energySavingToKey, 360), is24hFormat)));


        // Start and end times only apply in automatic mode, so they start disabled otherwise; the
        // mode dialog switches them on and off later.
        if (prefs.getInt(Util.energySavingModeKey, Util.energySavingOff) != Util.energySavingAuto) {
            energySavingsFromPreference.setEnabled(false);
            energySavingsToPreference.setEnabled(false);
        }
    }

    /**
     * Shows a number picker over the minute labels; on OK it stores the chosen weather interval
     * and restarts the weather alarm when Util allows update alarms.
     */
    private void showUpdateIntervalDialog() {
        final NumberPicker picker = new NumberPicker(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setLayoutParams(params);

        // Converts 70 scaled pixels to device pixels, so the picker keeps a readable width across
        // screen densities and font scales.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 70, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams pickerLayout = new LinearLayout.LayoutParams(px, LinearLayout.LayoutParams.WRAP_CONTENT);
        pickerLayout.gravity = Gravity.CENTER_VERTICAL;

        picker.setLayoutParams(pickerLayout);
        picker.setMinimumWidth(px);
        // The range 0 to 147 covers every index of pickerValues, and the displayed labels replace
        // the raw indices on the wheel.
        picker.setMinValue(0);
        picker.setMaxValue(147);
        picker.setDisplayedValues(pickerValues);
        picker.setWrapSelectorWheel(false);

        layout.addView(picker);

        // The stored minutes are mapped back to an index, so the wheel opens on the current
        // setting.
        picker.setValue(convertIndices(prefs.getInt(Util.weatherIntervalKey, 15)));

        MaterialDialog timeSelectionDialog;

        timeSelectionDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.weather_update_interval)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .theme(Theme.DARK)
                .customView(layout, false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The picker returns an index, so the minutes are read back by parsing its
                        // label; for example, index 6 gives "15".
                        int interval = Integer.parseInt(pickerValues[picker.getValue()]);

                        prefs.edit().putInt(Util.weatherIntervalKey, interval).apply();
                        weatherIntervalPreference.setSummary(
                                getString(R.string.weather_update_interval_summary, interval,
                                        getString(interval == 1 ? R.string.minute : R.string.minutes)));

                        // The weather alarm restarts counting from now, so the new interval
                        // applies at once; when alarms are not allowed, the preference is still
                        // saved.
                        if (Util.canStartUpdateAlarms(prefs)) {
                            ((MainActivity) getActivity()).getPebbleService().startWeatherAlarm(System.currentTimeMillis());
                        }
                    }
                })
                .build();

        timeSelectionDialog.show();
    }

    /**
     * Edits the start or end of the energy-saving window in a time picker; on OK it saves the time
     * and reschedules alarms and silent hours.
     */
    private void showEnergySavingTimeSelectionDialog(final TimeSelection mode) {
        int hour;
        int minute;

        if (mode == TimeSelection.FROM_SELECTION) {
            // Splits the stored minutes into hour and minute, e.g. 1320 gives 22 and 0; these
            // defaults match the ones used in onCreate.
            hour = prefs.getInt(Util.energySavingFromKey, 22 * 60) / 60;
            minute = prefs.getInt(Util.energySavingFromKey, 22 * 60) % 60;
        } else {
            hour = prefs.getInt(Util.energySavingToKey, 6 * 60) / 60;
            minute = prefs.getInt(Util.energySavingToKey, 6 * 60) % 60;
        }

        final TimePicker timePicker = new TimePicker(getActivity());
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));

        MaterialDialog timeSelectionDialog;
        timeSelectionDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.choose_time)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .theme(Theme.DARK)
                .customView(timePicker, false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        int hourOfDay = timePicker.getCurrentHour();
                        int minute = timePicker.getCurrentMinute();
                        // Converts back to minutes since midnight, e.g. 6:30 gives 6 * 60 + 30 =
                        // 390.
                        int minutes = hourOfDay * 60 + minute;
                        boolean is24hFormat = DateFormat.is24HourFormat(getActivity());

                        if (mode == TimeSelection.FROM_SELECTION) {
                            prefs.edit().putInt(Util.energySavingFromKey, minutes).apply();
                            energySavingsFromPreference.setSummary(getString(R.string.energy_saving_from_summary, Util.minutesToString(minutes, is24hFormat)));
                        } else {
                            prefs.edit().putInt(Util.energySavingToKey, minutes).apply();
                            energySavingsToPreference.setSummary(getString(R.string.energy_saving_to_summary, Util.minutesToString(minutes, is24hFormat)));
                        }

                        // Runs only after the new time is saved: the silent-hours setting is sent,
                        // update alarms are restarted or cancelled, and the next energy-saving
                        // alarm is scheduled, so all three see the new time.
                        connection.sendSilentHours(false);
                        handleUpdateTimers();
                        ((MainActivity) getActivity()).getPebbleService().setNextEnergySavingAlarm();
                    }

                })
                .build();

        timeSelectionDialog.show();
    }

    /**
     * Restarts the service's alarms when Util allows update alarms under the current preferences;
     * otherwise it cancels only the weather alarm.
     */
    private void handleUpdateTimers() {
        if (Util.canStartUpdateAlarms(prefs)) {
            service.restartAlarms();
        } else {
            alarmManager.cancelWeatherAlarm(service);
        }
    }

    /**
     * A single-choice list of energy-saving modes; picking one saves and applies it at once, with
     * no OK button.
     */
    private void showEnergySavingsMethodDialog() {
        MaterialDialog methodDialog;

        methodDialog = new MaterialDialog.Builder(getActivity())
                .theme(Theme.DARK)
                .title(R.string.energy_saving_mode)
                .items(getResources().getStringArray(R.array.energy_saving_mode_array))
                .itemsCallbackSingleChoice(prefs.getInt(Util.energySavingModeKey, Util.energySavingOff), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // which is the list position and is stored as the mode; the cases below
                        // compare it with the Util constants, so list order and constant values
                        // must agree.
                        prefs.edit().putInt(Util.energySavingModeKey, which).apply();

                        switch (which) {
                            case Util.energySavingOn:
                                // Mode on: weather updates stop and the custom window entries are
                                // disabled.
                                alarmManager.cancelWeatherAlarm(service);

                                energySavingsFromPreference.setEnabled(false);
                                energySavingsToPreference.setEnabled(false);
                                break;

                            case Util.energySavingOff:
                                // Mode off: all alarms restart and the window entries stay
                                // disabled.
                                service.restartAlarms();

                                energySavingsFromPreference.setEnabled(false);
                                energySavingsToPreference.setEnabled(false);
                                break;

                            case Util.energySavingAuto:
                                // Automatic: alarms follow the window, the next boundary alarm is
                                // scheduled, and the start and end entries become editable.
                                handleUpdateTimers();

                                service.setNextEnergySavingAlarm();

                                energySavingsFromPreference.setEnabled(true);
                                energySavingsToPreference.setEnabled(true);
                                break;

                            default:
                                break;
                        }

                        energySavingsPreference.setSummary(getString(R.string.energy_saving_mode_summary, getResources().getStringArray(R.array.energy_saving_mode_array)[which]));

                        connection.sendSilentHours(false);

                        // Returning true accepts the choice.
                        return true;
                    }
                })
                .negativeText(R.string.cancel).build();

        methodDialog.show();
    }

    // Convert the minutes to values the number picker can handle
    private int convertIndices(int value) {
        return value >= 5 ? value / 5 + 3 : value - 1;
    }

    // Select a time zone for the second time
    private void showTimeZoneSelectionDialog(final TextSelection mode) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(getString(R.string.select_time_zone_title));
        builder.negativeText(R.string.cancel);
        builder.theme(Theme.DARK);
        // The items array only sets the row count; each row's text comes from the adapter below.
        builder.items(new CharSequence[timeZoneValues.size()]);
        // simple_list_item_2 gives each row two text lines, filled with a name and a UTC offset.
        builder.adapter(new ArrayAdapter<TimeZone>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, timeZoneValues) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                TextView text2 = (TextView) view.findViewById(android.R.id.text2);
                // The name line drops everything up to the last slash and turns underscores into
                // spaces.
                TimeZone timeZone = timeZoneValues.get(position);

                // Set city name
                text1.setText(timeZone.getDisplayName().replaceAll(".*/", "").replaceAll("_", " "));

                // Set time offset
                int hours = Math.abs(timeZone.getRawOffset()) / 3600000;
                // The raw offset is in milliseconds and excludes daylight saving; e.g. -12600000
                // gives hours 3, minutes 210 % 60 = 30 and the text "UTC - 03:30". The sign comes
                // from the raw offset, since both parts use absolute values.
                int minutes = Math.abs(timeZone.getRawOffset() / 60000) % 60;
                String timeZonePretty = String.format("UTC %s %02d:%02d", timeZone.getRawOffset() >= 0 ? "+" : "-", hours, minutes);
                text2.setText(timeZonePretty);

                return view;
            }
        }, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                // Stores SecondTimeZone as the slot's text type, together with the zone ID under
                // the slot's time zone key.
                TimeZone selectedTimeZone = timeZoneValues.get(which);

                // Only the not-playing and on-shake slots store a zone here; for WHEN_PLAYING
                // nothing is saved, but the second text is still refreshed below.
                switch (mode) {
                    case WHEN_NOT_PLAYING:
                        prefs.edit().putInt(Util.whenNotPlayingKey, Util.TextType.SecondTimeZone.ordinal()).apply();
                        prefs.edit().putString(Util.whenNotPlayingTimeZoneOffsetKey, selectedTimeZone.getID()).apply();

                        whenMusicNotPlayingPreference.setSummary(getString(R.string.text_when_not_playing_summary, getString(R.string.text_time_zone)));
                        break;

                    case ON_SHAKE:
                        prefs.edit().putInt(Util.onShakeKey, Util.TextType.SecondTimeZone.ordinal()).apply();
                        prefs.edit().putString(Util.onShakeTimeZoneOffsetKey, selectedTimeZone.getID()).apply();
                        onShakePreference.setSummary(getString(R.string.text_on_shake_summary, getString(R.string.text_time_zone)));
                        break;

                    default:
                        break;
                }

                ((MainActivity) getActivity()).getPebbleService().handleSecondText();
                dialog.dismiss();
            }
        });
        MaterialDialog selectionDialog = builder.build();
        selectionDialog.show();
    }

    /**
     * Shared by the three vibration checkboxes: writes the new value under the preference's own
     * key, then sends that setting to the watch.
     */
    private final Preference.OnPreferenceChangeListener prefChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            boolean isChecked = (Boolean) newValue;

            // A change listener runs before the preference stores its value, so the value is
            // written here first and is already saved when the send call runs.
            if (getString(R.string.vibrate_on_connect_key).equals(key)) {
                prefs.edit().putBoolean(getString(R.string.vibrate_on_connect_key), isChecked).apply();
                connection.sendVibrateOnConnect(false);
            } else if (getString(R.string.vibrate_on_disconnect_key).equals(key)) {
                prefs.edit().putBoolean(getString(R.string.vibrate_on_disconnect_key), isChecked).apply();
                connection.sendVibrateOnDisconnect(false);
            } else if (getString(R.string.vibrate_hourly_key).equals(key)) {
                prefs.edit().putBoolean(getString(R.string.vibrate_hourly_key), isChecked).apply();
                connection.sendVibrateHourly(false);
            }
            // Returning true lets the checkbox accept the change as well.
            return true;
        }
    };

    /**
     * Opens the choice list for one text slot, preselecting its stored index; the on-shake default
     * of 1 matches onCreate.
     */
    private void showTextSelectionDialog(final TextSelection mode) {
        String title = null;
        String[] items = null;
        int selectionIndex = -1;

        switch (mode) {
            case WHEN_PLAYING:
                title = getString(R.string.text_when_playing);
                items = getResources().getStringArray(R.array.text_when_playing_array);
                selectionIndex = prefs.getInt(Util.whenPlayingKey, 0);
                break;

            case WHEN_NOT_PLAYING:
                title = getString(R.string.text_when_not_playing);
                items = getResources().getStringArray(R.array.text_when_not_playing_array);
                selectionIndex = prefs.getInt(Util.whenNotPlayingKey, 0);
                break;

            case ON_SHAKE:
                title = getString(R.string.text_on_shake);
                items = getResources().getStringArray(R.array.text_on_shake_array);
                selectionIndex = prefs.getInt(Util.onShakeKey, 1);
                break;

            default:
                break;
        }

        MaterialDialog contentDialog;

        contentDialog = new MaterialDialog.Builder(getActivity())
                .theme(Theme.DARK)
                .title(title)
                .items(items)
                .itemsCallbackSingleChoice(selectionIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        boolean onSelection = false;
                        // The time zone entry is matched by its label rather than its index; it
                        // opens the zone dialog, which stores the choice itself, and returning
                        // false leaves nothing saved here.
                        if (text.equals(getString(R.string.text_time_zone))) {
                            showTimeZoneSelectionDialog(mode);
                            dialog.dismiss();
                        } else {
                            switch (mode) {
                                case WHEN_PLAYING:
                                    prefs.edit().putInt(Util.whenPlayingKey, which).apply();

                                    whenMusicPlayingPreference.setSummary(getString(R.string.text_when_playing_summary, text));

                                    // The playing text is refreshed on the service only while Util
                                    // reports that music is playing.
                                    if (Util.isPlaying) {
                                        ((MainActivity) getActivity()).getPebbleService().handleSecondText();
                                    }
                                    break;

                                case WHEN_NOT_PLAYING:
                                    prefs.edit().putInt(Util.whenNotPlayingKey, which).apply();
                                    whenMusicNotPlayingPreference.setSummary(getString(R.string.text_when_not_playing_summary, text));
                                    ((MainActivity) getActivity()).getPebbleService().handleSecondText();
                                    break;

                                case ON_SHAKE:
                                    prefs.edit().putInt(Util.onShakeKey, which).apply();
                                    onShakePreference.setSummary(getString(R.string.text_on_shake_summary, text));
                                    ((MainActivity) getActivity()).getPebbleService().handleSecondText();
                                    break;

                                default:
                                    break;
                            }
                            onSelection = true;
                        }
                        return onSelection;
                    }
                })
                .negativeText(R.string.cancel)
                .build();

        contentDialog.show();
    }

    /**
     * Routes clicks by preference key to the dialog for that entry; returning true marks every
     * click handled, including keys that match no case.
     */
    private final Preference.OnPreferenceClickListener prefClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            switch (preference.getKey()) {
                case "when_music_playing":
                    showTextSelectionDialog(TextSelection.WHEN_PLAYING);
                    break;

                case "when_music_not_playing":
                    showTextSelectionDialog(TextSelection.WHEN_NOT_PLAYING);
                    break;

                case "on_shake":
                    showTextSelectionDialog(TextSelection.ON_SHAKE);
                    break;

                case "weather_update_interval_preference":
                    showUpdateIntervalDialog();
                    break;

                case "energy_saving_mode_preference":
                    showEnergySavingsMethodDialog();
                    break;

                case "energy_saving_from_preference":
                    showEnergySavingTimeSelectionDialog(TimeSelection.FROM_SELECTION);
                    break;

                case "energy_saving_to_preference":
                    showEnergySavingTimeSelectionDialog(TimeSelection.TO_SELECTION);
                    break;

                default:
                    break;
            }

            return true;
        }

    };

}
