package de.elteLio.allInOne;

import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * Turns a latitude/longitude pair into a place name off the UI thread and passes it to
 * PebbleService.
 */
public class LocationRetriever extends AsyncTask<Double, Void, String> {
	/*
	 * This class reverse looks up the lat/long position and returns the name
	 * of the current location
	 */

	private PebbleService service;

	public LocationRetriever(PebbleService service) {
		this.service = service;
	}

	@Override
	protected String doInBackground(Double... params) {
		List<Address> result = null;
		try {
			//usually locations were reversed to the device language, we reverse it always to english
			Geocoder geoCoder = new Geocoder(service, Locale.ENGLISH);
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Requesting Location Name from " + params[0] + " " + params[1]);
			// params[0] is the latitude and params[1] the longitude; only the first match is
			// requested.
			result = geoCoder.getFromLocation(params[0], params[1], 1);
			// Tries locality, then sublocality, then sub-admin area, and returns the first one
			// that is set.
			if (result !=null && !result.isEmpty()) { 
				//first try: city
				if (result.get(0).getLocality() != null) {
					Log.i("de.elteLio.pebbleGestureHandlerDebug", "Found Locality: " + result.get(0).getLocality());
					return result.get(0).getLocality();	
				}
				//if main city not found, try sublocality
				else if(result.get(0).getSubLocality() != null){
					Log.i("de.elteLio.pebbleGestureHandlerDebug", "Found SubLocality: " + result.get(0).getSubLocality());
					return result.get(0).getSubLocality();	
				}
				//if sublocality not found, try subadmin area
				else if(result.get(0).getSubAdminArea() != null){
					Log.i("de.elteLio.pebbleGestureHandlerDebug", "Found SubAdminAreal: " + result.get(0).getSubAdminArea());
					return result.get(0).getSubAdminArea();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached on an exception, on no result, or when none of the three fields is set, so
		// setLocation always gets a string.
		Resources res =  service.getResources();
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "Found no Locality "
				+ (result == null));

		return res.getString(R.string.unknownLocation);
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "PostExecute in LocationRetriever");
		// Runs on the UI thread.
		service.setLocation(result);
	}
}
