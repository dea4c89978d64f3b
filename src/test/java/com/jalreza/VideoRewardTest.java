/*
 * Runs video rewards for app MEDIA-2 through the listener from InterstitialTest, waiting on names
 * such as "reward 2", the callback plus the spot number. Spot 2 plays a VAST video in
 * AdstirFullscreenActivity started as the system would. Spot 4 goes to Network4Adapter, whose
 * static last instance the test drives by hand to click, reward and leave tracking URLs unsent.
 */
package com.jalreza;

import static com.jalreza.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.jalreza.interstitial.mediationadapter.AdapterBase;
import com.jalreza.interstitial.mediationadapter.Network4Adapter;
import com.jalreza.videoincentive.AdstirFullscreenActivity;
import com.jalreza.videoreward.AdstirVideoReward;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import adserver.StubAdServer;

@RunWith(RobolectricTestRunner.class)
public class VideoRewardTest {
    private static final String STORED = "tr.videoads.example/track/adapter/reward";
    private static final String UNSENT = "tr.videoads.example/unknown/adapter/reward";

    private StubAdServer server;
    private Activity activity;
    private final InterstitialTest.Events events = new InterstitialTest.Events();

    @Before
    public void setUp() {
        server = Robo.server();
        activity = Robo.activity();
        // init names spots 2 and 4 before any AdstirVideoReward is built for them.
        AdstirVideoReward.init(activity, "MEDIA-2", new int[] {2, 4});
    }

    private AdstirVideoReward load(int spotNo) {
        AdstirVideoReward reward = new AdstirVideoReward(activity, "MEDIA-2", spotNo);
        reward.setAdstirVideoRewardListener(events);
        reward.load();
        events.await("load " + spotNo);
        return reward;
    }

    @Test
    public void vastVideoRewardsAfterAFullPlay() {
        // A 2000 ms file ends after about twenty 100 ms turns of the main looper, so the play
        // reaches finished and reward.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AdstirVideoReward reward = load(2);
        assertEquals("coin", reward.getRewardCurrency());
        assertEquals("20", reward.getRewardAmount());

        reward.showRewardVideo();
        AdstirFullscreenActivity player = Robo.launch(activity, AdstirFullscreenActivity.class).get();
        events.await("start 2");
        events.await("finished 2");
        events.await("reward 2");
        waitFor("the impression", () -> !server.hits("tr.videoads.example/video/reward/play?gid=2&nid=2").isEmpty());

        player.onBackPressed();
        events.await("close 2");
    }

    @Test
    public void videoThatCannotPlayCancelsTheReward() {
        // Unlike the test above, this one sets no media info for the file, so the player cannot
        // play it and the reward is canceled.
        AdstirVideoReward reward = load(2);
        reward.showRewardVideo();
        AdstirFullscreenActivity player = Robo.launch(activity, AdstirFullscreenActivity.class).get();
        events.await("rewardCanceled 2");

        player.onBackPressed();
        events.await("close 2");
        assertFalse(events.events.contains("finished 2"));
        assertFalse(events.events.contains("reward 2"));
    }

    @Test
    public void adapterRewardIsTrackedAndItsUnsentUrlsAreSentAgain() {
        AdstirVideoReward reward = load(4);
        reward.showRewardVideo();
        events.await("start 4");
        // Network4Adapter.last is the adapter that load(4) created; finish calls its callbacks in
        // the order reward, finished, close, which the awaits below follow.
        Network4Adapter.last.click();
        Network4Adapter.last.finish(true, "http://" + STORED, "http://" + UNSENT);
        events.await("reward 4");
        events.await("finished 4");
        events.await("close 4");
        for (String track : new String[] {"play", "clk", "fin"}) {
            waitFor(track, () -> !server.hits("tr.videoads.example/video/reward/" + track + "?gid=4&nid=4").isEmpty());
        }

        // the next ad request sends the stored URLs first; only the one that failed is kept
        reward.load();
        waitFor("the stored URLs", () -> server.hits(UNSENT).size() == 1 && server.hits(STORED).size() == 1);
        // A further resend hits UNSENT again, taking it from 1 to 2 hits, while STORED stays at 1
        // because it is no longer stored after its first send.
        AdapterBase.hitStoredTrackUrl(activity);
        assertEquals(2, server.hits(UNSENT).size());
        assertEquals(1, server.hits(STORED).size());
    }
}
