// Stand-in for Google Play services on the device, which is not rebuilt: a Robolectric shadow that
// reports Play services as available. Not part of the app; used by the start and the tests.
package com.zenrotro.mailtask.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    /**
     * Always SUCCESS, whereas the real check reports missing or outdated services.
     */
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
