/*
 * Builds the music settings from R.xml.fragment_music, removes one category according to the
 * Android version and attaches listeners only to the preferences that remain. The gestures box
 * always gets the change listener, which saves the flag and messages the watch through the shared
 * PebbleConnection. On older versions, a tap on the player preference opens a list dialog. The
 * chosen index is saved, shown in the summary and pushed to the music receiver of the service that
 * MainActivity has bound.
 */
package de.elteLio.allInOne.gui;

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

/**
 * Music settings screen. On KitKat and later the player choice is removed and the advanced
 * settings stay. On older versions it is the other way round.
 */
public class MusicFragment extends PreferenceFragment {

    private SharedPreferences prefs;

    private PebbleConnection connection;

    /**
     * Assigned only in the pre-KitKat branch, the same branch that attaches the click listener and
     * the dialog that use it.
     */
    private Preference playerPreference;

    /**
     * Returns true for every click, marking it as handled even when the key does not match.
     */
    private final Preference.OnPreferenceClickListener prefClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();

            if (getString(R.string.music_player_key).equals(key)) {
                showMusicPlayerSelectionDialog();
            }

            return true;
        }
    };

    /**
     * The boolean cast assumes every preference this is attached to is a check box, which holds
     * for both uses here. For the alternative control key it only returns true, letting the box
     * save its own value.
     */
    private final Preference.OnPreferenceChangeListener prefChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            boolean checked = (boolean) newValue;

            if (getString(R.string.enable_gestures_key).equals(key)) {
                // The value is written here, and the box then saves the same value because the
                // listener returns true; afterwards the connection sends the gesture message to
                // the watch.
                prefs.edit().putBoolean(getString(R.string.enable_gestures_key), checked).apply();
                connection.sendEnableGestures(true);
            }

            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before the preferences load so the change listener always has a connection to
        // send through.
        connection = PebbleConnection.getInstance(getActivity());

        addPreferencesFromResource(R.xml.fragment_music);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        PreferenceScreen musicPreferenceScreen = (PreferenceScreen) findPreference("music_preference_screen");
        PreferenceCategory musicPlayerCategory = (PreferenceCategory) findPreference("music_player_category");
        PreferenceCategory advancedMusicSettingsCategory = (PreferenceCategory) findPreference("advanced_music_settings_category");

        if (Util.isKitKat() || Util.isLollipop() || Util.isMarshmallow()) {
            musicPreferenceScreen.removePreference(musicPlayerCategory);
            CheckBoxPreference alternativeMusicControl = (CheckBoxPreference) findPreference(getString(R.string.alternative_music_control_key));
            alternativeMusicControl.setOnPreferenceChangeListener(prefChangeListener);
        } else {
            musicPreferenceScreen.removePreference(advancedMusicSettingsCategory);
            playerPreference = findPreference(getString(R.string.music_player_key));
            Log.i(Util.LOG_TAG, "I: " + prefs.getInt(getString(R.string.music_player_key), 0));
            // The stored int, 0 by default, indexes R.array.music_player_array and must stay
            // within its length; for example, a stored 2 puts the array's third entry into the
            // summary.
            playerPreference.setSummary(getString(R.string.music_player_summary,
                    getResources().getStringArray(R.array.music_player_array)[prefs.getInt(getString(R.string.music_player_key), 0)]));
            playerPreference.setOnPreferenceClickListener(prefClickListener);
        }

        CheckBoxPreference activateMusicGestures = (CheckBoxPreference) findPreference(getString(R.string.enable_gestures_key));
        activateMusicGestures.setOnPreferenceChangeListener(prefChangeListener);
    }

    private void showMusicPlayerSelectionDialog() {
        new MaterialDialog.Builder(getActivity())
                .theme(Theme.DARK)
                .title(R.string.music_player)
                .items(R.array.music_player_array)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // which is the position of the tapped row, the same index that onCreate
                        // and the summary read back.
                        prefs.edit().putInt(getString(R.string.music_player_key), which).apply();
                        // The service call that follows needs MainActivity as the host and a
                        // service that is already bound, since getPebbleService returns null
                        // before binding.
                        playerPreference.setSummary(getString(R.string.music_player_summary,
                                getResources().getStringArray(R.array.music_player_array)[which]));
                        ((MainActivity) getActivity()).getPebbleService().getMusicReceiverICS().setPlayer();
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

}
