/*
 * Stand-in for Google Play services / Firebase Remote Config (firebase-config is not served by
 * Maven Central). There is no server: a fetch fails, so the values read are the defaults the code
 * sets. Called members only.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    /** ConnectionResult.SUCCESS: the stand-ins in this build play the part of Play services. */
    public static final int SUCCESS = 0;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }
}
