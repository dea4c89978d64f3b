/*
 * Stand-in for Google Mobile Ads, the host that loads the custom events; no registry here serves it.
 * Only the members that this library calls.
 */
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClosed();

    void onAdClicked();

    void onAdLeftApplication();
}
