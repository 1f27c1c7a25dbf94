/*
 * Builds the music settings tab and keeps its controls in step with shared preferences. Before
 * KitKat, the player spinner is shown, and a new choice is stored under musicPlayerKey, after
 * which the service's ICS receiver re-registers for that player. On KitKat, the spinner is hidden
 * and the alternative-control checkbox is used instead. The gesture radio group stores
 * enableGesturesKey and sends the setting to the watch through PebbleConnection.
 */
package de.elteLio.allInOne;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

public class MusicFragment extends Fragment implements AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener,
CompoundButton.OnCheckedChangeListener {

	private Spinner musicPlayerSpinner;
	private PebbleConnection connection;
	private RadioGroup gesturesEnableGroup;
	private RadioButton gesturesAutoRadio;
	private RadioButton gesturesOffRadio;
	private SharedPreferences.Editor prefsEdit;
	private SharedPreferences prefs;
	private CheckBox alternativeMusicControlBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefsEdit = prefs.edit();
		connection = PebbleConnection.getInstance(getActivity());

		View musicFragment = inflater.inflate(R.layout.fragment_music, container, false);

		musicPlayerSpinner = (Spinner) musicFragment.findViewById(R.id.spinnerPlayer);

		alternativeMusicControlBox = (CheckBox) musicFragment.findViewById(R.id.checkBoxAlternativeControl);
				
		if(!Util.isKitKat()){
			// The spinner position is the stored player index, default 0, and matches the numbered
			// cases in the ICS receiver's setPlayer.
			musicPlayerSpinner.setSelection(prefs.getInt("musicPlayerKey", 0));
			musicPlayerSpinner.setOnItemSelectedListener(this);
			musicFragment.findViewById(R.id.lineSecond).setVisibility(View.GONE);
			alternativeMusicControlBox.setVisibility(View.GONE);
		}
		else{
			musicPlayerSpinner.setVisibility(View.GONE);
			((TextView) musicFragment.findViewById(R.id.labelMusicPlayer)).setVisibility(View.GONE);
			musicFragment.findViewById(R.id.lineFirst).setVisibility(View.GONE);
			alternativeMusicControlBox.setOnCheckedChangeListener(this);
		}

		gesturesEnableGroup = (RadioGroup) musicFragment.findViewById(R.id.radioGroupMusicGestures);
		gesturesAutoRadio = (RadioButton) musicFragment.findViewById(R.id.radioMusicGesturesAuto);
		gesturesOffRadio = (RadioButton) musicFragment.findViewById(R.id.radioMusicGesturesOff);

		// Both radio states are restored before the group listener is attached, so restoring them
		// writes no preference and sends nothing to the watch.
		if(prefs.getBoolean("enableGesturesKey", true)){
			gesturesAutoRadio.setChecked(true);
		}
		else{
			gesturesOffRadio.setChecked(true);
		}
		// On KitKat, the checkbox listener is already attached, so this setChecked call fires
		// onCheckedChanged and commits the same true value again.
		if(prefs.getBoolean("alternativeMusicControlKey", false)){
			alternativeMusicControlBox.setChecked(true);

		}
		gesturesEnableGroup.setOnCheckedChangeListener(this);
		return musicFragment;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {

		switch (parent.getId()){
		case R.id.spinnerPlayer:
			prefsEdit.putInt("musicPlayerKey", position);
			break;
		}
		// Commit comes before notifying the service, because setPlayer reads musicPlayerKey back
		// from preferences.
		prefsEdit.commit();
		((MainActivity) getActivity()).getPebbleService().getMusicReceiverICS().setPlayer();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}



	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(checkedId == R.id.radioMusicGesturesAuto){
			prefsEdit.putBoolean("enableGesturesKey", true);
			// Auto turns watch gestures on only while Util.isPlaying is true. Otherwise it sends
			// false for now.
			if(Util.isPlaying)
				connection.sendEnableGestures(true);
			else
				connection.sendEnableGestures(false);
		}

		else if(checkedId == R.id.radioMusicGesturesOff){
			prefsEdit.putBoolean("enableGesturesKey", false);
			connection.sendEnableGestures(false);
		}
		prefsEdit.commit();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the KitKat branch registers this listener.
		prefsEdit.putBoolean("alternativeMusicControlKey", isChecked);
		prefsEdit.commit();
	}
}
