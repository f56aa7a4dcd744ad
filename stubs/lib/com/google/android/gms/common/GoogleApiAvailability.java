package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play services' availability check: this device has no Google Play services.
 */
public class GoogleApiAvailability {

    /**
     * Always SERVICE_MISSING whatever the context, unlike Play services, which checks the device.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
