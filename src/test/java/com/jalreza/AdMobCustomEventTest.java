/*
 * Drives the interstitial and banner custom-event adapters the way the Google Mobile Ads host
 * does, with one Host object recording every callback as a string in events. setUp starts the stub
 * server and activity before each test. The server parameter is a media id and a spot number
 * joined by a comma. Malformed parameters or a context that is no Activity fail at once with the
 * host's error codes.
 */
package com.jalreza;

import static com.jalreza.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.jalreza.interstitial.AdstirInterstitialHtmlActivity;
import com.jalreza.interstitial.AdstirInterstitialMediationAdapter;
import com.jalreza.webview.AdstirMraidView;
import com.jalreza.webview.AdstirWebViewMediationAdapter;
import com.jalreza.webview.MraidWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Plays the part of the Google Mobile Ads host that loads the two custom events. */
@RunWith(RobolectricTestRunner.class)
public class AdMobCustomEventTest {
    private final MediationAdRequest request = () -> null;
    /**
     * Kept as a list, so assertions compare the exact order and count of callbacks, repeats
     * included.
     */
    private final List<String> events = new ArrayList<String>();
    private final Host host = new Host();
    private Activity activity;

    /**
     * One object serves as both interstitial and banner listener; the banner's onAdLoaded(View)
     * records the view's simple class name, which keeps it apart from the interstitial's
     * onAdLoaded().
     */
    class Host implements CustomEventInterstitialListener, CustomEventBannerListener {
        public void onAdLoaded() { events.add("loaded"); }
        public void onAdFailedToLoad(int errorCode) { events.add("failed " + errorCode); }
        public void onAdOpened() { events.add("opened"); }
        public void onAdClosed() { events.add("closed"); }
        public void onAdClicked() { events.add("clicked"); }
        public void onAdLeftApplication() { events.add("left"); }
        public void onAdLoaded(View view) { events.add("banner " + view.getClass().getSimpleName()); }
    }

    /**
     * Blocks through waitFor until the event string has been recorded, for callbacks that only
     * arrive after the stub server answers.
     */
    private void await(String event) {
        waitFor(event, () -> events.contains(event));
    }

    @Before
    public void setUp() {
        Robo.server();
        activity = Robo.activity();
    }

    @Test
    public void interstitialCustomEventLoadsOpensAndCloses() {
        AdstirInterstitialMediationAdapter adapter = new AdstirInterstitialMediationAdapter();
        // MEDIA-6,1 means media MEDIA-6 and spot 1; loading completes later, so showing waits for
        // loaded.
        adapter.requestInterstitialAd(activity, host, "MEDIA-6,1", request, null);
        await("loaded");
        adapter.showInterstitial();
        // The test launches the HTML activity itself, and opened is awaited only once it exists.
        AdstirInterstitialHtmlActivity html = Robo.launch(activity, AdstirInterstitialHtmlActivity.class).get();
        await("opened");
        // A back press closes the ad, which the host hears as closed; onDestroy then releases the
        // adapter.
        html.onBackPressed();
        await("closed");
        adapter.onDestroy();
    }

    @Test
    public void interstitialCustomEventRefusesMalformedRequests() {
        AdstirInterstitialMediationAdapter adapter = new AdstirInterstitialMediationAdapter();
        // A null parameter, one without a spot and one whose spot is not a number each fail with
        // the invalid-request code.
        for (String parameter : new String[] {null, "MEDIA-6", "MEDIA-6,one"}) {
            adapter.requestInterstitialAd(activity, host, parameter, request, null);
        }
        // The application context is no Activity, so even a well-formed parameter fails, with the
        // internal error code; all four failures are already recorded when asserted, since nothing
        // is awaited.
        adapter.requestInterstitialAd(activity.getApplicationContext(), host, "MEDIA-6,1", request, null);
        int invalid = AdRequest.ERROR_CODE_INVALID_REQUEST;
        assertEquals(List.of("failed " + invalid, "failed " + invalid, "failed " + invalid,
                "failed " + AdRequest.ERROR_CODE_INTERNAL_ERROR), events);
    }

    @Test
    public void bannerCustomEventHandsItsViewToTheHost() {
        AdstirWebViewMediationAdapter adapter = new AdstirWebViewMediationAdapter();
        // Banner parameters without a spot, or with a non-numeric spot, are refused just like the
        // interstitial ones.
        adapter.requestBannerAd(activity, host, "MEDIA-7", new AdSize(320, 50), request, null);
        adapter.requestBannerAd(activity, host, "MEDIA-7,x", new AdSize(320, 50), request, null);
        int invalid = AdRequest.ERROR_CODE_INVALID_REQUEST;
        assertEquals(List.of("failed " + invalid, "failed " + invalid), events);

        List<AdstirMraidView> views = new ArrayList<AdstirMraidView>();
        // This anonymous Host keeps the view instead of recording it, so events still holds only
        // the two failures.
        adapter.requestBannerAd(activity, new Host() {
            @Override
            public void onAdLoaded(View view) {
                views.add((AdstirMraidView) view);
            }
        }, "MEDIA-7,3", new AdSize(320, 50), request, null);
        // The view is put into the activity before the wait, which ends once its MraidWebView
        // child exists and has loaded data.
        activity.setContentView(views.get(0));
        waitFor("the ad page", () -> views.get(0).getChildAt(0) instanceof MraidWebView
                && shadowOf((MraidWebView) views.get(0).getChildAt(0)).getLastLoadDataWithBaseURL() != null);
        String page = shadowOf((MraidWebView) views.get(0).getChildAt(0)).getLastLoadDataWithBaseURL().data;
        // The page data carries the parsed parameter: app_id MEDIA-7 as a string and ad_spot 3 as
        // a number.
        assertTrue(page, page.contains("\"app_id\":\"MEDIA-7\",\"ad_spot\":3"));
    }
}
