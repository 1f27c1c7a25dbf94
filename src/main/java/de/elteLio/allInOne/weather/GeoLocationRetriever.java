/*
 * Runs a forward geocoding search off the UI thread. It turns the query string in params[0] into
 * at most 50 addresses in English. On the UI thread it drops addresses that carry none of six
 * locality or street fields and passes the rest to WeatherFragment.setAddresses. Failures give the
 * fragment an empty list, never null.
 */
package de.elteLio.allInOne.weather;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import de.elteLio.allInOne.control.Util;
import de.elteLio.allInOne.gui.WeatherFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoLocationRetriever extends AsyncTask<String, Void, List<Address>> {
    private final WeatherFragment fragment;

    public GeoLocationRetriever(final WeatherFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected List<Address> doInBackground(String... params) {
        try {
            // The geocoder uses the fragment's activity as its context, so the fragment must still
            // be attached when the task runs.
            Geocoder coder = new Geocoder(fragment.getActivity(), Locale.ENGLISH);
            Log.i(Util.LOG_TAG, "Requesting Locations from " + params[0]);
            return coder.getFromLocationName(params[0], 50);
        } catch (final Exception e) {
            e.printStackTrace();
            Log.i(Util.LOG_TAG, "Found no Position ");
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<Address> geoResults) {
        List<Address> res = new ArrayList<>();
        if (geoResults != null) {
            Log.i(Util.LOG_TAG,"PostExecute in GeoLocationRetriever, Found addresses: "+geoResults.size());
            for (Address ad : geoResults) {
                //Filter results without any information
                if (ad.getAdminArea() != null || ad.getLocality() != null || ad.getSubLocality() != null
                        || ad.getSubAdminArea() != null || ad.getSubThoroughfare() != null || ad.getThoroughfare() != null)
                    res.add(ad);
            }
        }
        fragment.setAddresses(res);
    }

}
