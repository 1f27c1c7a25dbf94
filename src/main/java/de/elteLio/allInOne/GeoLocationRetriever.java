/*
 * Runs a Geocoder lookup of a place name off the main thread. Back on the main thread, it drops
 * any address that has no area, locality or street field and hands the rest to the fragment
 * through setAddresses. The fragment supplies both the Geocoder's context and the receiver of the
 * result.
 */
package de.elteLio.allInOne;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoLocationRetriever extends AsyncTask<String, Void, List<Address>> {
	/*
	 * This class looks up the addresses matching a location name and hands
	 * those with location information to the weather fragment
	 */

	private WeatherFragment fragment;

	public GeoLocationRetriever(WeatherFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	protected List<Address> doInBackground(String... params) {
		List<Address> result = null;
		try {
			Geocoder geoCoder = new Geocoder(fragment.getActivity(), Locale.ENGLISH);
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Requesting Locations from " + params[0]);
			// Asks for at most 50 matches for the name passed as the first execute argument.
			result = geoCoder.getFromLocationName(params[0], 50);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Found no Position "
					+ (result == null));
		}

		// Stays null when the lookup throws, and onPostExecute treats that the same as no matches.
		return result;
	}

	@Override
	protected void onPostExecute(List<Address> result) {
		List<Address> returnList = new ArrayList<Address>();
		if (result != null) {
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "PostExecute in GeoLocationRetriever, Found addresses: "+ result.size());
			// Check that results contain at least some location information.
			for (Address ad: result) {
				if(ad.getAdminArea() != null || ad.getLocality() != null || ad.getSubLocality() != null
						|| ad.getSubAdminArea() != null || ad.getSubThoroughfare() != null
						|| ad.getThoroughfare() != null){
					returnList.add(ad);
				}
			}
		}	
		// Always called, even after a failure. The fragment then gets an empty list, never null.
		fragment.setAddresses(returnList);
	}
}
