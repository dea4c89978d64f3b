/*
 * Exercises incentivized video ads for app MEDIA-3 spot 2. setUp fetches one VAST answer over HTTP
 * and parses it into an AdstirVideo that load hands to each ad. Each test shows the ad, starts
 * AdstirFullscreenActivity as the system would, then waits on the listener's recorded events and
 * on tracking hits under TRACK, and checks the player's views found by find. The tests cover
 * caching and the single show, the viewer's controls, closing while playing, and a download
 * failure confined to its own ad.
 */
package com.jalreza;

import static com.jalreza.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.jalreza.common.Http;
import com.jalreza.videoincentive.AdstirFullscreenActivity;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAd;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAdListener;
import com.jalreza.videoincentive.AdstirVideo;
import com.jalreza.videoincentive.AdstirVideoCache;
import com.jalreza.videoincentive.AdstirVideoIncentivizedError;
import com.jalreza.videoincentive.AdstirVideoParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import adserver.StubAdServer;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private static final String TRACK = "tr.videoads.example/track/";
    private StubAdServer server;
    private Activity activity;
    private String answer;
    private AdstirVideo video;
    /**
     * Each callback appends its name, with the error or result where there is one, such as
     * "fetchedFailed NETWORK_ERROR" or "incentivized true".
     */
    private final List<String> events = new ArrayList<String>();

    private final AdstirIncentivizedVideoAdListener listener = new AdstirIncentivizedVideoAdListener() {
        public void onFetched(AdstirIncentivizedVideoAd ad) { events.add("fetched"); }
        public void onFetchedFailed(AdstirVideoIncentivizedError error) { events.add("fetchedFailed " + error); }
        public void onVideoStarted() { events.add("started"); }
        public void onVideoStartFailed(AdstirVideoIncentivizedError error) { events.add("startFailed " + error); }
        public void onVideoCompleted() { events.add("completed"); }
        public void onShow() { events.add("show"); }
        public void onHide() { events.add("hide"); }
        public void onIncentivized(boolean result) { events.add("incentivized " + result); }
        public void onClose() { events.add("close"); }
    };

    @Before
    public void setUp() throws Exception {
        server = Robo.server();
        activity = Robo.activity();
        // Fetched directly rather than through an ad, so the tests hold the parsed video and can
        // change its media URL before loading.
        answer = Http.getHttp("http://ad.videoads.example/video/reward/dist?app_id=MEDIA-3&spot_no=2&cb=1", 30, null);
        video = AdstirVideoParser.parse(activity, answer);
    }

    private AdstirIncentivizedVideoAd load(boolean clickable, boolean closable) {
        AdstirIncentivizedVideoAd ad = new AdstirIncentivizedVideoAd(activity, "MEDIA-3", 2);
        ad.setAdstirIncentivizedVideoAdListener(listener);
        ad.setClickable(clickable);
        ad.setClosable(closable);
        ad.load(video);
        return ad;
    }

    private void await(String event) {
        waitFor(event, () -> events.contains(event));
    }

    private void awaitHit(String path) {
        // For "vast/imp" the server is asked for hits on
        // tr.videoads.example/track/vast/imp?app_id=MEDIA-3.
        waitFor(path, () -> !server.hits(TRACK + path + "?app_id=MEDIA-3").isEmpty());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Searches depth-first in child order and returns the first match; a non-null text casts
        // the view to Button, so text may be given only when looking for buttons.
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void videoIsCachedShownOnItsOwnAndShownOnce() {
        // Emptying the cache first makes the isCached check after fetched prove that this load
        // stored the file.
        assertTrue(AdstirVideoCache.deleteAll(activity));
        assertFalse(AdstirVideoCache.isCached(activity, video.getMediaUrl()));
        AdstirIncentivizedVideoAd ad = load(false, true);
        await("fetched");
        assertTrue(AdstirVideoCache.isCached(activity, video.getMediaUrl()));

        // A 2000 ms video plays to its end within about twenty looper turns.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        assertTrue(ad.show());
        AdstirFullscreenActivity player = Robo.launch(activity, AdstirFullscreenActivity.class).get();
        await("started");
        await("completed");
        await("incentivized true");
        for (String path : new String[] {"vast/imp", "vast/start", "vast/firstQuartile", "vast/midpoint", "vast/thirdQuartile",
                "vast/progress", "vast/complete", "card/creativeView"}) {
            awaitHit(path);
        }
        assertEquals(View.VISIBLE, find(player.getWindow().getDecorView(), WebView.class, null).getVisibility());

        player.onBackPressed();
        await("close");
        // The ad shows once: a second show returns false and reports INTERNAL_ERROR through
        // onVideoStartFailed.
        assertFalse(ad.show());
        await("startFailed INTERNAL_ERROR");
        assertTrue(AdstirVideoCache.deleteAll(activity));
        assertFalse(AdstirVideoCache.isCached(activity, video.getMediaUrl()));
    }

    @Test
    public void playerAnswersTheViewersControls() {
        AdstirIncentivizedVideoAd ad = load(true, false);
        await("fetched");
        // A 60000 ms video keeps playing while the controls are tried; completed comes only after
        // some six hundred 100 ms turns.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ad.show();
        ActivityController<AdstirFullscreenActivity> controller = Robo.launch(activity, AdstirFullscreenActivity.class);
        AdstirFullscreenActivity player = controller.get();
        View screen = player.getWindow().getDecorView();
        await("started");

        // not closable: neither a close button nor the back key while it plays
        assertEquals(View.GONE, find(screen, Button.class, "Close").getVisibility());
        player.onBackPressed();
        assertFalse(player.isFinishing());

        find(screen, Button.class, "Mute").performClick();
        awaitHit("vast/mute");
        // After Mute is clicked a button labeled "Unmute" is present, and clicking it tracks
        // vast/unmute.
        find(screen, Button.class, "Unmute").performClick();
        awaitHit("vast/unmute");
        // Pausing the activity tracks vast/pause and calls onHide, which the check below confirms.
        controller.pause();
        awaitHit("vast/pause");
        controller.resume();
        awaitHit("vast/resume");
        assertTrue(events.contains("hide"));

        // Tapping the video surface opens the click-through because the ad was loaded clickable;
        // its URL carries lp/video percent-encoded as lp%2Fvideo.
        find(screen, SurfaceView.class, null).performClick();
        waitFor("the click through", () -> shadowOf(player).peekNextStartedActivity() != null);
        Intent click = shadowOf(player).getNextStartedActivity();
        assertTrue(click.getDataString(), click.getDataString().contains("lp%2Fvideo"));

        await("completed");
        WebView card = find(screen, WebView.class, null);
        // A link loaded in the end card is taken over by the player's WebViewClient, which returns
        // true and tracks card/click.
        assertTrue(shadowOf(card).getWebViewClient().shouldOverrideUrlLoading(card, "http://ad.videoads.example/lp/card"));
        awaitHit("card/click");
        // Once the video has completed, back closes the player even though the ad is not closable.
        player.onBackPressed();
        await("close");
        assertTrue(player.isFinishing());
    }

    @Test
    public void closingWhilePlayingCancelsTheRewardAndTracksNoPause() throws Exception {
        AdstirIncentivizedVideoAd ad = load(false, true);
        await("fetched");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ad.show();
        ActivityController<AdstirFullscreenActivity> controller = Robo.launch(activity, AdstirFullscreenActivity.class);
        await("started");
        // Counts the pause hits before closing, so the check at the end sees whether closing added
        // one.
        int pauses = server.hits(TRACK + "vast/pause").size();

        find(controller.get().getWindow().getDecorView(), Button.class, "Close").performClick();
        // The controller's pause after the close must not track vast/pause; the one-second sleep
        // gives any such request time to reach the server.
        controller.pause().stop().destroy();
        await("incentivized false");
        await("close");
        Thread.sleep(1000);
        assertEquals(pauses, server.hits(TRACK + "vast/pause").size());
    }

    @Test
    public void videoThatCannotBeDownloadedFailsOnlyItsOwnAdAndAnAdWithoutListenerShowsAgain() throws Exception {
        AdstirIncentivizedVideoAd quiet = new AdstirIncentivizedVideoAd(activity, "MEDIA-3", 2);
        // Parsed separately from video, so changing video's media URL below leaves the quiet ad's
        // file untouched.
        AdstirVideo quietVideo = AdstirVideoParser.parse(activity, answer);
        quiet.setClosable(true);
        quiet.load(quietVideo);
        // This file cannot be downloaded, so only the ad with the listener fails, with
        // NETWORK_ERROR.
        video.setMediaUrl("http://ad.videoads.example/files/none.mp4");
        load(false, false);
        await("fetchedFailed NETWORK_ERROR");

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // show returns false until the quiet ad's file is ready, so the wait keeps calling it
        // until it returns true.
        waitFor("the quiet ad's video", quiet::show);
        // The quiet ad has no listener, so the list holds only the other ad's failure.
        assertEquals(List.of("fetchedFailed NETWORK_ERROR"), events);
        Robo.launch(activity, AdstirFullscreenActivity.class).get().onBackPressed();
        quiet.load(quietVideo);
        // Loading the same video again after its close makes the quiet ad showable a second time.
        waitFor("the quiet ad's second show", quiet::show);
    }
}
