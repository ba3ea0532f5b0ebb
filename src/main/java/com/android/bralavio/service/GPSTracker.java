/*
 * Looks up the last known location once, at construction, from the GPS provider or else the
 * network provider. The getters read that stored fix, which is never refreshed. They hold only
 * when canGetLocation() returns true, since mLocation stays null when neither provider has a fix.
 */
package com.android.bralavio.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location, from the GPS provider or else the network provider.
 */
public class GPSTracker {

    private Location mLocation;

    public GPSTracker(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (mLocation == null) {
            mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
    }

    public boolean canGetLocation() {
        return mLocation != null;
    }

    public double getLatitude() {
        return mLocation.getLatitude();
    }

    public double getLongitude() {
        return mLocation.getLongitude();
    }
}
