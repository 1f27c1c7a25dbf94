/*
 * Reverse-geocodes a coordinate pair off the main thread for PebbleService. params[0] is the
 * latitude and params[1] the longitude. Only the first match is used. Its locality is preferred,
 * then its sublocality, then its sub-admin area. If none is set, or the lookup fails, the
 * unknown_location string resource is returned. onPostExecute hands the chosen text to
 * service.setLocation on the UI thread.
 */
package de.elteLio.allInOne.weather;

import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.control.PebbleService;
import de.elteLio.allInOne.control.Util;

import java.util.List;
import java.util.Locale;

public class LocationRetriever extends AsyncTask<Double, Void, String> {
    private final PebbleService service;

    public LocationRetriever(final PebbleService service) {
        this.service = service;
    }

    @Override
    protected String doInBackground(Double... params) {
        List<Address> geoResults = null;
        try {
            Geocoder coder = new Geocoder(service, Locale.ENGLISH);
            Log.i(Util.LOG_TAG, "Requesting Location Name from "+params[0]+" "+params[1]);
            // Asking for a single result means a less specific first match is never replaced by a
            // better second one.
            geoResults = coder.getFromLocation(params[0], params[1], 1);
            if (geoResults != null && !geoResults.isEmpty()) {
                if (geoResults.get(0).getLocality() != null) {
                    Log.i(Util.LOG_TAG, "Found Locality: " + geoResults.get(0).getLocality());
                    return geoResults.get(0).getLocality();
                } else if (geoResults.get(0).getSubLocality() != null) {
                    Log.i(Util.LOG_TAG, "Found SubLocality: " + geoResults.get(0).getSubLocality());
                    return geoResults.get(0).getSubLocality();
                } else if (geoResults.get(0).getSubAdminArea() != null) {
                    Log.i(Util.LOG_TAG, "Found SubAdminAreal: " + geoResults.get(0).getSubAdminArea());
                    return geoResults.get(0).getSubAdminArea();
                }
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
        Resources res = service.getResources();
        Log.i(Util.LOG_TAG, "Found no Locality "+(geoResults==null));
        // This fallback is reached both on exceptions and when the first address has none of the
        // three fields.
        return res.getString(R.string.unknown_location);
    }
    @Override
    protected void onPostExecute(String result) {
        Log.i(Util.LOG_TAG,"PostExecute in LocationRetriever");
        service.setLocation(result);
    }

}
