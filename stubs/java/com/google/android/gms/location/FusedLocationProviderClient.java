// Stand-in for Google Play services' fused location client
// (com.google.android.gms.location.FusedLocationProviderClient): there is no Play service here, so
// the last location is Android's LocationManager's newest last known location (null when there is
// none or location permission is missing).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Context context;

    public FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        Location newest = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            for (String provider : manager.getProviders(true)) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                } catch (SecurityException e) {
                    // without location permission there is no last location
                }
            }
        }
        // This task is already finished, so its listener runs at once; the library's task
        // completes later, when Play services answers.
        return new Task<>(newest);
    }
}
