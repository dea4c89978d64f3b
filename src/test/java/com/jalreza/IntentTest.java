/*
 * Checks com.jalreza.common.Intent.send, which hands URIs to other apps. A non-page URI goes out
 * as a plain intent whose flags are just FLAG_ACTIVITY_NEW_TASK. A text/html page goes to the
 * com.android.chrome package. A page sent with a media id and spot may first pass through the
 * tr.ad-stir.com redirect. opened waits for the next started activity and removes it, so each send
 * is checked in turn.
 */
package com.jalreza;

import static com.jalreza.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class IntentTest {
    private static final String PAGE = "http://ad.vendor.example/lp";
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robo.activity();
    }

    private android.content.Intent opened() {
        waitFor("the opened page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void plainUrisOpenInANewTaskAndPagesInCustomTabs() {
        Intent.send(activity, android.content.Intent.ACTION_DIAL, "tel:0123", null);
        android.content.Intent dial = opened();
        assertEquals(android.content.Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123", dial.getDataString());
        // assertEquals on the whole flag value shows that no other flag is added to the plain
        // intent.
        assertEquals(android.content.Intent.FLAG_ACTIVITY_NEW_TASK, dial.getFlags());

        Intent.send(activity, android.content.Intent.ACTION_VIEW, PAGE, "text/html");
        android.content.Intent tab = opened();
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals(PAGE, tab.getDataString());
    }

    @Test
    public void landingPageGoesThroughTheTrackingRedirectOnceAWeek() throws Exception {
        Intent.send(activity, android.content.Intent.ACTION_VIEW, PAGE, "text/html", "MEDIA-8", 3);
        Uri redirect = opened().getData();
        assertEquals("https://tr.ad-stir.com/rd", redirect.getScheme() + "://" + redirect.getHost() + redirect.getPath());
        // uid is the advertising id run through GooglePlayId.encodeAES, and r carries the original
        // page.
        String id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        assertEquals(GooglePlayId.encodeAES(id), redirect.getQueryParameter("uid"));
        assertEquals("MEDIA-8", redirect.getQueryParameter("app_id"));
        assertEquals("3", redirect.getQueryParameter("spot_no"));
        assertEquals(PAGE, redirect.getQueryParameter("r"));

        // A second send right after the first goes straight to the page, skipping the redirect.
        Intent.send(activity, android.content.Intent.ACTION_VIEW, PAGE, "text/html", "MEDIA-8", 3);
        assertEquals(PAGE, opened().getDataString());
    }

    /**
     * Under a Persian locale, spot_no and the cb value must still be written in ASCII digits.
     */
    @Test
    @Config(qualifiers = "fa")
    public void trackingRedirectKeepsAsciiDigitsOnAPersianDevice() {
        Intent.send(activity, android.content.Intent.ACTION_VIEW, PAGE, "text/html", "MEDIA-8", 3);
        Uri redirect = opened().getData();
        assertEquals("3", redirect.getQueryParameter("spot_no"));
        assertTrue(redirect.getQueryParameter("cb"), redirect.getQueryParameter("cb").matches("[0-9]+"));
    }

    @Test
    public void limitAdTrackingOrNoSpotOpensThePagePlainly() {
        // Spot 0 skips the redirect, even though a media id is given.
        Intent.send(activity, android.content.Intent.ACTION_VIEW, PAGE, "text/html", "MEDIA-8", 0);
        assertEquals(PAGE, opened().getDataString());

        // With limit-ad-tracking stored in the advertising-id preferences, a valid spot also skips
        // the redirect; encodeAES of null gives null.
        activity.getSharedPreferences(AdvertisingIdClient.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(AdvertisingIdClient.LIMIT_AD_TRACKING, true).commit();
        Intent.send(activity, android.content.Intent.ACTION_VIEW, PAGE, "text/html", "MEDIA-8", 3);
        assertEquals(PAGE, opened().getDataString());
        assertNull(GooglePlayId.encodeAES(null));
    }
}
