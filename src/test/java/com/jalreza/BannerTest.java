package com.jalreza;

import static com.jalreza.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalreza.common.Dip;
import com.jalreza.webview.AdstirMraidView;
import com.jalreza.webview.MraidWebView;
import com.jalreza.webview.mediationadapter.BannerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    private Activity activity;
    private final List<String> events = new ArrayList<String>();

    private final AdstirMraidView.Listener listener = new AdstirMraidView.Listener() {
        public void init(AdstirMraidView view) { events.add("init"); }
        public void onPresentAdScreen(AdstirMraidView view) { events.add("present"); }
        public void onDismissAdScreen(AdstirMraidView view) { events.add("dismiss"); }
        public void onLeaveApplication(AdstirMraidView view) { events.add("leave"); }
    };

    @Before
    public void setUp() {
        Robo.server();
        activity = Robo.activity();
    }

    /**
     * Returns the first MraidWebView among the banner's children, or null while there is none, as
     * after a screen-off stop.
     */
    private static MraidWebView page(AdstirMraidView banner) {
        for (int i = 0; i < banner.getChildCount(); i++) {
            if (banner.getChildAt(i) instanceof MraidWebView) {
                return (MraidWebView) banner.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Null until a page exists and has loaded data; tests compare the returned object by identity
     * to see that a new load happened.
     */
    private static ShadowWebView.LoadDataWithBaseURL loaded(AdstirMraidView banner) {
        return page(banner) == null ? null : shadowOf(page(banner)).getLastLoadDataWithBaseURL();
    }

    /** Puts the banner on screen and waits for its first page. */
    private MraidWebView show(AdstirMraidView banner) {
        banner.setListener(listener);
        activity.setContentView(banner);
        waitFor("the ad page", () -> loaded(banner) != null);
        return page(banner);
    }

    /** The page's adstir:// call, as its script makes it. */
    private static void call(MraidWebView page, String function, Object... parameters) throws Exception {
        JSONObject json = new JSONObject().put("function", function).put("parameters", new JSONArray(parameters));
        shadowOf(page).getWebChromeClient().onJsAlert(page, "about:blank", "adstir://" + json, new JsResult(result -> { }));
    }

    @Test
    public void bannerFromCodeLoadsItsPageRefreshesAndStopsOffScreen() {
        // Media MEDIA-5, spot 1, a 320x50 size and 30, which appears in the page data as interval;
        // a later new load is awaited below.
        AdstirMraidView banner = new AdstirMraidView(activity, "MEDIA-5", 1, AdstirMraidView.AdSize.Size320x50, 30);
        show(banner);
        ShadowWebView.LoadDataWithBaseURL first = loaded(banner);
        // The page is loaded as data with the SDK host as its base URL, so its relative resources
        // resolve against that host.
        assertEquals("http://android.sdk.ad-stir.com/", first.baseUrl);
        // The page embeds the request JSON: app id, spot, interval, an id entry named google with
        // a uid, and the full list of functions the page may call.
        for (String part : new String[] {"\"app_id\":\"MEDIA-5\"", "\"ad_spot\":1", "\"interval\":30", "\"id\":\"google\",\"uid\":\"",
                "\"supported_functions\":[\"init\",\"useMraid\",\"resize\",\"openModalThisWebView\",\"openModalNewWebView\","
                        + "\"openBrowser\",\"openVideo\",\"closeWebView\",\"reload\",\"awakeNative\""}) {
            assertTrue(part, first.data.contains(part));
        }

        waitFor("the refresh", () -> loaded(banner) != first);

        // SCREEN_OFF removes the web view and USER_PRESENT loads a page again, so each wait checks
        // one side of that pair.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor("the stop", () -> page(banner) == null);
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        waitFor("the start", () -> loaded(banner) != null);

        // Replacing the content view takes the banner off screen, after which it drops all its
        // children.
        activity.setContentView(new FrameLayout(activity));
        waitFor("leaving the screen", () -> banner.getChildCount() == 0);
    }

    @Test
    public void bannerFromLayoutAttributes() {
        // The banner layout gives media MEDIA-5, spot 2, interval 45 and a width that reaches the
        // web view as 300 dp in pixels.
        int layout = activity.getResources().getIdentifier("banner", "layout", activity.getPackageName());
        AdstirMraidView banner = (AdstirMraidView) LayoutInflater.from(activity).inflate(layout, null);
        MraidWebView page = show(banner);
        String data = loaded(banner).data;
        assertTrue(data, data.contains("\"app_id\":\"MEDIA-5\"") && data.contains("\"ad_spot\":2") && data.contains("\"interval\":45"));
        assertEquals(Dip.dipToPx(activity, 300), page.getLayoutParams().width);

        // A layout without a spot leaves the banner with no children, even after the main looper
        // has run its queued work.
        int withoutSpot = activity.getResources().getIdentifier("banner_without_spot", "layout", activity.getPackageName());
        AdstirMraidView idle = (AdstirMraidView) LayoutInflater.from(activity).inflate(withoutSpot, null);
        activity.setContentView(idle);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, idle.getChildCount());
    }

    @Test
    public void mraidScriptThatCannotBeFetchedIsLeftToThePage() throws Exception {
        MraidWebView page = show(new AdstirMraidView(activity, "MEDIA-5", 1, AdstirMraidView.AdSize.Size320x50, 0));
        WebViewClient client = shadowOf(page).getWebViewClient();
        // WebView asks for a page's resources on a thread of its own
        Future<WebResourceResponse> script = Executors.newSingleThreadExecutor()
                .submit(() -> client.shouldInterceptRequest(page, "http://android.sdk.ad-stir.com/mraid.js"));
        // A null result leaves mraid.js for the WebView to load itself; the 30-second bound keeps
        // a hanging fetch from stalling the test.
        assertNull(script.get(30, TimeUnit.SECONDS));
    }

    @Test
    public void pageCallsOpenAndCloseTheAdScreen() throws Exception {
        AdstirMraidView banner = new AdstirMraidView(activity, "MEDIA-5", 1, AdstirMraidView.AdSize.Size320x50, 0);
        MraidWebView page = show(banner);
        // The page is marked finished by hand before any calls are made.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://android.sdk.ad-stir.com/");

        // init reaches the listener as init and is answered with a setViewable script loaded into
        // the page.
        call(page, "init");
        assertEquals(List.of("init"), events);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:window.adstir_mraid_connector.setViewable("));
        // resize takes width and height in dp; 250 becomes the web view's height in pixels.
        call(page, "resize", "300", "250");
        assertEquals(Dip.dipToPx(activity, 250), page.getLayoutParams().height);

        // openModalThisWebView moves this same web view into a shown dialog, away from the banner;
        // a back press sends returnInline1WV to the page, and closeWebView puts the view back into
        // the banner.
        call(page, "openModalThisWebView", "320", "480");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotSame(banner, page.getParent());
        dialog.onBackPressed();
        assertEquals("javascript:window.adstir_mraid_connector.returnInline1WV();", shadowOf(page).getLastLoadedUrl());
        call(page, "closeWebView");
        assertSame(banner, page.getParent());

        // openModalNewWebView opens a second dialog for the URL, and closeWebView now hides that
        // dialog instead.
        call(page, "openModalNewWebView", "320", "480", "1", "http://ad.vendor.example/lp/modal");
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        call(page, "closeWebView");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // links of an MRAID ad stay in its page
        call(page, "useMraid");
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://ad.vendor.example/lp/inline"));
        // Each of the two modals adds one present, and the closing steps between them add the
        // dismiss events.
        assertEquals(List.of("init", "present", "dismiss", "dismiss", "present", "dismiss", "dismiss"), events);
    }

    @Test
    public void pageCallsLeaveReloadAndAwakeNative() throws Exception {
        AdstirMraidView banner = new AdstirMraidView(activity, "MEDIA-5", 1, AdstirMraidView.AdSize.Size320x50, 0);
        MraidWebView page = show(banner);

        // openVideo and openBrowser each start an activity and report leave;
        // getNextStartedActivity removes the video intent, so the second wait sees the browser's
        // intent.
        call(page, "openVideo", "http://ad.vendor.example/files/video.mp4");
        waitFor("the video", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("video/mp4", shadowOf(activity).getNextStartedActivity().getType());
        call(page, "openBrowser", "http://ad.vendor.example/lp/banner");
        waitFor("the browser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(List.of("leave", "leave"), events);

        // reload loads the page again with the given value as reload_parameter in its data.
        call(page, "reload", "7");
        assertTrue(loaded(banner).data.contains("\"reload_parameter\":\"7\""));

        // An awakeNative class that cannot be created makes the banner load the fallback HTML.
        call(page, "awakeNative", "", new JSONObject().put("class", "Missing").put("params", new JSONObject()).put("fallback", "<p>fallback</p>"));
        assertTrue(loaded(banner).data.contains("<p>fallback</p>"));

        // With the BannerAdapter test plug-in, the web view is hidden and the plug-in's view is
        // added as the last child, showing native 320; a click on the plug-in is reported as
        // leave.
        call(page, "awakeNative", "", new JSONObject().put("class", "BannerAdapter")
                .put("params", new JSONObject().put("text", "native")).put("fallback", "<p>fallback</p>"));
        assertEquals(View.GONE, page.getVisibility());
        TextView adapterView = (TextView) banner.getChildAt(banner.getChildCount() - 1);
        assertEquals("native 320", adapterView.getText().toString());
        BannerAdapter.last.click();
        assertEquals(List.of("leave", "leave", "leave"), events);
    }
}
