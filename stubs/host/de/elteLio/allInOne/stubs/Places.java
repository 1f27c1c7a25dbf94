/*
 * The places the weather server and the geocoder stand-ins know, read from stubs/weather/places.csv:
 * where each is, and its weather now, today and on the next three days.
 */
package de.elteLio.allInOne.stubs;

import android.location.Address;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Places {

    public static final String FILE = "stubs/weather/places.csv";

    /** One place and its weather. */
    public static class Place {
        public String name, subAdminArea, adminArea, country, condition;
        public double lat, lon, utcOffset, temp, windKmh;
        public int humidity, windDegrees, cloudCover, precipitation;
        public double todayMin, todayMax;
        /** The next three days: min, max. */
        public double[][] days = new double[3][2];
        public String[] dayConditions = new String[3];

        public Address address() {
            Address address = new Address(Locale.ENGLISH);
            address.setLocality(name);
            address.setSubAdminArea(subAdminArea);
            address.setAdminArea(adminArea);
            address.setCountryName(country);
            address.setLatitude(lat);
            address.setLongitude(lon);
            return address;
        }
    }

    public static List<Place> all() {
        List<Place> places = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(FILE), StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || line.trim().isEmpty()) {
                    continue;
                }
                String[] f = line.split(";");
                Place p = new Place();
                p.name = f[0];
                p.subAdminArea = f[1];
                p.adminArea = f[2];
                p.country = f[3];
                p.lat = Double.parseDouble(f[4]);
                p.lon = Double.parseDouble(f[5]);
                p.utcOffset = Double.parseDouble(f[6]);
                p.temp = Double.parseDouble(f[7]);
                p.humidity = Integer.parseInt(f[8]);
                p.windKmh = Double.parseDouble(f[9]);
                p.windDegrees = Integer.parseInt(f[10]);
                p.cloudCover = Integer.parseInt(f[11]);
                p.precipitation = Integer.parseInt(f[12]);
                p.condition = f[13];
                p.todayMin = Double.parseDouble(f[14]);
                p.todayMax = Double.parseDouble(f[15]);
                for (int d = 0; d < 3; d++) {
                    String[] day = f[16 + d].split(",");
                    p.days[d][0] = Double.parseDouble(day[0]);
                    p.days[d][1] = Double.parseDouble(day[1]);
                    p.dayConditions[d] = day[2];
                }
                places.add(p);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + FILE, e);
        }
        return places;
    }

    /**
     * The distance is the squared difference in degrees, which ignores that a degree of longitude
     * shrinks away from the equator, so the pick can differ from a real geocoder's. Returns null
     * when the file holds no places.
     */
    public static Place nearest(double lat, double lon) {
        Place nearest = null;
        double best = Double.MAX_VALUE;
        for (Place place : all()) {
            double distance = (place.lat - lat) * (place.lat - lat) + (place.lon - lon) * (place.lon - lon);
            if (distance < best) {
                best = distance;
                nearest = place;
            }
        }
        return nearest;
    }

    public static Place named(String name) {
        for (Place place : all()) {
            if (place.name.equals(name)) {
                return place;
            }
        }
        return null;
    }
}
