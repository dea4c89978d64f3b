/*
 * Exercises the native ad against the local ad server. Each test builds an AdstirNativeAd for app
 * MEDIA-4 whose listener puts either the response or the string "failed" into one shared
 * reference, then runs the main looper until that reference is filled. The tests check the parsed
 * fields, image binding and byte loading, impression and click tracking, a script creative in a
 * web view, and failure on a spot whose answer has no creative.
 */
package com.jalreza;

import static com.jalreza.Robo.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.jalreza.nativead.AdstirNativeAd;
import com.jalreza.nativead.AdstirNativeAdListener;
import com.jalreza.nativead.AdstirNativeAdResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import adserver.StubAdServer;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    /**
     * Only the first four bytes of each loaded image, cut out by head, are compared with this.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};
    private StubAdServer server;
    private Activity activity;
    /**
     * Holds the listener's outcome, an AdstirNativeAdResponse on success or "failed"; JUnit makes
     * a new instance for each test, so it starts empty every time.
     */
    private final AtomicReference<Object> result = new AtomicReference<Object>();

    @Before
    public void setUp() {
        server = Robo.server();
        activity = Robo.activity();
    }

    private AdstirNativeAd request(int spotNo) {
        AdstirNativeAd ad = new AdstirNativeAd(activity, "MEDIA-4", spotNo);
        ad.setListener(new AdstirNativeAdListener() {
            public void onReceive(AdstirNativeAdResponse response) { result.set(response); }
            public void onFailed() { result.set("failed"); }
        });
        return ad;
    }

    private AdstirNativeAdResponse receive(AdstirNativeAd ad) {
        ad.getAd();
        waitFor("the native ad", () -> result.get() != null);
        // If the listener reported failure, this cast throws ClassCastException, so a test built
        // on receive fails here.
        return (AdstirNativeAdResponse) result.get();
    }

    private static byte[] head(byte[] bytes) {
        // An array shorter than four bytes comes back padded with zeros, so the comparison fails
        // rather than throwing.
        return Arrays.copyOf(bytes, 4);
    }

    @Test
    public void nativeAdIsReceivedBoundTrackedAndClicked() {
        AdstirNativeAd ad = request(1);
        ad.setImage(true);
        ad.setIcon(true);
        ad.setRating(true);
        ad.setLandingPageUrl(true);
        // The expected title "Native" is six characters long, the same length asked for here.
        ad.setTitleLength(6);
        AdstirNativeAdResponse response = receive(ad);
        assertEquals("Native", response.getTitle());
        assertEquals("The description of spot 1", response.getDescription());
        assertEquals("Install now", response.getCta());
        assertEquals(4.5, response.getRating(), 0);
        assertEquals("http://ad.ad-stir.com/lp/native?app_id=MEDIA-4&spot_no=1", response.getLandingPageUrl());
        assertTrue(response.getIcon().startsWith("data:image/png;base64,"));

        ImageView icon = new ImageView(activity);
        ImageView image = new ImageView(activity);
        response.bindIconToImageView(activity, icon);
        response.bindImageToImageView(activity, image);
        waitFor("the bound images", () -> icon.getDrawable() != null && image.getDrawable() != null);
        AtomicReference<byte[]> iconBytes = new AtomicReference<byte[]>();
        AtomicReference<byte[]> imageBytes = new AtomicReference<byte[]>();
        response.setOnLoadIconListener(new AdstirNativeAdResponse.AdstirLoadIconListener() {
            public void onLoad(byte[] bytes) { iconBytes.set(bytes); }
            public void onFailed() { }
        });
        response.setOnLoadImageListener(new AdstirNativeAdResponse.AdstirLoadImageListener() {
            public void onLoad(byte[] bytes) { imageBytes.set(bytes); }
            public void onFailed() { }
        });
        response.getIconAsBytes();
        response.getImageAsBytes();
        waitFor("the image bytes", () -> iconBytes.get() != null && imageBytes.get() != null);
        assertArrayEquals(PNG, head(iconBytes.get()));
        assertArrayEquals(PNG, head(imageBytes.get()));

        response.impression();
        waitFor("the impression", () -> !server.hits("ad.ad-stir.com/track/native/imp?app_id=MEDIA-4&spot_no=1").isEmpty());
        response.click();
        // peek leaves the intent queued so the next line can take it.
        waitFor("the landing page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertTrue(landing.getDataString(), landing.getDataString().startsWith("https://tr.ad-stir.com/rd?uid_type=google&uid="));
        assertTrue(landing.getDataString().endsWith("&r=" + "http%3A%2F%2Fad.ad-stir.com%2Flp%2Fnative%3Fapp_id%3DMEDIA-4%26spot_no%3D1"));
    }

    @Test
    public void scriptCreativeLoadsOnImpressionAndRunsItsClickScript() throws Exception {
        AdstirNativeAdResponse response = receive(request(2));
        response.impression();
        // The script creative has no public accessor, so reflection reads the response's private
        // creative field and then that object's wv field, which holds its web view.
        Field creative = AdstirNativeAdResponse.class.getDeclaredField("creative");
        creative.setAccessible(true);
        Object run = creative.get(response);
        Field page = run.getClass().getDeclaredField("wv");
        page.setAccessible(true);
        // The web view exists only after the impression has been handled on the main looper; the
        // lambda wraps IllegalAccessException because BooleanSupplier cannot throw checked
        // exceptions.
        waitFor("the script page", () -> {
            try {
                return page.get(run) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        WebView view = (WebView) page.get(run);
        String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<div id=\"ad\">Native ad for MEDIA-4</div><script>new Image().src="));

        response.click();
        // The click runs as a javascript: URL that sets location.href to the landing page inside
        // try/catch, which swallows any script error.
        waitFor("the click script", () -> shadowOf(view).getLastLoadedUrl() != null);
        assertEquals("javascript:try{location.href='http://ad.ad-stir.com/lp/native?app_id=MEDIA-4&spot_no=2';}catch(e){}",
                shadowOf(view).getLastLoadedUrl());
        response.destroy();
        // destroy drops the web view, leaving the field null.
        assertNull(page.get(run));
    }

    @Test
    public void answerWithoutCreativeFails() {
        // Spot 3's answer carries no creative, so onFailed is the outcome the wait expects.
        request(3).getAd();
        waitFor("onFailed", () -> "failed".equals(result.get()));
    }
}
