/*
 * Runs AdstirInterstitial end to end against the StubAdServer. setUp inits media MEDIA-1 for spots
 * 1, 2, 3, 4 and 20, and each test loads one spot. The tests treat those spots as an HTML ad, a
 * VAST video, a missing adapter, the Network4Adapter plug-in and no ad. Events records listener
 * and click callbacks as "event spot" strings. Tests wait for those strings or for tracking hits
 * on the server, then show the ad, launch the activity it uses and close it.
 */
package com.jalreza;

import static com.jalreza.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalreza.interstitial.AdstirInterstitial;
import com.jalreza.interstitial.AdstirInterstitialException;
import com.jalreza.interstitial.AdstirInterstitialHtmlActivity;
import com.jalreza.interstitial.mediationadapter.Network4Adapter;
import com.jalreza.videoincentive.AdstirFullscreenActivity;
import com.jalreza.videoreward.AdstirVideoRewardListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import adserver.StubAdServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private StubAdServer server;
    private Activity activity;
    private final Events events = new Events();

    /** Records what a listener hears, as "event spot". */
    static class Events implements AdstirVideoRewardListener {
        /**
         * A list keeps order and repeats; click events land here too through the click listener
         * set in load.
         */
        final List<String> events = new ArrayList<String>();

        public void onLoad(int spotNo) { events.add("load " + spotNo); }
        public void onFailed(int spotNo) { events.add("failed " + spotNo); }
        public void onStart(int spotNo) { events.add("start " + spotNo); }
        public void onStartFailed(int spotNo) { events.add("startFailed " + spotNo); }
        public void onFinished(int spotNo) { events.add("finished " + spotNo); }
        public void onClose(int spotNo) { events.add("close " + spotNo); }
        public void onReward(int spotNo) { events.add("reward " + spotNo); }
        public void onRewardCanceled(int spotNo) { events.add("rewardCanceled " + spotNo); }

        /**
         * Blocks through waitFor until the string has been recorded, since load, show and close
         * report later.
         */
        void await(String event) {
            waitFor(event, () -> events.contains(event));
        }
    }

    @Before
    public void setUp() {
        server = Robo.server();
        activity = Robo.activity();
        // init must register MEDIA-1 and its spots before any AdstirInterstitial is built; a
        // different media id is refused with AdstirInterstitialException.
        AdstirInterstitial.init(activity, "MEDIA-1", new int[] {1, 2, 3, 4, 20});
    }

    private AdstirInterstitial load(int spotNo) {
        AdstirInterstitial interstitial = new AdstirInterstitial(activity, "MEDIA-1", spotNo);
        interstitial.setAdstirInterstitialListener(events);
        interstitial.setAdstirInterstitialClickListener(spot -> events.events.add("click " + spot));
        // load only starts the request; tests then await load N or failed N.
        interstitial.load();
        return interstitial;
    }

    /** This test's ad requests for the spot. */
    private List<String> distRequests(int spotNo) {
        // The stub keeps every request it saw; spot_no=N& with its trailing ampersand keeps spot 2
        // from matching spot_no=20.
        List<String> requests = server.hits("ad.vendor.example/video/instl/dist?");
        requests.removeIf(hit -> !hit.contains("spot_no=" + spotNo + "&") || !hit.contains("app_id=MEDIA-1"));
        return requests;
    }

    @Test
    public void htmlAdLoadsShowsAndCloses() {
        AdstirInterstitial interstitial = load(1);
        events.await("load 1");
        assertTrue(interstitial.canShow());

        interstitial.show();
        // The test launches the HTML activity itself, after which start and the impression beacon
        // follow.
        AdstirInterstitialHtmlActivity html = Robo.launch(activity, AdstirInterstitialHtmlActivity.class).get();
        events.await("start 1");
        waitFor("the impression beacon", () -> !server.hits("tr.vendor.example/track/html/imp?app_id=MEDIA-1&spot_no=1").isEmpty());

        html.onBackPressed();
        events.await("close 1");
        assertTrue(html.isFinishing());
        assertFalse(interstitial.canShow());
        // Only one impression is counted for MEDIA-1 over the whole show.
        assertEquals(1, server.hits("tr.vendor.example/track/html/imp?app_id=MEDIA-1").size());
    }

    @Test
    public void vastVideoPlaysToTheEndAndCloses() {
        // Every media source reports a 2000 ms length and no preparation delay, so playback can
        // reach its end and report finished.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AdstirInterstitial interstitial = load(2);
        events.await("load 2");

        interstitial.show();
        AdstirFullscreenActivity player = Robo.launch(activity, AdstirFullscreenActivity.class).get();
        events.await("start 2");
        events.await("finished 2");
        waitFor("the impression", () -> !server.hits("tr.vendor.example/video/reward/play?gid=2&nid=2").isEmpty());

        player.onBackPressed();
        events.await("close 2");
        assertTrue(player.isFinishing());
    }

    @Test
    public void adapterPluginLoadsShowsAndIsClicked() {
        AdstirInterstitial interstitial = load(4);
        events.await("load 4");
        // The plug-in's parameter joins the app id with instl, the string the interstitial factory
        // passed when creating it.
        waitFor("the adapter's init", () -> Network4Adapter.inits.contains("instl 2"));
        assertEquals("MEDIA-1 instl", Network4Adapter.last.parameter("app_id"));

        interstitial.show();
        events.await("start 4");
        waitFor("the impression", () -> !server.hits("tr.vendor.example/video/reward/play?gid=4&nid=4").isEmpty());

        // click and finish(false) drive the plug-in as its network would; the click reaches the
        // click listener and is tracked by a clk hit.
        Network4Adapter.last.click();
        events.await("click 4");
        waitFor("the transition", () -> !server.hits("tr.vendor.example/video/reward/clk?gid=4&nid=4").isEmpty());

        Network4Adapter.last.finish(false);
        events.await("close 4");
    }

    @Test
    @Config(qualifiers = "fa")
    public void trackingKeepsAsciiIdsOnAPersianDevice() {
        // The trailing ampersand keeps nid=4 from matching longer ids, and the count before
        // loading lets the wait see a new impression even when earlier tests left hits.
        String impression = "tr.vendor.example/video/reward/play?gid=4&nid=4&";
        int impressions = server.hits(impression).size();
        AdstirInterstitial interstitial = load(4);
        events.await("load 4");
        interstitial.show();
        waitFor("the impression", () -> server.hits(impression).size() > impressions);
        Network4Adapter.last.finish(false);
        events.await("close 4");
    }

    @Test
    public void missingAdapterIsRetriedWithoutItsNetworkThenFails() {
        load(3);
        events.await("failed 3");
        List<String> requests = distRequests(3);
        assertEquals(2, requests.size());
        assertFalse(requests.get(0).contains("excl_ids"));
        // The retry carries excl_ids, URL-encoded as 3%7C3, which the first request lacks; the
        // spot then fails after these two requests.
        assertTrue(requests.get(1).contains("excl_ids=3%7C3"));
    }

    @Test
    public void noAdFailsAtOnce() {
        load(20);
        events.await("failed 20");
        List<String> requests = distRequests(20);
        // A no-ad answer is not retried, so exactly one request reaches the server.
        assertEquals(1, requests.size());
    }

    @Test(expected = AdstirInterstitialException.class)
    public void anotherMediaIdThanInitsIsRefused() {
        new AdstirInterstitial(activity, "OTHER", 1);
    }
}
