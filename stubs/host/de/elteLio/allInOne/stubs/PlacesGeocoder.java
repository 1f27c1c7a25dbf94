/*
 * Stand-in for the phone's geocoder (a Robolectric shadow of android.location.Geocoder): a
 * position gives the nearest place of stubs/weather/places.csv, a name the places whose name holds
 * it. Use with @Config(shadows = PlacesGeocoder.class).
 */
package de.elteLio.allInOne.stubs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class PlacesGeocoder {

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        addresses.add(Places.nearest(latitude, longitude).address());
        return addresses;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        for (Places.Place place : Places.all()) {
            if (addresses.size() < maxResults && !locationName.trim().isEmpty()
                    && place.name.toLowerCase(Locale.ENGLISH).contains(locationName.trim().toLowerCase(Locale.ENGLISH))) {
                addresses.add(place.address());
            }
        }
        return addresses;
    }
}
