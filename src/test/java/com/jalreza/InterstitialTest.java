package com.jalreza;

import static com.jalreza.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalreza.interstitial.AdstirInterstitial;
import com.jalreza.interstitial.AdstirInterstitialHtmlActivity;
import com.jalreza.interstitial.AdstirInterstitialListener;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import adserver.StubAdServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private static StubAdServer server;

    @BeforeClass
    public static void startServer() {
        server = Robo.server();
    }

    static class Events implements AdstirInterstitialListener {
        final List<String> events = new ArrayList<String>();

        public void onLoad(int spotNo) { events.add("load " + spotNo); }
        public void onFailed(int spotNo) { events.add("failed " + spotNo); }
        public void onStart(int spotNo) { events.add("start " + spotNo); }
        public void onStartFailed(int spotNo) { events.add("startFailed " + spotNo); }
        public void onFinished(int spotNo) { events.add("finished " + spotNo); }
        public void onClose(int spotNo) { events.add("close " + spotNo); }
    }

    @Test
    public void htmlAdLoadsShowsAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdstirInterstitial.init(activity, "MEDIA-1", new int[] {1, 2, 3});
        AdstirInterstitial interstitial = new AdstirInterstitial(activity, "MEDIA-1", 1);
        Events events = new Events();
        interstitial.setAdstirInterstitialListener(events);
        interstitial.load();
        waitFor("onLoad", () -> events.events.contains("load 1"));
        assertTrue(interstitial.canShow());

        interstitial.show();
        AdstirInterstitialHtmlActivity html = Robo.launch(activity, AdstirInterstitialHtmlActivity.class);
        waitFor("onStart", () -> events.events.contains("start 1"));
        waitFor("the impression beacon", () -> !server.hits("/track/html/imp").isEmpty());

        html.onBackPressed();
        waitFor("onClose", () -> events.events.contains("close 1"));
        assertTrue(html.isFinishing());
        assertFalse(interstitial.canShow());
        assertEquals(1, server.hits("/track/html/imp").size());
    }
}
