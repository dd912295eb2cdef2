package org.lanvolia;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Whether the test's phone has Google Play services: by default it has not, as on Robolectric;
 * a test that needs them sets present, and resets it after. Named in robolectric.properties, so
 * that every test shares one sandbox.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServices {
    public static boolean present;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return present ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
