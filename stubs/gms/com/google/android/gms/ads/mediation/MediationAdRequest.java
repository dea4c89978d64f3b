/*
 * Stand-in for Google Mobile Ads, the host that loads the custom events; no registry here serves it.
 * Only the members that this library calls.
 */
package com.google.android.gms.ads.mediation;

import android.location.Location;

public interface MediationAdRequest {
    Location getLocation();
}
