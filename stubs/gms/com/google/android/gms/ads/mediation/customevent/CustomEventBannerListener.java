/*
 * Stand-in for Google Mobile Ads, the host that loads the custom events; no registry here serves it.
 * Only the members that this library calls.
 */
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);
}
