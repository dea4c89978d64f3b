/*
 * Opens a URI with an Android intent, preferring a Chrome Custom Tab for HTML views when that
 * library is present. The six-argument send can also route http/https links through a redirect
 * tracking URL. It checks its inputs, gets the encrypted advertising ID asynchronously, and in the
 * callback either keeps the URI or uses the tracking URL from trackUrlGenerate. A timestamp in
 * shared preferences limits the app to one tracking redirect every seven days. Launch failures are
 * logged and never thrown.
 */
package com.jalreza.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

public class Intent {

    private static final String TIMESTAMP_LAST_TRACK = "adstir_timestamp_last_track";
    private static final String TIMESTAMP = "timestamp";
    // URL max length
    private static final int MAX_URL_LENGTH = 2048;
    /**
     * The placeholders, in order, are the ID type, the encoded ID, the encoded media ID, the spot
     * number, a random cache-busting number and the encoded destination URI.
     */
    private static final String TRACK_POINT_URL_FORMAT = "https://tr.ad-stir.com/rd?uid_type=%s&uid=%s&app_id=%s&spot_no=%d&cb=%d&r=%s";

    private Intent() {
    }

    public static final void send(Activity activity, String action, String uri, String mime) {

        try {

            android.content.Intent intent;

            /**
             * GoogleChromeCustomTabs
             */
            // check GoogleChromeCustomTabs is imported?
            boolean enable_gct = false;
            try {
                Log.d("Use Custom Tabs.");
                Class customTabsIntentClass = Class.forName("android.support.customtabs.CustomTabsIntent");
                if (customTabsIntentClass != null) {
                    enable_gct = true;
                }
            } catch (ClassNotFoundException e) {
                Log.i("If you import GoogleCustomTabs module, the load speed for ad will grow up.");
            }

            // Custom Tabs are used only for ACTION_VIEW with text/html on API 15 or later when the
            // library is present; every other case builds a plain intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                    && action == android.content.Intent.ACTION_VIEW
                    && mime != null && mime.equals("text/html")
                    && enable_gct) {
                GCTIntent.send(activity, uri);
            } else {
                intent = new android.content.Intent(action);
                // インテントで目的の uri を利用する
                if (mime == null) {
                    intent.setData(Uri.parse(uri));
                } else {
                    intent.setDataAndType(Uri.parse(uri), mime);
                }
                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                // Exceptions from here or from GCTIntent, such as no app to handle the intent or a
                // reflection failure, fall to the catch below and are only logged.
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            Log.d(e);
        }
    }



    public static final void send(Activity activity, final String action, final String uri, final String mime, final String mediaId, final int spotNo) {
        // only track http/https URI
        if (uri == null || !(uri.startsWith("http://") || uri.startsWith("https://"))) {
            send(activity, action, uri, mime);
            return;
        }

        // validate parameters
        if (mediaId == null || spotNo < 1) {
            send(activity, action, uri, mime);
            return;
        }
        GooglePlayId.getGooglePlayId(activity,
                new GooglePlayId.GooglePlayIdListenner() {
                    @Override
                    public void returnGooglePlayId(String googleId) {
                        // This callback runs on the ID lookup thread, so the activity is started
                        // from that background thread.
                        if (googleId == null) {
                            send(activity, action, uri, mime);
                        } else {
                            String trackPointUrl = trackUrlGenerate(activity, uri, mediaId, spotNo, googleId);
                            send(activity, action, trackPointUrl, mime);
                        }

                    }
                });
    }

    // トラックポイントのURlを生成し、URLを返す
    public static String trackUrlGenerate(Context context, String uri, String mediaId, int spotNo, String googleId) {
        String url = uri;
        long nowTime = System.currentTimeMillis();
        SharedPreferences pref = context.getSharedPreferences(TIMESTAMP_LAST_TRACK, Context.MODE_PRIVATE);

        // The default of 0 makes the first call always pass the seven-day check.
        long timestampLastTrack = pref.getLong(TIMESTAMP, 0);

        // indicates whether 7days are past since last tracking time
        // 7days equals 604800000ms
        if (nowTime - timestampLastTrack > 604800000) {
            String trackUrl;
            try {
                // nextInt(Integer.MAX_VALUE - 1) gives a cache buster in the range 0 to
                // Integer.MAX_VALUE - 2.
                Random r = new Random();
                trackUrl = String.format(Locale.US,
                        TRACK_POINT_URL_FORMAT,
                        "google",
                        URLEncoder.encode(googleId, "UTF-8"),
                        URLEncoder.encode(mediaId, "UTF-8"),
                        spotNo,
                        r.nextInt(Integer.MAX_VALUE - 1),
                        URLEncoder.encode(uri, "UTF-8"));
            } catch (Exception e) {
                Log.e(e);
                return url;
            }
            // If the tracking URL is longer than 2048 characters, the plain URI is used and the
            // timestamp is left unchanged, so the next call tries again.
            if (trackUrl.length() <= MAX_URL_LENGTH) {
                // commit() writes the timestamp synchronously before the tracking URL is returned.
                pref.edit().putLong(TIMESTAMP, nowTime).commit();
                url = trackUrl;
            }
        }

        return url;
    }
}
