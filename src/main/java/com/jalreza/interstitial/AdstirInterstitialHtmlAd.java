/*
 * Shows an HTML interstitial by starting AdstirInterstitialHtmlActivity. The intent carries the
 * media id, spot number, markup, beacon URLs and this object's toString as an identity tag.
 * Construction registers a broadcast receiver on the given activity. Broadcasts carrying this tag
 * and a SHOW or CLOSE action are forwarded to the listener and update the static isShown flag.
 * Every instance shares that flag, and it blocks a second show while it is set. load only reports
 * success, because the markup is already held. destroy must be called to unregister the receiver.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalreza.common.Log;

import java.util.ArrayList;

public class AdstirInterstitialHtmlAd {

    /**
     * Per instance, so the check in the constructor always finds it false; it stops destroy from
     * unregistering twice.
     */
    private boolean isRegistered;
    private Activity activity;
    private String mediaId;
    private int spotNo;
    private String html;
    private ArrayList<String> beacons;
    private AdstirInterstitialHtmlAdListener adstirInterstitialHtmlAdListener;

    protected final static String ADSTIR_INTERSTITIAL_HTML_ACTION = "ADSTIR_INTERSTITIAL_HTML_ACTION";
    protected final static String MEDIA_ID = "MEDIA_ID";
    protected final static String SPOT_NO = "SPOT_NO";
    protected final static String HTML = "HTML";
    protected final static String BEACONS = "BEACONS";
    protected final static String THIS_CLASS_ID = "THIS_CLASS_ID";

    protected enum InterstitialHtmlAction {
        SHOW,
        CLOSE,
    }

    /**
     * Static and shared by all instances; it changes only when a matched broadcast arrives while a
     * listener is set.
     */
    public static boolean isShown;

    public AdstirInterstitialHtmlAd(Activity activity, String mediaId, int spotNo, String html, ArrayList<String> beacons) {
        this.activity = activity;
        this.mediaId = mediaId;
        this.spotNo = spotNo;
        this.html = html;
        this.beacons = beacons;

        // The receiver field initializer runs before the constructor body, so the receiver is
        // already non-null here.
        if (!isRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ADSTIR_INTERSTITIAL_HTML_ACTION);
            activity.registerReceiver(broadcastReceiver, intentFilter);
            isRegistered = true;
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ADSTIR_INTERSTITIAL_HTML_ACTION)) {
                String actionClass= intent.getStringExtra(THIS_CLASS_ID);
                // This class does not override toString, so the tag is the class name plus the
                // identity hash code and only this instance matches; other broadcasts are logged
                // and ignored.
                if (AdstirInterstitialHtmlAd.this.toString().equals(actionClass)) {
                    // The action enum travels as a serializable extra under the same key string as
                    // the intent action.
                    InterstitialHtmlAction action = (InterstitialHtmlAction) intent.getSerializableExtra(ADSTIR_INTERSTITIAL_HTML_ACTION);
                    if (adstirInterstitialHtmlAdListener != null) {
                        if (action == InterstitialHtmlAction.SHOW) {
                            adstirInterstitialHtmlAdListener.onShow();
                            isShown = true;
                        } else if (action == InterstitialHtmlAction.CLOSE) {
                            adstirInterstitialHtmlAdListener.onClose();
                            isShown = false;
                        }
                    }
                } else {
                    Log.d("Class is not matched: " + AdstirInterstitialHtmlAd.this.toString() + ":" + actionClass);
                }
            }
        }
    };

    /**
     * ブロードキャストレシーバーの登録を解除する。
     */
    public void destroy() {
        if (isRegistered) {
            activity.unregisterReceiver(broadcastReceiver);
            isRegistered = false;
        }
    }

    /**
     * AdstirInterstitialHtmlAdListenerを実装したオブジェクトを返す。
     * @return AdstirInterstitialHtmlAdListener
     */
    public AdstirInterstitialHtmlAdListener getAdstirInterstitialHtmlAdListener() {
        return adstirInterstitialHtmlAdListener;
    }

    /**
     * AdstirInterstitialHtml広告を読み込む。
     */
    public void load() {
        if (adstirInterstitialHtmlAdListener != null) {
            adstirInterstitialHtmlAdListener.onFetched();
        }
    }

    /**
     * AdstirInterstitialHtmlAdListenerオブジェクトを登録する。
     * @param adstirInterstitialHtmlAdListener AdstirInterstitialHtmlAdListenerの実装オブジェクト
     */
    public void setAdstirInterstitialHtmlAdListener(AdstirInterstitialHtmlAdListener adstirInterstitialHtmlAdListener) {
        this.adstirInterstitialHtmlAdListener = adstirInterstitialHtmlAdListener;
    }

    /**
     * AdstirInterstitialHtmlActivityを起動する。
     * @return Activityの起動の成否
     */
    public boolean show() {
        boolean exec = false;
        // If any instance is marked shown, or the activity is missing from the manifest, the
        // listener gets onShowFailed and false is returned.
        if (!isShown) {
            try {
                Intent intent = new Intent(activity.getApplicationContext(), AdstirInterstitialHtmlActivity.class);
                intent.putExtra(MEDIA_ID, mediaId);
                intent.putExtra(SPOT_NO, spotNo);
                intent.putExtra(HTML, html);
                // The same tag the receiver compares against, so broadcasts that echo it reach
                // this instance.
                intent.putExtra(THIS_CLASS_ID, toString());
                intent.putStringArrayListExtra(BEACONS, beacons);
                activity.startActivity(intent);
                exec = true;
            } catch (ActivityNotFoundException e) {
                Log.e("There has no definition of AdstirInterstitialHtmlActivity. Please update the AndroidManifest.xml.");
                Log.e(e);
                if (adstirInterstitialHtmlAdListener != null) {
                    adstirInterstitialHtmlAdListener.onShowFailed();
                }
            }
        } else {
            Log.d("The ad is showing now.");
            if (adstirInterstitialHtmlAdListener != null) {
                adstirInterstitialHtmlAdListener.onShowFailed();
            }
        }

        return exec;
    }
}
