/*
 * Performs one GET request with a fixed URL, timeout and optional headers, and wraps the status
 * code, header map and, only on HTTP 200, the UTF-8 body in an inner response object. The
 * constructor stores the three settings, and get() opens the connection, applies them, reads the
 * result and disconnects in its finally block. Every exception during the request is logged and
 * turned into a null return. Callers therefore get null for "no response" and a response with a
 * null body for any non-200 status.
 */
package com.jalreza.common;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * APIなどへのGETリクエストを実施する為のクラス
 */
public class AdStirHttpClient {
    private String url;
    /** IOタイムアウト(ms) */
    private int timeout; // IOタイムアウト(ms)
    /**
     * May be null or empty, in which case no extra request properties are set.
     */
    private HashMap<String, String> headers;

    /** constructor */
    public AdStirHttpClient(String url, int timeout, HashMap<String, String> headers) {
        this.setUrl(url);
        this.setTimeout(timeout);
        this.setHeaders(headers);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    private void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    private void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getUrl() {
        return url;
    }

    /**
     * 入力ストリーム全体を読み込み文字列に変換する
     */
    public String read(InputStream is) throws IOException {
        StringBuffer sb = new StringBuffer();
        // Lines are appended without separators, so line breaks in the body are dropped: "a\nb"
        // comes back as "ab".
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String str;

        while ((str = br.readLine()) != null) {
            sb.append(str);
        }

        // The stream is closed here only after a full read; if readLine throws, the exception
        // propagates to get(), whose finally block still disconnects.
        try {
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public AdStirHttpResponse get() {
        HttpURLConnection con = null;
        AdStirHttpResponse response = null;

        try {
            URL url = new URL(getUrl());
            con = (HttpURLConnection) url.openConnection();
            // Httpメソッドの設定
            con.setRequestMethod("GET");
            con.setInstanceFollowRedirects(true);
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);

            // Request properties must be set before getResponseCode(), because that call sends the
            // request.
            if (this.headers != null && this.headers.size() > 0) {
                for (String key : headers.keySet()) {
                    con.setRequestProperty(key, this.headers.get(key));
                }
            }

            response = new AdStirHttpResponse();
            response.setResponseCode(con.getResponseCode());
            response.setHeaders(con.getHeaderFields());

            // The second getResponseCode() call returns the status already received and does not
            // send the request again.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // レスポンスの読み込みを行なう
                response.setResponseBody(read(con.getInputStream()));
            }
        } catch (FileNotFoundException e) {
            // Logged at debug level with a configuration hint, unlike the other failures, which
            // are logged as errors.
            Log.d(e);
            Log.e("There may be an error in the setting. Check the ID and contact the AdStir if there is no problem.");
            return null;
        } catch (SSLException e) {
            Log.e(e);
            return null;
        } catch (ProtocolException e) {
            Log.e(e);
            return null;
        } catch (IOException e) {
            Log.e(e);
            return null;
        } catch (Exception e) {
            Log.e(e);
            return null;
        } finally {
            /**
             * HttpURLConnectionを切断する
             */
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }

        return response;
    }

    /**
     * A non-static inner class, so instances can only be created through an AdStirHttpClient
     * instance, as get() does.
     */
    public class AdStirHttpResponse {

        private int responseCode;
        private String responseBody;
        private Map<String, List<String>> responseHeaders;

        public List<String> getHeader(String name) {
            // Returns null when no header name matches; names are compared ignoring case, and the
            // first match wins.
            List<String> ret = null;

            for (String key : responseHeaders.keySet()) {
                if (key.equalsIgnoreCase(name)) {
                    ret = responseHeaders.get(key);
                    break;
                }
            }

            return ret;
        }

        public Map<String, List<String>> getHeaders() {
            return responseHeaders;
        }

        public String getResponseBody() {
            return responseBody;
        }

        public int getResponseCode() {
            return responseCode;
        }

        /**
         * Stores the map as given; getHeader() relies on it having been set.
         */
        public void setHeaders(Map<String, List<String>> headerFields) {
            responseHeaders = headerFields;
        }

        public void setResponseBody(String readResponseBody) {
            responseBody = readResponseBody;
        }

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }
    }
}
