/*
 * Puts a 320x50 banner on screen, then runs one ad after another, each started by the previous
 * ad's close or result callback: interstitial, video reward, native ad, the AdMob interstitial
 * custom event and the AdMob banner custom event. The fields hold the layout and the ad objects so
 * that later callbacks can reach them. When the AdMob banner loads, its view is added under the
 * first banner and done turns true, which is what isDone reports to the code that polls it. A
 * failed load that has no override stops the chain there, so done stays false.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.jalreza.interstitial.AdstirInterstitial;
import com.jalreza.interstitial.AdstirInterstitialMediationAdapter;
import com.jalreza.nativead.AdstirNativeAd;
import com.jalreza.nativead.AdstirNativeAdListener;
import com.jalreza.nativead.AdstirNativeAdResponse;
import com.jalreza.videoreward.AdstirVideoReward;
import com.jalreza.videoreward.AdstirVideoRewardListener;
import com.jalreza.webview.AdstirMraidView;
import com.jalreza.webview.AdstirWebViewMediationAdapter;

/**
 * An app's activity that uses the SDK: a banner on screen, then in turn an interstitial, a video
 * reward, a native ad that it clicks, and the two AdMob custom events, whose host's part it plays.
 * It prints each listener event and result that it receives.
 */
public class ExampleActivity extends Activity {
    /**
     * Sent with every request; the two custom events get it joined to spot 1 as the server
     * parameter "MEDIA-EXAMPLE,1".
     */
    static final String MEDIA_ID = "MEDIA-EXAMPLE";

    LinearLayout layout;
    private AdstirInterstitial interstitial;
    private AdstirVideoReward reward;
    private AdstirInterstitialMediationAdapter admobInterstitial;
    /**
     * Set only in the AdMob banner's onAdLoaded, the last step of the chain.
     */
    private boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The first child of layout; the runner later casts every child of layout to
        // AdstirMraidView to read the page it loaded.
        AdstirMraidView banner = new AdstirMraidView(this, MEDIA_ID, 1, AdstirMraidView.AdSize.Size320x50, 60);
        banner.setListener(new AdstirMraidView.Listener() {
            @Override
            public void init(AdstirMraidView view) {
                print("banner", "init");
            }
        });
        layout.addView(banner);
        setContentView(layout);

        // Spots 1 and 2 are set up here, before the ad objects for those same spot numbers are
        // built in showInterstitial and showVideoReward.
        AdstirInterstitial.init(this, MEDIA_ID, new int[] {1});
        AdstirVideoReward.init(this, MEDIA_ID, new int[] {2});
        showInterstitial();
    }

    boolean isDone() {
        return done;
    }

    /**
     * Static so that the static nested listeners and the runner can print too; every line starts
     * with "[example] ", then the ad label and the event.
     */
    static void print(String ad, String event) {
        System.out.println("[example] " + ad + ": " + event);
    }

    private void showInterstitial() {
        interstitial = new AdstirInterstitial(this, MEDIA_ID, 1);
        // Each override calls super first, so the event is still printed before the next step
        // runs.
        interstitial.setAdstirInterstitialListener(new Listener("interstitial") {
            @Override
            public void onLoad(int spotNo) {
                super.onLoad(spotNo);
                // Shown only once onLoad reports the ad is ready.
                interstitial.show();
            }

            @Override
            public void onClose(int spotNo) {
                super.onClose(spotNo);
                // Closing the interstitial starts the next ad; onFailed is not overridden, so a
                // failed load only prints and nothing further runs.
                showVideoReward();
            }
        });
        interstitial.load();
    }

    private void showVideoReward() {
        reward = new AdstirVideoReward(this, MEDIA_ID, 2);
        reward.setAdstirVideoRewardListener(new Listener("video reward") {
            @Override
            public void onLoad(int spotNo) {
                super.onLoad(spotNo);
                // The amount and currency are read only after onLoad.
                print("video reward", "reward " + reward.getRewardAmount() + " " + reward.getRewardCurrency());
                reward.showRewardVideo();
            }

            @Override
            public void onClose(int spotNo) {
                super.onClose(spotNo);
                showNativeAd();
            }
        });
        reward.load();
    }

    private void showNativeAd() {
        AdstirNativeAd nativeAd = new AdstirNativeAd(this, MEDIA_ID, 1);
        // All four flags are set before getAd, which sends the request.
        nativeAd.setIcon(true);
        nativeAd.setImage(true);
        nativeAd.setRating(true);
        nativeAd.setLandingPageUrl(true);
        nativeAd.setListener(new AdstirNativeAdListener() {
            @Override
            public void onReceive(final AdstirNativeAdResponse response) {
                print("native", "onReceive title=" + response.getTitle() + " description=" + response.getDescription()
                        + " cta=" + response.getCta() + " rating=" + response.getRating() + " landing page=" + response.getLandingPageUrl());
                // The icon listener is set before getIconAsBytes, so the bytes or the failure
                // reach it.
                response.setOnLoadIconListener(new AdstirNativeAdResponse.AdstirLoadIconListener() {
                    @Override
                    public void onLoad(byte[] bytes) {
                        print("native", "icon " + bytes.length + " bytes");
                    }

                    @Override
                    public void onFailed() {
                        print("native", "icon failed");
                    }
                });
                response.getIconAsBytes();
                // runOnUiThread makes the impression, the click and the next step run on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        response.impression();
                        response.click();
                        print("native", "impression and click");
                        showAdMobInterstitial();
                    }
                });
            }

            @Override
            public void onFailed() {
                print("native", "onFailed");
                // A failure still moves on, so the chain does not stop at the native ad.
                showAdMobInterstitial();
            }
        });
        nativeAd.getAd();
    }

    /** Does what the Google Mobile Ads host does with the interstitial custom event. */
    private void showAdMobInterstitial() {
        // Kept in a field so that onAdLoaded can call showInterstitial on this same adapter.
        admobInterstitial = new AdstirInterstitialMediationAdapter();
        // The server parameter joins the media id and spot with a comma; NO_LOCATION supplies the
        // request, and the last argument is null.
        admobInterstitial.requestInterstitialAd(this, new AdMobHost("AdMob interstitial") {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                admobInterstitial.showInterstitial();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                showAdMobBanner();
            }
        }, MEDIA_ID + ",1", NO_LOCATION, null);
    }

    /** Does what the Google Mobile Ads host does with the banner custom event. */
    private void showAdMobBanner() {
        // Requests a 320x50 banner with the same server parameter; the loaded view is placed below
        // the first banner.
        new AdstirWebViewMediationAdapter().requestBannerAd(this, new AdMobHost("AdMob banner") {
            @Override
            public void onAdLoaded(View view) {
                super.onAdLoaded(view);
                layout.addView(view);
                // Setting this ends the runner's loop.
                done = true;
            }
        }, MEDIA_ID + ",1", new AdSize(320, 50), NO_LOCATION, null);
    }

    /**
     * A request whose getLocation answers null; both custom event requests use it.
     */
    private static final MediationAdRequest NO_LOCATION = new MediationAdRequest() {
        @Override
        public android.location.Location getLocation() {
            return null;
        }
    };

    /**
     * One listener type serves both the interstitial and the video reward: each callback prints
     * its name and spot number under the ad label given to the constructor.
     */
    private static class Listener implements AdstirVideoRewardListener {
        private final String ad;

        Listener(String ad) {
            this.ad = ad;
        }

        public void onLoad(int spotNo) { print(ad, "onLoad " + spotNo); }
        public void onFailed(int spotNo) { print(ad, "onFailed " + spotNo); }
        public void onStart(int spotNo) { print(ad, "onStart " + spotNo); }
        public void onStartFailed(int spotNo) { print(ad, "onStartFailed " + spotNo); }
        public void onFinished(int spotNo) { print(ad, "onFinished " + spotNo); }
        public void onClose(int spotNo) { print(ad, "onClose " + spotNo); }
        public void onReward(int spotNo) { print(ad, "onReward " + spotNo); }
        public void onRewardCanceled(int spotNo) { print(ad, "onRewardCanceled " + spotNo); }
    }

    /**
     * Plays the host's listener for both custom events; each callback prints its name, and the
     * banner's onAdLoaded also prints the simple class name of the view.
     */
    private static class AdMobHost implements CustomEventInterstitialListener, CustomEventBannerListener {
        private final String ad;

        AdMobHost(String ad) {
            this.ad = ad;
        }

        public void onAdLoaded() { print(ad, "onAdLoaded"); }
        public void onAdFailedToLoad(int errorCode) { print(ad, "onAdFailedToLoad " + errorCode); }
        public void onAdOpened() { print(ad, "onAdOpened"); }
        public void onAdClosed() { print(ad, "onAdClosed"); }
        public void onAdClicked() { print(ad, "onAdClicked"); }
        public void onAdLeftApplication() { print(ad, "onAdLeftApplication"); }
        public void onAdLoaded(View view) { print(ad, "onAdLoaded " + view.getClass().getSimpleName()); }
    }
}
