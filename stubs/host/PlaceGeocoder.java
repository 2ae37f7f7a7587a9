/*
 * Stands in for Android's geocoder (android.location.Geocoder and the geocoding service behind
 * it), which cannot be had here: a Robolectric shadow, named in src/test/resources/robolectric.properties
 * (shadows=), that answers from the small list of places in stubs/host/places.csv (name,
 * latitude, longitude). A name lookup finds the places of that name, matched case-insensitively;
 * a point lookup finds the nearest place. Each answer is an Address with the place's name as its
 * feature name and the place's coordinates.
 */
package stubs.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class PlaceGeocoder {

    private static List<Address> places() throws IOException {
        List<Address> places = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/host/places.csv"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] fields = line.split(",");
                Address place = new Address(Locale.getDefault());
                place.setFeatureName(fields[0].trim());
                place.setLatitude(Double.parseDouble(fields[1].trim()));
                place.setLongitude(Double.parseDouble(fields[2].trim()));
                places.add(place);
            }
        }
        return places;
    }

    @Implementation
    protected static boolean isPresent() {
        // Always true here; on Android, isPresent reports whether the device has a geocoding
        // backend at all.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        for (Address place : places()) {
            if (place.getFeatureName().equalsIgnoreCase(locationName.trim()) && found.size() < maxResults) {
                found.add(place);
            }
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        Address nearest = null;
        float nearestMetres = Float.MAX_VALUE;
        float[] metres = new float[1];
        for (Address place : places()) {
            Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), metres);
            if (metres[0] < nearestMetres) {
                nearest = place;
                nearestMetres = metres[0];
            }
        }
        List<Address> found = new ArrayList<>();
        // Returns at most one address, the nearest, whatever maxResults is; Android's geocoder can
        // return up to maxResults addresses.
        if (nearest != null && maxResults > 0) {
            found.add(nearest);
        }
        return found;
    }
}
