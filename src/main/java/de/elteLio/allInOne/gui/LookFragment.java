/*
 * Builds the settings screen that controls how the watchface looks: date format, time font, color
 * scheme, battery percentage style, element colors and the background image. onCreate inflates the
 * preference XML, picks the black-and-white or full color list by watch type, builds the date
 * format labels and sets every summary and color field from SharedPreferences. It then attaches
 * one shared change listener to the checkboxes and one shared click listener to the dialog-opening
 * entries. Every handler follows the same order: write the new value to SharedPreferences, refresh
 * the summary or color field, then call the matching PebbleConnection send method with false.
 */
package de.elteLio.allInOne.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.control.Util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class LookFragment extends PreferenceFragment {

    /**
     * Seven labels filled by fillDateFormatSpinner; the int stored under Util.dateFormatKey is
     * used directly as an index here, so it must stay within 0 to 6.
     */
    private final String[] dateFormatValues = new String[7];
    private CheckBoxPreference phonePercentageText;
    private CheckBoxPreference watchPercentageText;
    private SharedPreferences prefs;
    private Preference dateFormatPreference;
    private Preference timeFontPreference;
    private CheckBoxPreference colorScheme;
    private ColorPreference backgroundColorPreference;
    private ColorPreference timeColorPreference;
    private ColorPreference iconColorPreference;
    private ColorPreference textColorPreference;
    private PebbleConnection connection;
    /**
     * Font index used to preselect the font dialog and pick the summary text; on Aplite it can
     * differ from the stored value, see onCreate.
     */
    private int fontIndex;
    /**
     * True only for Aplite watches; it decides which color list and which set of BW or color
     * preference keys are read and written.
     */
    private boolean isBW;
    /**
     * Color names from bw_colors or colors; every stored color value is a position in this array,
     * not a color itself.
     */
    private String[] colors;
    /**
     * Shared listener for every checkbox on this screen; newValue is cast to Boolean, so it must
     * only be attached to CheckBoxPreference entries.
     */
    private final Preference.OnPreferenceChangeListener prefChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        boolean checked = (Boolean) newValue;
        if (getString(R.string.color_scheme_key).equals(key)) {
            // The framework saves a checkbox value only after this listener returns true, so the
            // value is written here first to make it already stored when the send call below runs.
            prefs.edit().putBoolean(getString(R.string.color_scheme_key), checked).apply();
            colorScheme.setSummary(getString(R.string.color_scheme_summary, checked ? getString(R.string.dark) : getString(R.string.bright)));
            connection.sendColorScheme(false);
        } else if (getString(R.string.phone_percentage_text_key).equals(key)) {
            prefs.edit().putBoolean(getString(R.string.phone_percentage_text_key), checked).apply();
            // Reads the value back with default true, the same default onCreate uses, so the
            // summary shows Text or Bar consistently.
            phonePercentageText.setSummary(getString(R.string.phone_percentage_text_summary, prefs.getBoolean(getString(R.string.phone_percentage_text_key), true) ? getString(R.string.text) : getString(R.string.bar)));
            connection.sendPhonePercentageText(false);
        } else if (getString(R.string.watch_percentage_text_key).equals(key)) {
            prefs.edit().putBoolean(getString(R.string.watch_percentage_text_key), checked).apply();
            // Default false here, unlike the phone setting; it matches the default in onCreate for
            // this key.
            watchPercentageText.setSummary(getString(R.string.watch_percentage_text_summary, prefs.getBoolean(getString(R.string.watch_percentage_text_key), false) ? getString(R.string.text) : getString(R.string.bar)));
            connection.sendWatchPercentageText(false);
        } else if (getString(R.string.use_background_image_key).equals(key)) {
            // The warning dialog appears only the first time the box is ticked; the flag stored
            // right after it keeps it from showing again, and unticking never shows it.
            if (checked && !prefs.getBoolean(getString(R.string.has_shown_background_image_explanation), false)) {
                new MaterialDialog.Builder(getActivity())
                        .positiveText(R.string.ok)
                        .title(R.string.warning)
                        .content(R.string.background_image_explanation)
                        .show();
                prefs.edit().putBoolean(getString(R.string.has_shown_background_image_explanation), true).apply();
            }
            prefs.edit().putBoolean(getString(R.string.use_background_image_key), checked).apply();
            connection.sendUseBackgroundImage(false);
        }else if (getString(R.string.background_over_status).equals(key)) {
                Log.d(Util.LOG_TAG,"Called Status");
                prefs.edit().putBoolean(getString(R.string.background_over_status), checked).apply();
                connection.sendUseBackgroundOverStatusText(false);
        }
        else if (getString(R.string.background_over_text).equals(key)) {
                Log.d(Util.LOG_TAG,"Called Text");
                prefs.edit().putBoolean(getString(R.string.background_over_text), checked).apply();
                connection.sendUseBackgroundOverStatusText(false);
        }
        // Returning true lets the checkbox keep the new state; a false here would leave the UI
        // unchanged while the value above was already written.
        return true;
    }
};
    /**
     * Dispatches by literal key strings that must equal the keys in the fragment_look XML; a key
     * with no case does nothing but still counts as handled.
     */
    private final Preference.OnPreferenceClickListener prefClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        switch (key) {
        case "date_format_preference":
        showDateFormatDialog();
        break;
        case "background_color_preference":
        showColorSelectionDialog(ColorElement.BACKGROUND);
        break;
        case "time_color_preference":
        showColorSelectionDialog(ColorElement.TIME);
        break;
        case "icon_color_preference":
        showColorSelectionDialog(ColorElement.ICON);
        break;
        case "text_color_preference":
        showColorSelectionDialog(ColorElement.TEXT);
        break;
        // In onCreate this preference is looked up through the background_image_preference string
        // resource, so that resource must equal this literal for the click to open the image
        // picker.
        case "background_image_preference":
        Intent intent = new Intent(getActivity(), SelectImageActivity.class);
        startActivity(intent);
        break;
        case "font_preference":
        showFontSelectionDialog();
        break;
}
        return true;
        }
        };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below, which would otherwise return null.
        addPreferencesFromResource(R.xml.fragment_look);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        connection = PebbleConnection.getInstance(getActivity());

        //get BW information for the colors
        isBW = Util.getWatchType(getActivity()) == Util.WatchType.Aplite;
        // Aplite is the only watch type treated as black and white here.
        if (isBW) {
            colors = getResources().getStringArray(R.array.bw_colors);
        } else {
            colors = getResources().getStringArray(R.array.colors);
        }

        //reference the preference categories
        PreferenceScreen lookPreferenceScreen = (PreferenceScreen) findPreference("look_preference_screen");
        // Looked up only so it can be removed later from the screen by watch type.
        PreferenceCategory category = (PreferenceCategory) findPreference("color_settings");
        PreferenceCategory designPreferenceCategory = (PreferenceCategory) findPreference("design_settings");
        PreferenceCategory backgroundCategory = (PreferenceCategory) findPreference("background_settings");

        //get most of the prefs
        fillDateFormatSpinner();
        dateFormatPreference = findPreference("date_format_preference");
        dateFormatPreference.setOnPreferenceClickListener(prefClickListener);
        // The stored index selects the label directly, default 0; for example a stored 3 shows the
        // dd/MM entry.
        dateFormatPreference.setSummary(getString(R.string.date_format_summary, dateFormatValues[prefs.getInt(Util.dateFormatKey, 0)]));

        colorScheme = (CheckBoxPreference) findPreference(getString(R.string.color_scheme_key));
        colorScheme.setOnPreferenceChangeListener(prefChangeListener);
        // Default false, so without a stored value the summary shows the bright scheme.
        colorScheme.setSummary(getString(R.string.color_scheme_summary, prefs.getBoolean(getString(R.string.color_scheme_key), false) ? getString(R.string.dark) : getString(R.string.bright)));
        phonePercentageText = (CheckBoxPreference) findPreference(getString(R.string.phone_percentage_text_key));
        phonePercentageText.setOnPreferenceChangeListener(prefChangeListener);
        phonePercentageText.setSummary(getString(R.string.phone_percentage_text_summary, prefs.getBoolean(getString(R.string.phone_percentage_text_key), true) ? getString(R.string.text) : getString(R.string.bar)));
        watchPercentageText = (CheckBoxPreference) findPreference(getString(R.string.watch_percentage_text_key));
        watchPercentageText.setOnPreferenceChangeListener(prefChangeListener);
        watchPercentageText.setSummary(getString(R.string.watch_percentage_text_summary, prefs.getBoolean(getString(R.string.watch_percentage_text_key), false) ? getString(R.string.text) : getString(R.string.bar)));

        timeFontPreference = findPreference("font_preference");
        timeFontPreference.setOnPreferenceClickListener(prefClickListener);

        // Font index 4 is not used on Aplite; it is replaced by 0 only for display and dialog
        // preselection, while the stored value stays untouched until a new font is picked.
        fontIndex = prefs.getInt(Util.timeFontKey, 0);
        if (Util.getWatchType(getActivity()) == Util.WatchType.Aplite && fontIndex == 4){
            fontIndex = 0;
        }
        timeFontPreference.setSummary(getString(R.string.font, getResources().getStringArray(R.array.fonts_array)[fontIndex]));

        backgroundColorPreference = (ColorPreference) findPreference("background_color_preference");
        backgroundColorPreference.setOnPreferenceClickListener(prefClickListener);
        // BW and color watches keep separate keys, so switching between an Aplite and a color
        // watch keeps each set of choices.
        if (isBW) {
            backgroundColorPreference.setFieldColor(colors[prefs.getInt(Util.backgroundColorBWKey, Util.defaultColorBackgroundBW)]);
        } else {
            backgroundColorPreference.setFieldColor(colors[prefs.getInt(Util.backgroundColorKey, Util.defaultColorBackground)]);
        }

        timeColorPreference = (ColorPreference) findPreference("time_color_preference");
        timeColorPreference.setOnPreferenceClickListener(prefClickListener);
        if (isBW) {
            timeColorPreference.setFieldColor(colors[prefs.getInt(Util.timeColorBWKey, Util.defaultColorTimeBW)]);
        } else {
            timeColorPreference.setFieldColor(colors[prefs.getInt(Util.timeColorKey, Util.defaultColorTime)]);
        }

        iconColorPreference = (ColorPreference) findPreference("icon_color_preference");
        iconColorPreference.setOnPreferenceClickListener(prefClickListener);
        if (isBW) {
            iconColorPreference.setFieldColor(colors[prefs.getInt(Util.iconColorBWKey, Util.defaultColorIconBW)]);
        } else {
            iconColorPreference.setFieldColor(colors[prefs.getInt(Util.iconColorKey, Util.defaultColorIcon)]);
        }

        textColorPreference = (ColorPreference) findPreference("text_color_preference");
        textColorPreference.setOnPreferenceClickListener(prefClickListener);
        if (isBW) {
            textColorPreference.setFieldColor(colors[prefs.getInt(Util.textColorBWKey, Util.defaultColorTextBW)]);
        } else {
            textColorPreference.setFieldColor(colors[prefs.getInt(Util.textColorKey, Util.defaultColorText)]);
        }

        // The background category stays only on Basalt and Chalk; all other types lose it, so its
        // checkboxes get no listeners.
        if (Util.getWatchType(getActivity()) != Util.WatchType.Basalt && Util.getWatchType(getActivity()) != Util.WatchType.Chalk) {
            lookPreferenceScreen.removePreference(backgroundCategory);
        } else {
            CheckBoxPreference useBackgroundImage = (CheckBoxPreference) findPreference(getString(R.string.use_background_image_key));
            useBackgroundImage.setOnPreferenceChangeListener(prefChangeListener);

            CheckBoxPreference useBackgroundOverStatus = (CheckBoxPreference) findPreference(getString(R.string.background_over_status));
            useBackgroundOverStatus.setOnPreferenceChangeListener(prefChangeListener);

            CheckBoxPreference useBackgroundOverText = (CheckBoxPreference) findPreference(getString(R.string.background_over_text));
            useBackgroundOverText.setOnPreferenceChangeListener(prefChangeListener);

            Preference backgroundImagePreference = findPreference(getString(R.string.background_image_preference));
            backgroundImagePreference.setOnPreferenceClickListener(prefClickListener);
            // On Basalt and Chalk the color scheme checkbox is hidden, but the field keeps its
            // reference from above.
            designPreferenceCategory.removePreference(colorScheme);

            if (Util.getWatchType(getActivity()) == Util.WatchType.Chalk) {
                // On Chalk the whole design category is removed as well.
                lookPreferenceScreen.removePreference(designPreferenceCategory);
            }
        }
    }

    /**
     * Opens a color list for one element; picking an entry stores its position under the BW or
     * color key of that element, updates the color field and sends that element to the watch.
     */
    private void showColorSelectionDialog(final ColorElement element) {
        // Copied into a final local so the anonymous callback can read it.
        final boolean finalIsBW = isBW;
        final String[] selectedColors;
        //bw watches only offer the first two colors for everything but the background
        if (!isBW || element == ColorElement.BACKGROUND) {
            selectedColors = colors;
        } else {
            // On BW watches only background offers the full list; time, icon and text may only use
            // the first two entries, so their stored positions are 0 or 1.
            selectedColors = Arrays.copyOf(colors, 2);
        }
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .theme(Theme.DARK)
                .title(getString(R.string.select_color))
                .negativeText(getString(R.string.cancel))
                .adapter(new ColorListAdapter(getActivity(), selectedColors), new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence charSequence) {
                        switch (element) {
                            case BACKGROUND:
                                // Picking a BW background also flips time, icon and text to the
                                // other of the first two colors, so they stay readable.
                                if (finalIsBW) {
                                    prefs.edit().putInt(Util.backgroundColorBWKey, position).apply();
                                    //set time, icon and text to the opposite of the chosen background color
                                    int otherColor = -1;
                                    // For example background 0 sets the others to 1 and background
                                    // 1 sets them to 0; any other position leaves otherColor at -1
                                    // and the other colors unchanged.
                                    if (position == 0) {
                                        otherColor = 1;
                                    } else if (position == 1) {
                                        otherColor = 0;
                                    }
                                    if (otherColor > -1) {
                                        // Each of the three keys is stored before its field and
                                        // before the send calls, so everything is saved when the
                                        // colors go out.
                                        prefs.edit().putInt(Util.timeColorBWKey, otherColor).apply();
                                        timeColorPreference.setFieldColor(selectedColors[otherColor]);
                                        prefs.edit().putInt(Util.iconColorBWKey, otherColor).apply();
                                        iconColorPreference.setFieldColor(selectedColors[otherColor]);
                                        prefs.edit().putInt(Util.textColorBWKey, otherColor).apply();
                                        textColorPreference.setFieldColor(selectedColors[otherColor]);
                                        connection.sendTimeColor(false);
                                        connection.sendIconColor(false);
                                        connection.sendTextColor(false);
                                    }
                                } else {
                                    prefs.edit().putInt(Util.backgroundColorKey, position).apply();
                                }

                                // Background always uses the full list, so position indexes colors
                                // directly here.
                                backgroundColorPreference.setFieldColor(selectedColors[position]);
                                // Sent after the other three in the BW case, since their send
                                // calls sit inside the branch above.
                                connection.sendBackgroundColor(false);
                                break;
                            case TIME:
                                if (finalIsBW) {
                                    prefs.edit().putInt(Util.timeColorBWKey, position).apply();
                                } else {
                                    prefs.edit().putInt(Util.timeColorKey, position).apply();
                                }
                                // Time, icon and text use the possibly shortened list, whose first
                                // entries match the full array.
                                timeColorPreference.setFieldColor(selectedColors[position]);
                                connection.sendTimeColor(false);
                                break;
                            case ICON:
                                if (finalIsBW) {
                                    prefs.edit().putInt(Util.iconColorBWKey, position).apply();
                                } else {
                                    prefs.edit().putInt(Util.iconColorKey, position).apply();
                                }
                                iconColorPreference.setFieldColor(selectedColors[position]);
                                connection.sendIconColor(false);
                                break;
                            case TEXT:
                                if (finalIsBW) {
                                    prefs.edit().putInt(Util.textColorBWKey, position).apply();
                                } else {
                                    prefs.edit().putInt(Util.textColorKey, position).apply();
                                }
                                textColorPreference.setFieldColor(selectedColors[position]);
                                connection.sendTextColor(false);
                                break;
                        }
                    }
                }).build();
        dialog.show();
    }

    /**
     * Opens a single-choice list of the font names, preselected at fontIndex; a choice is stored,
     * sent, shown in the summary and kept as the new preselection.
     */
    private void showFontSelectionDialog() {
        Log.d(Util.LOG_TAG,"Called");
        final String[] fonts = getResources().getStringArray(R.array.fonts_array);
        new MaterialDialog.Builder(getActivity())
                .theme(Theme.DARK)
                .title(R.string.select_font)
                .items(fonts)
                .itemsCallbackSingleChoice(fontIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        prefs.edit().putInt(Util.timeFontKey, which).apply();
                        connection.sendFont(false);
                        // Reads the font array again instead of using the local fonts; both hold
                        // the same resource.
                        timeFontPreference.setSummary(getString(R.string.font, getResources().getStringArray(R.array.fonts_array)[which]));

                        // Updated so the next time the dialog opens it preselects this choice
                        // rather than the value from onCreate.
                        fontIndex = which;
                        // Returning true accepts the choice in the single-choice list.
                        return true;
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Opens the seven date format labels preselected at the stored index (default 0); a choice is
     * stored, sent and shown in the summary.
     */
    private void showDateFormatDialog() {
        new MaterialDialog.Builder(getActivity())
                .theme(Theme.DARK)
                .title(R.string.date_format)
                .items(dateFormatValues)
                .itemsCallbackSingleChoice(prefs.getInt(Util.dateFormatKey, 0), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        prefs.edit().putInt(Util.dateFormatKey, which).apply();
                        connection.sendDateFormat(false);
                        // The chosen index also names the label, so the summary matches the list
                        // entry the user tapped.
                        dateFormatPreference.setSummary(getString(R.string.date_format_summary, dateFormatValues[which]));
                        return true;
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Fills the seven labels with today's date in each pattern plus a letter hint, so the user
     * sees an example of each; the order of the array defines the stored index.
     */
    private void fillDateFormatSpinner() {
        String dayLetter, month = "M";
        // Only an exact German-Germany locale gets T for the day hint; every other locale,
        // including other German variants, gets D.
        if (getResources().getConfiguration().locale.equals(Locale.GERMANY)) {
            dayLetter = "T";
        } else {
            dayLetter = "D";
        }

        // One Date is formatted with every pattern, so all labels show the same day; for example
        // on 5 March a non-German locale gives 05/03 (D/M) at index 3.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM", getResources().getConfiguration().locale);
        dateFormatValues[0] = sdf.format(date) + " (" + dayLetter + "." + month + ")";
        // Each pattern replaces the previous one on the same SimpleDateFormat, so the order of
        // apply and format calls matters.
        sdf.applyLocalizedPattern("dd.MM.");
        dateFormatValues[1] = sdf.format(date) + " (" + dayLetter + "." + month + ".)";
        sdf.applyLocalizedPattern("dd-MM");
        dateFormatValues[2] = sdf.format(date) + " (" + dayLetter + "-" + month + ")";
        sdf.applyLocalizedPattern("dd/MM");
        dateFormatValues[3] = sdf.format(date) + " (" + dayLetter + "/" + month + ")";
        // Entries 4 to 6 put the month first; their hints swap the letters to match.
        sdf.applyLocalizedPattern("MM.dd");
        dateFormatValues[4] = sdf.format(date) + " (" + month + "." + dayLetter + ")";
        sdf.applyLocalizedPattern("MM-dd");
        dateFormatValues[5] = sdf.format(date) + " (" + month + "-" + dayLetter + ")";
        sdf.applyLocalizedPattern("MM/dd");
        dateFormatValues[6] = sdf.format(date) + " (" + month + "/" + dayLetter + ")";
    }

    /**
     * Tells the color dialog which field, which BW or color key and which send call a selection
     * belongs to.
     */
    private enum ColorElement {
        BACKGROUND,
        TIME,
        ICON,
        TEXT
    }
}
