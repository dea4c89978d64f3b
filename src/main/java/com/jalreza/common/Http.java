/*
 * Builds endpoint URLs for the production or test host, builds query strings with JavaScript-style
 * percent encoding, and offers blocking GET and POST helpers. Each helper runs its request on a
 * separate thread and waits at most the timeout for it. HttpRunnable does the actual I/O and
 * stores the body, or null on any failure, and the calling method reads that field after join
 * returns. A cached WebView user-agent string can be passed as the User-Agent.
 */
package com.jalreza.common;

import android.content.Context;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class Http {
    /**
     * Filled on the first getUA call and then reused for the rest of the process.
     */
    private static String uaString = null;
    /**
     * A mutable static switch that the endpoint methods read on every call, so changing it affects
     * only URLs built afterwards.
     */
    public static boolean TEST = false;
    /** アドスターにアクセスする際に利用するドメイン */
    public static final String ADSTIR_DOMAIN = "https://api.ad-stir.com/";
    public static final String ADSTIR_TEST_DOMAIN = "https://test.ad-stir.com/sdk/";
    /** インタースティシャル表示用URL */
    public static final String ADSTIR_INTER() {
        String url = ADSTIR_DOMAIN + "inter/";
        if (TEST) {
            url = ADSTIR_TEST_DOMAIN + "inter/";
        }
        return url;
    }
    /** レポート送信用URL */
    public static final String ADSTIR_REPORT() {
        String url = ADSTIR_DOMAIN + "report/";
        if (TEST) {
            url = ADSTIR_TEST_DOMAIN + "report/";
        }
        return url;
    }
    /** SDK設定取得用URL */
    public static final String ADSTIR_SDKCONFIG() {
        String url = ADSTIR_DOMAIN + "sc/";
        if (TEST) {
            url = ADSTIR_TEST_DOMAIN + "sc/";
        }
        return url;
    }
    private Http() {
    }
    public static String encodeURIComponent(String str) {
        String result = null;
        try {
            // URLEncoder produces form encoding, and the replacements turn that into
            // encodeURIComponent output: "a b(c)!" first becomes "a+b%28c%29%21" and then
            // "a%20b(c)!".
            result = URLEncoder.encode(str, "UTF-8")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            result = str;
        }

        return result;
    }

    public static String getHttp(String urlString, int timeoutSecond, String useragent) {

        String res = null;

        try {
            HttpRunnable runnable = new HttpRunnable(urlString, timeoutSecond, useragent);
            Thread thread = new Thread(runnable);
            thread.start();
            // Waits at most timeoutSecond*1000 ms. The connection has separate connect and read
            // timeouts of the same length, so a slow request can outlast this wait and yield null
            // while the worker keeps running; timeoutSecond 0 waits with no limit.
            thread.join(timeoutSecond * 1000);
            // null covers timeout, interruption and request failure alike, and callers cannot tell
            // them apart.
            res = runnable.getResponse();
        } catch (InterruptedException e) {
            // at this case, to judge operation failed
        }

        return res;

    }

    public static String getHttpPost(String urlString, int timeoutSecond, String useragent, String data) {

        String res = null;

        try {
            HttpRunnable runnable = new HttpRunnable(urlString, timeoutSecond, useragent, data);
            Thread thread = new Thread(runnable);
            thread.start();
            thread.join(timeoutSecond * 1000);
            res = runnable.getResponse();
        } catch (InterruptedException e) {
            // at this case, to judge operation failed
        }

        return res;

    }

    /**
     * Requests each URL in turn on a new thread, ignoring the responses: for tracking beacons.
     */
    public static void getHttpInBackground(final List<String> urls, final int timeoutSecond, final String useragent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Requests run one after another, each waiting up to its timeout, so n URLs can
                // take about n × timeoutSecond seconds.
                for (String url : urls) {
                    getHttp(url, timeoutSecond, useragent);
                }
            }
        }).start();
    }

    public static String getUA(Context context) {
        if (uaString == null) {
            // Android requires a WebView to be created on a thread with a Looper, normally the
            // main thread, so the first call must come from such a thread.
            WebView view = new WebView(context);
            uaString = view.getSettings().getUserAgentString();
        }
        return uaString;
    }

    public static String makeURL(String baseURL, Map<String, String> params) {
        boolean firstFlg = true;
        // If the base already has a query string, parameters continue with "&": makeURL("x?a=1",
        // {b=2}) gives "x?a=1&b=2".
        if (baseURL.contains("?")) {
            firstFlg = false;
        }

        StringBuilder url = new StringBuilder();
        url.append(baseURL);

        // Parameters follow the map's iteration order, and an empty map returns baseURL unchanged.
        for (Iterator<Entry<String, String>> iterator = params.entrySet().iterator(); iterator.hasNext(); ) {

            if (firstFlg) {
                url.append("?");
                firstFlg = false;
            } else {
                url.append("&");
            }

            Map.Entry<String, String> entry = iterator.next();
            url.append(Http.encodeURIComponent(entry.getKey()));
            url.append("=");
            url.append(Http.encodeURIComponent(entry.getValue()));

        }

        return url.toString();
    }

    private static class HttpRunnable implements Runnable {

        private final String urlString;
        private final int timeoutSecond;
        private final String ua;
        private final String data;
        /**
         * Set by the constructor that was used: the four-argument form means POST, the
         * three-argument form means GET.
         */
        private final boolean post;
        /**
         * Written by the worker thread and read by the caller once join returns.
         */
        private String response;

        public HttpRunnable(String urlString, int timeoutSecond, String ua) {
            this.urlString = urlString;
            this.timeoutSecond = timeoutSecond;
            this.ua = ua;
            this.post = false;
            this.data = null;
        }

        public HttpRunnable(String urlString, int timeoutSecond, String ua, String data) {
            this.urlString = urlString;
            this.timeoutSecond = timeoutSecond;
            this.ua = ua;
            this.post = true;
            this.data = data;
        }

        public String getResponse() {
            return this.response;
        }

        @Override
        public void run() {

            BufferedReader br = null;
            String res;

            try {

                URL url = new URL(this.urlString);
                URLConnection conn = url.openConnection();

                conn.setConnectTimeout(this.timeoutSecond * 1000);
                conn.setReadTimeout(this.timeoutSecond * 1000);

                // For a non-HTTP URL, the user agent and the POST body are skipped and the URL is
                // only read.
                if (conn instanceof HttpURLConnection) {
                    HttpURLConnection httpConn = (HttpURLConnection) conn;
                    if (this.ua != null) {
                        httpConn.setRequestProperty("User-Agent", this.ua);
                    }

                    if (this.post) {
                        httpConn.setRequestMethod("POST");
                        httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                        OutputStream out = httpConn.getOutputStream();
                        // The body is written as given, in the platform default charset, so data
                        // must already be form-encoded.
                        OutputStreamWriter writer = new OutputStreamWriter(out);
                        writer.write(this.data);
                        writer.close();
                        out.close();
                    }
                }

                // getInputStream sends the request if it has not been sent yet and throws for
                // error statuses, which the catch block turns into null.
                br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuffer sb = new StringBuffer();
                String str;

                while ((str = br.readLine()) != null) {
                    sb.append(str);
                    // Each line keeps a trailing newline, unlike AdStirHttpClient.read, which
                    // drops them.
                    sb.append("\n");
                }

                res = sb.toString();

            } catch (Exception e) {
                res = null;
                // Every failure, not only a missing URL, is logged with this message.
                Log.e("URL Not Found : " + this.urlString);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
                }
            }

            this.response = res;
        }
    }

}
