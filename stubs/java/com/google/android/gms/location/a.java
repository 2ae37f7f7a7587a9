// Stand-in for Google Play services' fused location client under the obfuscated name
// TrackingController uses (com.google.android.gms.location.a, j() = getLastLocation); see
// FusedLocationProviderClient, which it is.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;

public class a extends FusedLocationProviderClient {

    public a(Context context) {
        super(context);
    }

    /** getLastLocation */
    public Task<Location> j() {
        return getLastLocation();
    }
}
