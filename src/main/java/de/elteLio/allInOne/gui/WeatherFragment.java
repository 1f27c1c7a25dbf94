/*
 * Settings screen for weather: provider, second weather text, temperature unit, API key, and
 * automatic or fixed location, all kept in the default SharedPreferences. onCreateView copies the
 * stored values into the views before any listener is attached, then handleViews shows the fields
 * and second-text options that fit the stored provider. Each later spinner or radio change is put
 * on one shared editor, committed, and followed by sendWeather on the host MainActivity's Pebble
 * service. A fixed location is searched through GeoLocationRetriever under a progress dialog and a
 * ten-second timeout, and setAddresses offers the found addresses and stores the chosen one.
 */
package de.elteLio.allInOne.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.app.Fragment;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.control.Util;
import de.elteLio.allInOne.weather.GeoLocationRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own listener for both spinners, the API field, the location label and both radio
 * groups; each callback switches on the view id or the checked id.
 */
public class WeatherFragment extends Fragment implements
        AdapterView.OnItemSelectedListener, View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    private SharedPreferences prefs;
    /**
     * One editor is kept for the fragment's whole life, so a put waits until the next commit on
     * it, and any commit also writes every put still pending from elsewhere.
     */
    private SharedPreferences.Editor prefsEdit;

    private Spinner                 secondWheatherTextSpinner;
    private Spinner                 weatherProviderSpinner;
    private RadioGroup              unitRadioGroup;
    private RadioGroup              locationRadioGroup;
    private TextView                labelLocation;
    private RadioButton             radioFahrenheit;
    private RadioButton             radioCelsius;
    private EditText                apiText;
    private TextView                apiLabel;
    private TextView                apiLinkLabel;
    private View                    lineUpper;
    private View                    lineLower;
    private View                    lineLocation;

    /**
     * Backing list of weatherSelectionArray; handleViews clears and refills it in place for the
     * current provider.
     */
    private List<String>            items;
    private ArrayAdapter<String>    weatherSelectionArray;

    private ArrayAdapter<Address>   adapter;
    private Resources               res;
    /**
     * The progress dialog and the timeout timer are created only when a location search is
     * confirmed; setAddresses and onDestroy work on whichever search started last.
     */
    private ProgressDialog          progDialog;
    private ListView                listView;
    private Handler                 timerHandler;
    private Runnable                timerRunnable;
    /**
     * Holds this so the anonymous dialog listener in onClick can pass the fragment to
     * GeoLocationRetriever; inside that listener, this is the listener itself.
     */
    private WeatherFragment         fragment;
    private RadioButton             radioLocationAuto;
    private RadioButton             radioLocationStatic;



    /**
     * For each option of the second-weather-text list (humidity, wind, cloud cover, precipitation),
     * the number PebbleConnection.sendWeather reads for it.
     */
    private static final int[] SECOND_WEATHER_TEXTS = {Util.Humidity, Util.WindSpeed, Util.CloudCover, Util.PrecipProbability};

    /**
     * Set right after each programmatic setSelection in onCreateView, so the next onItemSelected
     * for that spinner only clears the flag instead of saving the value and sending weather.
     */
    private boolean ignoreWeatherProvider = false;
    private boolean ignoreSecondWeatherText = false;

    /**
     * Views are looked up and filled from the stored preferences first, and the listeners are
     * registered only afterwards, so the setChecked calls below do not reach onCheckedChanged and
     * commit nothing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View weatherFragment = inflater.inflate(R.layout.fragment_weather,
                container, false);
        fragment = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefsEdit = prefs.edit();
        res = this.getResources();
        locationRadioGroup = (RadioGroup) weatherFragment.findViewById(R.id.radioGroupLocation);
        radioLocationAuto = (RadioButton) weatherFragment.findViewById(R.id.radioLocationAuto);
        radioLocationStatic = (RadioButton) weatherFragment.findViewById(R.id.radioLocationStatic);
        labelLocation = (TextView) weatherFragment.findViewById(R.id.labelStaticLocation);
        unitRadioGroup = (RadioGroup) weatherFragment.findViewById(R.id.radioGroupUnit);
        radioFahrenheit = (RadioButton) weatherFragment.findViewById(R.id.radioFahrenheit);
        radioCelsius = (RadioButton) weatherFragment.findViewById(R.id.radioCelsius);
        items = new ArrayList<String>();
        weatherSelectionArray = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, items);
        weatherSelectionArray
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        secondWheatherTextSpinner = (Spinner) weatherFragment.findViewById(R.id.spinnerSecondWeatherText);
        secondWheatherTextSpinner.setAdapter(weatherSelectionArray);
        lineLower = weatherFragment.findViewById(R.id.lineLower);
        lineUpper = weatherFragment.findViewById(R.id.lineUpper);
        lineLocation = weatherFragment.findViewById(R.id.lineLocation);
        weatherProviderSpinner = (Spinner) weatherFragment
                .findViewById(R.id.spinnerWeatherProvider);
        apiText = (EditText) weatherFragment.findViewById(R.id.textAPI);
        apiLabel = (TextView) weatherFragment.findViewById(R.id.labelAPI);
        apiLinkLabel = (TextView) weatherFragment.findViewById(R.id.labelLink);
        apiLinkLabel.setMovementMethod(LinkMovementMethod.getInstance());


        // Defaults to index 3, which exists only for providers 1 and 2 (four options). Provider 0
        // lists three options (0 to 2), so the saved index is pulled back to 1 there. This put is
        // written only when a later commit on the same editor runs. The stored value is the
        // number PebbleConnection.sendWeather reads for the option (SECOND_WEATHER_TEXTS).
        int secWeatherText = Arrays.binarySearch(SECOND_WEATHER_TEXTS, prefs.getInt("secondWeahterKey", Util.PrecipProbability));
        if (prefs.getInt("weatherProviderKey", Util.openWeatherMapProvider) == Util.openWeatherMapProvider && secWeatherText == 3) {
            // Example: provider 0 with PrecipProbability stored gives index 3 here, which becomes
            // 1, and SECOND_WEATHER_TEXTS[1] puts Util.WindSpeed on the editor.
            secWeatherText = 1;
            prefsEdit.putInt("secondWeahterKey", SECOND_WEATHER_TEXTS[secWeatherText]);
        }

       // An unset locationKey counts as true, which means automatic location; only then are the
       // fixed-location label and its line hidden.
       if(prefs.getBoolean("locationKey", true)) {
           radioLocationAuto.setChecked(true);
           lineLocation.setVisibility(View.GONE);
           labelLocation.setVisibility(View.GONE);
       } else {
           radioLocationStatic.setChecked(true);
       }

        // The label is filled even while hidden, showing the stored place name or the
        // unknown-location text when none has been chosen.
        labelLocation.setText(res.getString(R.string.location) + ": " + prefs.getString("locationNameKey", res.getString(R.string.unknown_location)));

        // An unset unitKey counts as true and selects Celsius.
        if (prefs.getBoolean("unitKey", true)) {
            radioCelsius.setChecked(true);
        } else {
            radioFahrenheit.setChecked(true);
        }

        secondWheatherTextSpinner.setSelection(secWeatherText);
        ignoreSecondWeatherText = true;

        // The stored provider number is used directly as the spinner position, because
        // onItemSelected stores the position itself; handleViews compares the same number with the
        // Util provider constants.
        weatherProviderSpinner.setSelection(prefs.getInt("weatherProviderKey", Util.openWeatherMapProvider));
        ignoreWeatherProvider = true;
        apiText.setText(prefs.getString(Util.apiKeyKey, ""));

        weatherProviderSpinner.setOnItemSelectedListener(this);
        secondWheatherTextSpinner.setOnItemSelectedListener(this);
        apiText.setOnClickListener(this);
        unitRadioGroup.setOnCheckedChangeListener(this);
        locationRadioGroup.setOnCheckedChangeListener(this);
        labelLocation.setOnClickListener(this);

        // Fills the second-text options and sets field visibility for the stored provider.
        handleViews();

        return weatherFragment;
    }
    
    @Override
    public void onDestroy() {
        // A search still running has no screen left to show its timeout on.
        if (timerHandler != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
        super.onDestroy();
    }

    /**
     * After setup, a provider pick stores its position, sends the weather and rebuilds the
     * second-text options through handleViews. A second-text pick stores the number that
     * SECOND_WEATHER_TEXTS holds for its position. Both casts to MainActivity need the fragment to
     * be hosted by that activity.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        switch (parent.getId()) {
        case R.id.spinnerWeatherProvider:
            if(!ignoreWeatherProvider){
                prefsEdit.putInt("weatherProviderKey", position);
                prefsEdit.commit();
                ((MainActivity) getActivity()).getPebbleService().sendWeather();
                handleViews();
            }else{
                ignoreWeatherProvider = false;
            }
            break;
        case R.id.spinnerSecondWeatherText:
            if(!ignoreSecondWeatherText){
                // Example: position 2 stores Util.CloudCover, not the number 2.
                prefsEdit.putInt("secondWeahterKey", SECOND_WEATHER_TEXTS[position]);
                prefsEdit.commit();
                ((MainActivity) getActivity()).getPebbleService().sendWeather();
            }else{
                ignoreSecondWeatherText = false;
            }
            break;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Provider 0 offers three second-text options and the key field, but hides the link and the
     * lower line. Provider 1 offers four options plus the key field and link. Provider 2 offers four
     * options and the key field, but hides the link and the lower line. Any other value leaves the
     * views and items as they are.
     */
    private void handleViews() {
        // Reads the stored provider again, so it reflects a provider choice that onItemSelected
        // has just committed.
        switch (prefs.getInt("weatherProviderKey", Util.openWeatherMapProvider)) {
        case Util.openWeatherMapProvider:
            apiLabel.setVisibility(View.VISIBLE);
            apiText.setVisibility(View.VISIBLE);
            apiLinkLabel.setVisibility(View.INVISIBLE);
            lineUpper.setVisibility(View.VISIBLE);
            lineLower.setVisibility(View.INVISIBLE);
            items.clear();
            items.add(res.getString(R.string.humidity_option));
            items.add(res.getString(R.string.wind_option));
            items.add(res.getString(R.string.cloud_cover_option));
            // The adapter was built on items, which was changed in place, so the spinner redraws
            // its options only after this call.
            weatherSelectionArray.notifyDataSetChanged();
            break;
        case Util.forecastProvider:
            apiLabel.setVisibility(View.VISIBLE);
            apiText.setVisibility(View.VISIBLE);
            apiLinkLabel.setVisibility(View.VISIBLE);
            lineUpper.setVisibility(View.VISIBLE);
            lineLower.setVisibility(View.VISIBLE);
            items.clear();
            items.add(res.getString(R.string.humidity_option));
            items.add(res.getString(R.string.wind_option));
            items.add(res.getString(R.string.cloud_cover_option));
            items.add(res.getString(R.string.precip_probability_option));
            weatherSelectionArray.notifyDataSetChanged();
            break;
        case Util.meteoBlueProvider:
            apiLabel.setVisibility(View.VISIBLE);
            apiText.setVisibility(View.VISIBLE);
            apiLinkLabel.setVisibility(View.INVISIBLE);
            lineUpper.setVisibility(View.VISIBLE);
            lineLower.setVisibility(View.INVISIBLE);
            items.clear();
            items.add(res.getString(R.string.humidity_option));
            items.add(res.getString(R.string.wind_option));
            items.add(res.getString(R.string.cloud_cover_option));
            items.add(res.getString(R.string.precip_probability_option));
            weatherSelectionArray.notifyDataSetChanged();
            break;
        }
    }

    /**
     * One builder and one EditText are made on every click; only the branch that matches the
     * clicked view's id builds and shows a dialog with them.
     */
    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());       
        switch (view.getId()) {
        case R.id.labelStaticLocation:
            Log.i("de.elteLio.pebbleGestureHandlerDebug", "Location label clicked");
            builder.setTitle(res.getString(R.string.enterLocation));
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            input.setText("");
            
            builder.setView(input);
            builder.setPositiveButton(res.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A new retriever is started on every confirm and searches the
                            // trimmed-or-not text exactly as typed.
                            GeoLocationRetriever retriever = new GeoLocationRetriever(fragment);
                            retriever.execute(input.getText().toString());
                            // The two true arguments make the progress dialog indeterminate and
                            // cancelable; cancelling it does not stop the retriever or the timer.
                            progDialog = ProgressDialog.show(getActivity(), res.getString(R.string.wait), res.getString(R.string.searchingLocations), true, true, null);
                            dialog.dismiss();
                            progDialog.show();
                            // Each search replaces the handler and runnable, so removeCallbacks
                            // later cancels only the latest timeout. If setAddresses has not
                            // removed the runnable after 10*1000 = 10000 ms, it closes the
                            // progress dialog and shows the timeout error.
                            timerHandler = new Handler();
                            timerRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    progDialog.dismiss();
                                    showNoLocationsDialog(true);
                                }

                            };
                            timerHandler.postDelayed(timerRunnable, 10*1000);
                        }

                    });
            builder.setNegativeButton(res.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog dialog = builder.create();
            // Clearing these flags lets the dialog window take focus and receive the soft keyboard
            // for the EditText, and the soft-input mode asks for the keyboard to be visible when
            // the dialog opens.
            dialog.getWindow().clearFlags(LayoutParams.FLAG_ALT_FOCUSABLE_IM | LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().setSoftInputMode(
                    LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
            
            
            break;
        case R.id.textAPI:

            builder.setTitle(res.getString(R.string.inputAPI));
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Opens with the key currently shown, so OK without edits stores the same key again,
            // trimmed.
            input.setText(apiText.getText());
            
            builder.setView(input);
            builder.setPositiveButton(res.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Shortcut words replace the input with a built-in key for the selected provider
                            if(prefs.getInt("weatherProviderKey", Util.openWeatherMapProvider) == Util.meteoBlueProvider && input.getText().toString().trim().equalsIgnoreCase("Blue")){
                                Log.i("de.elteLio.pebbleGestureHandlerDebug", "Using MeteoBlue =)");
                                input.setText("YOUR_METEOBLUE_API_KEY");
                            }else if(prefs.getInt("weatherProviderKey", Util.openWeatherMapProvider) == Util.forecastProvider && input.getText().toString().trim().equalsIgnoreCase("Io")) {
                                Log.i("de.elteLio.pebbleGestureHandlerDebug", "Using Forecast =)");
                                input.setText("YOUR_FORECAST_API_KEY");
                            }

                            // The stored key is trimmed but the field shows the input text as
                            // entered, so " abc " is saved as "abc" while the field keeps the
                            // spaces.
                            prefsEdit.putString(Util.apiKeyKey, input.getText().toString().trim());
                            prefsEdit.commit();
                            apiText.setText(input.getText());
                        }

                    });
            builder.setNegativeButton(res.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog dialog2 = builder.create();
            dialog2.getWindow().clearFlags(LayoutParams.FLAG_ALT_FOCUSABLE_IM | LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog2.getWindow().setSoftInputMode(
                    LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog2.show();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        
        // Location choices also show or hide the fixed-location label and its line; whichever
        // group changed, the editor is committed and the weather is sent again.
        switch (checkedId) {
        case R.id.radioLocationAuto:
            lineLocation.setVisibility(View.GONE);
            labelLocation.setVisibility(View.GONE);
            prefsEdit.putBoolean("locationKey", true);
            break;
        case R.id.radioLocationStatic:
            lineLocation.setVisibility(View.VISIBLE);
            labelLocation.setVisibility(View.VISIBLE);
            prefsEdit.putBoolean("locationKey", false);
            break;
        case R.id.radioCelsius:
            prefsEdit.putBoolean("unitKey", true);
            break;
        case R.id.radioFahrenheit:
            prefsEdit.putBoolean("unitKey", false);
            break;
        }
        
        prefsEdit.commit();
        ((MainActivity) getActivity()).getPebbleService().sendWeather();

    }
    
    
    
    /**
     * Cancels the pending timeout first so the timeout error cannot follow real results. A null or
     * empty list shows the no-locations error; otherwise a dialog lists the addresses. Both
     * branches end by closing the progress dialog. Needs a search to have been started from
     * onClick, because timerHandler and progDialog are set only there.
     */
    public void setAddresses(final List<Address> addresses) {
        timerHandler.removeCallbacks(timerRunnable);
        // The user may have left the screen while the search ran.
        if (getActivity() == null) {
            return;
        }
        if(addresses != null && !addresses.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(res.getString(R.string.selectLocation));
            builder.setNegativeButton(res.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            
            // simple_list_item_2 has two text lines; text1 is named as the field for the base
            // adapter, and getView then overwrites both lines with the two strings from
            // getAddressStrings.
            adapter = new ArrayAdapter<Address>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, addresses) {
                  @Override
                  public View getView(int position, View convertView, ViewGroup parent) {
                      View view = super.getView(position, convertView, parent);
                      TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                      TextView text2 = (TextView) view.findViewById(android.R.id.text2);

                      Address address = addresses.get(position);
                      String[] strings = getAddressStrings(address);
                      text1.setText(strings[0]);
                      text2.setText(strings[1]);
                      
                      
                      return view;
                  }
            };
           
           listView = new ListView(getActivity());
           listView.setAdapter(adapter);
           builder.setView(listView);
           // builder.show returns the dialog it opened, kept so that an item click can close it.
           final AlertDialog selectionDialog = builder.show();
           listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Coordinates are stored as the raw bits of the double in a long, because
                // SharedPreferences has no double type; Double.longBitsToDouble gives back the
                // exact value.
                prefsEdit.putString("locationNameKey", getAddressStrings(addresses.get(position))[0]);
                prefsEdit.putLong(Util.locationLatitudeKey, Double.doubleToRawLongBits(addresses.get(position).getLatitude()));
                prefsEdit.putLong(Util.locationLongitudeKey, Double.doubleToRawLongBits(addresses.get(position).getLongitude()));
                prefsEdit.commit();
                labelLocation.setText(res.getString(R.string.location) + ": " + getAddressStrings(addresses.get(position))[0]);
                selectionDialog.dismiss();
                ((MainActivity) getActivity()).getPebbleService().sendWeather();
            }
           });
        } else {
            showNoLocationsDialog(false);
            }
        progDialog.dismiss();
    }

    /**
     * timeOut true picks the timeout message and false the no-results message; the OK button has
     * no listener and only closes the alert.
     */
    private void showNoLocationsDialog(boolean timeOut) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(res.getString(R.string.error));
        alert.setMessage(res.getString(timeOut ? R.string.timeoutGettingLocations : R.string.noLocationsFound));
        alert.setPositiveButton(res.getString(R.string.ok), null);
        alert.show();        
    }
    
    /**
     * Picks a place name (locality, then sub-locality, then sub-admin area) and a second line
     * (admin area, then sub-thoroughfare, then thoroughfare), taking the first entry in each order
     * that is not null.
     */
    private String[] getAddressStrings(Address address) {
        String[] result = new String[2];
        if(address.getLocality() != null) {
            result[0] = address.getLocality();
        } else if(address.getSubLocality() != null) {
            result[0] = address.getSubLocality();
        } else if(address.getSubAdminArea() != null) {
            result[0] = address.getSubAdminArea();
        }
        if(address.getAdminArea() != null) {
            result[1] = address.getAdminArea();
        } else if(address.getSubThoroughfare() != null) {
            result[1] = address.getSubThoroughfare();
        } else if(address.getThoroughfare() != null) {
            result[1] = address.getThoroughfare();
        }
        
        // Example: an address with only admin area "X" set gives {null, "X"} here and returns
        // {"X", ""}. An address with none of the six fields set returns {null, ""}.
        if(result[0] == null || result[0].isEmpty()) {
            result[0] = result[1];
            result[1] = "";
        }
        return result;
    }
}
