/*
 * Acts as an AdMob custom-event interstitial backed by AdstirInterstitial. requestInterstitialAd
 * checks that the context is an Activity and that the server parameter reads "mediaId,spotNo". It
 * then initializes and creates the interstitial, registers this object as its status and click
 * listener, passes any location and loads. Status callbacks are translated into AdMob listener
 * calls. Pause, resume and destroy are forwarded only once an interstitial exists, and
 * showInterstitial does nothing unless the interstitial reports it can show.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.jalreza.common.Log;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

/**
 * AdstirInterstitialMediationAdapter
 * AdMobのメディエーションでインターステーシャル広告を出力するアダプター。
 */
public class AdstirInterstitialMediationAdapter implements CustomEventInterstitial,
        AdstirInterstitialListener, AdstirInterstitialClickListener {

    private Activity activity = null;
    private AdstirInterstitial interstitial = null;
    private CustomEventInterstitialListener gadListener = null;

    @Override
    public void onClick(int spotNo) {
        if (gadListener != null) {
            gadListener.onAdClicked();
            // Each click is reported to AdMob both as a click and as leaving the application.
            gadListener.onAdLeftApplication();
        }
    }

    @Override
    public void onClose(int spotNo) {
        if (gadListener != null) {
            gadListener.onAdClosed();
        }
    }

    @Override
    public void onFailed(int spotNo) {
        if (gadListener != null) {
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    /**
     * Left empty, so the end of display sends nothing to AdMob; closing is reported through
     * onClose.
     */
    @Override
    public void onFinished(int spotNo) {
    }

    @Override
    public void onLoad(int spotNo) {
        if (gadListener != null) {
            gadListener.onAdLoaded();
        }
    }

    @Override
    public void onStart(int spotNo) {
        if (gadListener != null) {
            gadListener.onAdOpened();
        }
    }

    /**
     * A failed start is reported as a close, so AdMob sees the ad dismissed rather than an error.
     */
    @Override
    public void onStartFailed(int spotNo) {
        if (gadListener != null) {
            gadListener.onAdClosed();
        }
    }

    @Override
    public void onDestroy() {
        if (interstitial != null) {
            interstitial.destroy();
        }
    }

    @Override
    public void onPause() {
        if (interstitial != null) {
            interstitial.pause();
        }
    }

    @Override
    public void onResume() {
        if (interstitial != null) {
            interstitial.resume();
        }
    }

    @Override
    public void requestInterstitialAd(Context context,
                                                   CustomEventInterstitialListener listener, String param,
                                                   MediationAdRequest request, Bundle mediationExtras) {

        // Stored first so that every failure path below can report through it.
        gadListener = listener;

        try {
            // A context that is not an Activity fails the cast and is reported as an internal
            // error.
            activity = (Activity) context;
        } catch (ClassCastException e) {
            Log.e("ClassCastException android.content.Context to android.app.Activity");
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        // パラメータとして、mediaIdとspotNoを渡してもらう。
        if (param == null) {
            Log.e("Invalid AdMob Mediation parameter. Parameter is null.");
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // "mediaId,spotNo"の形式で
        String[] params = param.split(",");

        // split drops trailing empty strings, so "media," gives one element and fails here just as
        // "a,b,c" does; "media,12" yields media id "media" and spot 12.
        if (params.length != 2) {
            Log.e("Invalid AdMob Mediation Parameter. Parameter is wrong.");
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        String mediaId = params[0];

        int[] spotNo = new int[1];
        try {
            // A non-numeric spot such as "media,x" is reported as an invalid request.
            spotNo[0] = Integer.parseInt(params[1]);
        } catch (NumberFormatException e) {
            Log.e("Invalid AdMob Mediation Parameter.");
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // AdstirInterstitialの生成
        AdstirInterstitial.init(activity, mediaId, spotNo);
        // The init call above receives the spot number wrapped in a one-element array, while this
        // constructor takes the plain value.
        interstitial = new AdstirInterstitial(activity, mediaId, spotNo[0]);
        interstitial.setAdstirInterstitialListener(this);
        interstitial.setAdstirInterstitialClickListener(this);

        // 位置情報を設定
        Location location = request.getLocation();
        if (location != null) {
            interstitial.setLocation(location);
        }

        // 広告の読み込み
        interstitial.load();
    }

    @Override
    public void showInterstitial() {
        if (interstitial != null && interstitial.canShow()) {
            interstitial.show();
        }
    }
}
