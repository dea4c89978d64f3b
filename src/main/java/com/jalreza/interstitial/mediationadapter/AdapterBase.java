/*
 * Base class for the ad network adapters. A caller sets the parameters, ad id and dist response,
 * then calls fetch(activity, listener, spotNo) and later show(spotNo). Both record the spot, and
 * fetch also records the listener, before calling the subclass's fetch or show. Subclasses report
 * back through the protected on* methods, which forward to that listener. Only load, failure and
 * start failure pass the spot number. The two static methods keep tracking URLs that failed in
 * SharedPreferences and send them again later, under one lock.
 */
package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.jalreza.common.Http;
import com.jalreza.interstitial.AdstirInterstitialDistResponse;
import com.jalreza.videoreward.AdstirVideoRewardResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The base of the ad network adapters that the ad server names by class, for the ad type "instl"
 * or "vrm".
 */
public abstract class AdapterBase {
    private static final String STORED_TRACK_URL = "adstir_stored_track_url";
    private static final String URLS = "urls";
    private static final int TRACK_TIMEOUT = 30;
    /**
     * Shared by storeTrackUrl and hitStoredTrackUrl, so that within this process one method's
     * read, change and write of the URL set cannot interleave with the other's.
     */
    private static final Object storeLock = new Object();

    /**
     * Given once through the constructor; per the class doc it is "instl" or "vrm".
     */
    private final String type;
    private HashMap<String, String> param;
    private String adId;
    private AdstirInterstitialDistResponse distResponse;
    private AdapterListener listener;
    private int spotNo;

    public AdapterBase(String type) {
        this.type = type;
    }

    public void setParameters(HashMap<String, String> param) {
        this.param = param;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setDistResponse(AdstirInterstitialDistResponse distResponse) {
        this.distResponse = distResponse;
    }

    /**
     * The listener and spot must be stored before the subclass fetch runs, because every on*
     * helper uses them; an on* call before any fetch would find no listener.
     */
    public void fetch(Activity activity, AdapterListener listener, int spotNo) {
        this.listener = listener;
        this.spotNo = spotNo;
        fetch(activity);
    }

    abstract protected void fetch(Activity activity);

    /**
     * @return whether the ad started
     */
    public boolean show(int spotNo) {
        // The spot is replaced, so later onStartFailed reports the spot that was asked to show.
        this.spotNo = spotNo;
        return show();
    }

    abstract protected boolean show();

    /**
     * Does nothing here; adapters may override pause and resume.
     */
    public void pause() {
    }

    public void resume(Activity activity) {
    }

    /**
     * Sends again each tracking URL that an adapter stored, and forgets those that went through.
     * Blocks while it sends, so call it off the UI thread.
     */
    public static void hitStoredTrackUrl(Context context) {
        synchronized (storeLock) {
            SharedPreferences pref = context.getSharedPreferences(STORED_TRACK_URL, Context.MODE_PRIVATE);
            // An absent key reads as an empty set, which returns at once.
            Set<String> stored = pref.getStringSet(URLS, new HashSet<String>());
            if (stored.isEmpty()) {
                return;
            }
            Set<String> left = new HashSet<String>();
            for (String url : stored) {
                // A null result counts as a failure and the URL is kept: of three stored URLs
                // where two fail, a set of those two is written back.
                if (Http.getHttp(url, TRACK_TIMEOUT, null) == null) {
                    left.add(url);
                }
            }
            // The whole set is replaced, and commit writes it before the lock is released.
            pref.edit().putStringSet(URLS, left).commit();
        }
    }

    /**
     * Keeps a tracking URL that could not be sent, for hitStoredTrackUrl.
     */
    protected static void storeTrackUrl(Context context, String url) {
        synchronized (storeLock) {
            SharedPreferences pref = context.getSharedPreferences(STORED_TRACK_URL, Context.MODE_PRIVATE);
            // Copied because the set returned by getStringSet must not be modified; a URL already
            // stored is kept only once.
            Set<String> urls = new HashSet<String>(pref.getStringSet(URLS, new HashSet<String>()));
            urls.add(url);
            pref.edit().putStringSet(URLS, urls).commit();
        }
    }

    protected String getType() {
        return type;
    }

    protected HashMap<String, String> getParameters() {
        return param;
    }

    protected String getAdId() {
        return adId;
    }

    protected AdstirInterstitialDistResponse getDistResponse() {
        return distResponse;
    }

    /**
     * Load, failure and start failure add the spot number; the other callbacks carry none.
     */
    protected void onLoad() {
        listener.onLoad(spotNo);
    }

    protected void onFailed() {
        listener.onFailed(spotNo);
    }

    protected void onStart() {
        listener.onStart();
    }

    protected void onStartFailed() {
        listener.onStartFailed(spotNo);
    }

    protected void onFinished(AdstirVideoRewardResult result) {
        listener.onFinished(result);
    }

    protected void onClose() {
        listener.onClose();
    }

    protected void onClicked() {
        listener.onClicked();
    }

    protected void onReward() {
        listener.onReward();
    }

    protected void onRewardCanceled() {
        listener.onRewardCanceled();
    }
}
