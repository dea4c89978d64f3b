/*
 * Loads and shows interstitial ads for one spot, either through a mediation adapter, a VAST video
 * ad or an HTML ad. A static init call first sets the endpoint and user agent, then fetches the
 * advertising id and requests the init response, retrying on null responses. After that, load()
 * starts a thread that waits for that init response, posts getDist() to a handler, and GetDistTask
 * fetches and parses an ad. onReceive then picks one ad kind, and that ad's listener events come
 * back through onLoad, onFailed, onStart, onFinished and onClose. Failures reload with the failed
 * network excluded, up to MAX_RETRY_COUNT times. endPoint, adid, userAgent, appVer, location and
 * isPlaying are static, so every instance shares them.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.jalreza.common.AdStirHttpClient;
import com.jalreza.common.AndroidManifest;
import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.interstitial.mediationadapter.AdapterBase;
import com.jalreza.interstitial.mediationadapter.AdapterFactory;
import com.jalreza.interstitial.mediationadapter.AdapterListener;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAd;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAdListener;
import com.jalreza.videoincentive.AdstirVideoIncentivizedError;
import com.jalreza.videoincentive.AdstirVideoParser;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.jalreza.videoreward.AdstirVideoRewardStaticParams;
import com.jalreza.webview.MraidWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief　<b>インタースティシャル広告の取得(LOAD)と表示(SHOW)を制御するクラス</b>
 */
public class AdstirInterstitial {
    /**
     * Read only by init, where EndPoint.change turns it into the endpoint set, so it must be set
     * before init to have any effect.
     */
    public static int TEST = EndPoint.PRODUCTION;

    protected Activity activity;
    protected int spotNo;
    protected String mediaId;

    /**
     * Bounds both the init request retries and the consecutive dist failures that onFailed retries
     * before it reports a failure.
     */
    protected static final int MAX_RETRY_COUNT = 10;
    /**
     * Milliseconds, so 30000 is 30 s, passed to every HTTP client here.
     */
    protected static final int TIMEOUT = 30*1000;

    /**
     * Null until init runs; impression, incentive and transition check for null, but getDist
     * dereferences it directly.
     */
    protected static EndPointBase endPoint;

    /**
     * Static, so setMediaUserID affects all instances; it is sent as "muid" on each dist request
     * and handed to adapter init.
     */
    protected static String userId;
    /**
     * Written inside initLock by the Google Play id callback; while it is null the "uid" and
     * "uid_type" parameters are left out of both URLs.
     */
    protected static String adid;
    protected static String appVer;
    protected static String userAgent;

    /**
     * Recorded by init and compared by the constructor, so init must run before any instance is
     * built.
     */
    protected static String initialMediaId;

    /**
     * Static, so an ad playing from one instance makes show() on any other instance report
     * onStartFailed until close, finish, start failure or resume clears it.
     */
    protected static boolean isPlaying = false;

    /**
     * Rebuilt on each load() from excludePermanently, then extended by onFailed with "nid|gid" of
     * each failed response; sent as excl_ids.
     */
    protected ArrayList<String> excludes = new ArrayList<String>();
    protected static Location location;

    protected ArrayList<String> excludePermanently = new ArrayList<String>();
    /**
     * Comma list of ad kinds the SDK accepts, sent in both the init and dist requests.
     */
    protected static String supports = "med,vast,html";

    /**
     * Serializes init callbacks, so two init calls cannot interleave their adid writes and
     * blocking requests.
     */
    protected static Object initLock = new Object();

    protected AdstirIncentivizedVideoAd aiva;
    protected AdstirInterstitialHtmlAd aiia;
    protected AdapterBase adapter;
    protected AdapterListener adapterListener;

    /**
     * load sets isLoading; onLoad clears it and sets canShow; onFailed clears both; onClose,
     * onFinished and onStartFailed clear canShow.
     */
    protected boolean canShow = false;
    protected boolean isLoading = false;
    /**
     * Per-instance lock so only one distRunnable per instance polls for the init response at a
     * time.
     */
    protected Object distRunnableLock = new Object();

    protected AdstirInterstitialClickListener cl;
    protected AdstirInterstitialListener l;
    /**
     * The last parsed dist response, read by sendRequest for beacon ids, by the reward getters and
     * by onFailed to exclude the failed network.
     */
    protected AdstirInterstitialDistResponse distResponse;


    /**
     * Entries here are copied into excludes on every later load(), so the class stays excluded for
     * the life of this instance.
     */
    protected void addExcludeNetwork(String className) {
        excludePermanently.add(className);
    }

    /**
     * Maps video ad events onto this class: onVideoStarted sends the impression beacon before
     * onStart, and onShow and onHide map to resume and pause.
     */
    protected AdstirIncentivizedVideoAdListener aivaListener = new AdstirIncentivizedVideoAdListener() {
        @Override
        public void onFetched(AdstirIncentivizedVideoAd ad) {
            onLoad(spotNo);
        }

        @Override
        public void onFetchedFailed(AdstirVideoIncentivizedError error) {
            onFailed(spotNo);
        }

        @Override
        public void onIncentivized(boolean isIncentivized) {

        }

        @Override
        public void onVideoStarted() {
            impression();
            onStart();
        }

        @Override
        public void onVideoStartFailed(AdstirVideoIncentivizedError error) {
            onStartFailed(spotNo);
        }

        @Override
        public void onVideoCompleted() {
            onFinished();
        }

        @Override
        public void onClose() {
            AdstirInterstitial.this.onClose();
        }

        @Override
        public void onShow() {
            resume();
        }

        @Override
        public void onHide() {
            pause();
        }
    };

    /**
     * Maps HTML ad events onto this class; onShow sends no impression here, since onReceive hands
     * the response's impression beacons to the HTML ad when it is built.
     */
    protected AdstirInterstitialHtmlAdListener aiiaListener = new AdstirInterstitialHtmlAdListener() {
        @Override
        public void onFetched() {
            onLoad(spotNo);
        }

        @Override
        public void onFetchedFailed() {
            onFailed(spotNo);
        }

        @Override
        public void onShow() {
            onStart();
        }

        @Override
        public void onShowFailed() {
            onStartFailed(spotNo);
        }

        @Override
        public void onClose() {
            AdstirInterstitial.this.onClose();
        }
    };



    /**
     * Protected, so only subclasses and this package can create an instance without an activity,
     * media id or init check.
     */
    protected AdstirInterstitial() {}

    /**
     * Throws unless mediaId equals the one given to init; for example, init with "abc" and then a
     * constructor call with "abd" throws, and without init the stored id is null, so any id fails.
     */
    public AdstirInterstitial(Activity activity, String mediaId, int spotNo) {
        this.activity = activity;
        this.mediaId = mediaId;
        this.spotNo = spotNo;

        if (!mediaId.equals(initialMediaId)) {
            throw new AdstirInterstitialException("Media Id is not match. Now you set MEDIA-ID " + mediaId + ". But init MEDIA-ID is " + initialMediaId);
        }
    }

    /**
     * Builds the init query from the media id, all spot numbers, device, locale and app data;
     * optional fields such as uid, app_ver and location appear only when set.
     */
    protected static String getInitializeUrl(Activity act, String mediaId, int[] spotId, String baseUrl) {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("app_id", mediaId);
        params.put("spot_nos", implode(',', spotId));

        if (adid != null) {
            params.put("uid", adid);
            params.put("uid_type", "google");
        }

        params.put("sdk_ver", Integer.toString(MraidWebView.SDK_VER));
        params.put("osv", Build.VERSION.RELEASE);
        params.put("device", Build.MODEL);
        params.put("ua", userAgent);
        params.put("locale", Locale.getDefault().toString());
        // A fresh random int per request, so no two URLs are identical.
        params.put("cb", Integer.toString((new Random()).nextInt()));
        params.put("supports", supports);

        if (appVer != null) {
            params.put("app_ver", appVer);
        }

        if (location != null) {
            params.put("lat", String.valueOf(location.getLatitude()));
            params.put("long", String.valueOf(location.getLongitude()));
            params.put("acc", String.valueOf(location.getAccuracy()));
        }

        // MCC is the first three digits of the SIM operator and MNC the rest, so "12305" gives mcc
        // 123 and mnc 5; any exception, such as a short or non-numeric string, is swallowed and
        // the URL is built without them.
        try {
            TelephonyManager telephonyManager = (TelephonyManager)act.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String simOperator = telephonyManager.getSimOperator();
            if (simOperator != null) {
                int mcc = Integer.parseInt(simOperator.substring(0, 3));
                int mnc = Integer.parseInt(simOperator.substring(3, simOperator.length()));
                params.put("mcc", String.valueOf(mcc));
                params.put("mnc", String.valueOf(mnc));
            }
        } catch (Exception e) {
        }

        return Http.makeURL(baseUrl, params);
    }

    public static String getMediaUserID() {
        return userId;
    }

    /**
     * Joins the numbers with the delimiter and none after the last, so {3, 7, 12} gives "3,7,12"
     * and an empty array gives "".
     */
    private static String implode(char delimiter, int[] elements){
        StringBuilder result = new StringBuilder();

        for(int i = 0; i < elements.length; i++){
            result.append(elements[i]);
            if(i != elements.length -1 ) {
                result.append(delimiter);
            }
        }

        return result.toString();
    }

    /**
     * Must run before any instance is built or loaded; it sets the static endpoint, user agent and
     * media id, then starts the asynchronous init request with interstitial static params.
     */
    public static void init(Activity activity, String mediaId, int[] spotId) {
        endPoint = EndPoint.change(TEST);
        userAgent = Http.getUA(activity.getApplicationContext());
        initialMediaId = mediaId;

        initRequest(
                activity,
                mediaId,
                spotId,
                new AdstirInterstitialStaticParams(),
                getMediaUserID(),
                endPoint.get(EndPointType.INIT)
        );
    }

    /**
     * Acts only when the response type matches the params type; class names are collected as
     * HashMap keys, so each adapter's static init runs once even if several configs name it, and
     * each run receives the full config list.
     */
    protected static void initAdapter(Activity activity, AdstirInterstitialInitResponse resp, AdstirStaticParams params, String userId) {
        if (resp.getType().equals(params.getType())) {
            ArrayList<AdstirInterstitialConfig> configs = resp.getConfigs();
            Iterator<AdstirInterstitialConfig> it = configs.iterator();
            HashMap<String, String> use = new HashMap<String, String>();
            while (it.hasNext()) {
                AdstirInterstitialConfig config = it.next();
                use.put(config.getClassName(), null);
            }

            Iterator<String> itr = use.keySet().iterator();
            while (itr.hasNext()) {
                String className = itr.next();

                Log.d("AdstirInterstitial(" + resp.getType() + ") runs initialzing method of " + className);
                AdapterFactory.runStaticMethod(params.getPackageName() + className, "init", activity, configs, params.getType(), userId);
            }
        }
    }

    /**
     * Blocking HTTP calls and sleeps run inside the Google Play id callback while holding
     * initLock; only adapter initialization is posted to the UI thread.
     */
    protected static void initRequest(
            final Activity activity,
            final String mediaId,
            final int[] spotId,
            final AdstirStaticParams params,
            final String userId,
            final String baseUrl) {
        GooglePlayId.getGooglePlayId(activity, new GooglePlayId.GooglePlayIdListenner() {
            @Override
            public void returnGooglePlayId(String googlePlayId) {
                synchronized (initLock) {
                    adid = googlePlayId;

                    final String url = getInitializeUrl(activity, mediaId, spotId, baseUrl);
                    if (url != null) {
                        Log.d(url);

                        HashMap<String, String> header = new HashMap<String, String>();
                        header.put("User-Agent", userAgent);

                        Log.d("Initializing AdstirInterstitial.");

                        AdStirHttpClient.AdStirHttpResponse resp = null;
                        // Only a null response is retried, with a 15 s sleep after each one,
                        // including the last, so the sleeps alone can add 150 s.
                        for (int i = 0; i < MAX_RETRY_COUNT; i++) {
                            resp = new AdStirHttpClient(url, TIMEOUT, header).get();

                            if (resp == null) {
                                try {
                                    Thread.sleep(1000 * 15);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                Log.d("Initializing AdstirInterstitial. Retry count is " + (i + 1) + "/" + MAX_RETRY_COUNT + ".");
                            } else {
                                break;
                            }
                        }

                        if (resp == null) {
                            Log.d("Failed to initialize AdstirInterstitial.");
                            return;
                        }

                        String body = resp.getResponseBody();

                        // A non-200 code or empty body ends init at once without retrying.
                        if (resp.getResponseCode() != 200 || body == null || body.length() <= 0) {
                            Log.d("Failed to initialize AdstirInterstitial.");
                            return;
                        }

                        final AdstirInterstitialInitResponse resp0 = AdstirInterstitialInitResponse.getInitResponse(body);
                        if (resp0 != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initAdapter(activity, resp0, params, userId);
                                }
                            });
                        } else {
                            Log.d("Failed to initialize AdstirInterstitial.");
                        }
                    }
                }
            }
        });
    }

    /**
     * Logs whether the calling thread is the activity's main looper thread.
     */
    private static void isCurrent(Activity activity) {
        if (Thread.currentThread().equals(activity.getMainLooper().getThread())) {
            Log.d("This is ui thread.");
        } else {
            Log.d("This is background thread.");
        }

    }

    /**
     * @param id User ID
     * @brief Ad-stir SDKが指定するインタースティシャル広告配信ネットワークの動画広告を、設定したユーザーIDの元で視聴可能とします。設定するユーザーIDは空文字列でも構いません。
     */
    public static void setMediaUserID(String id) {
        // Static, so the id applies to every instance and is read again on each dist request.
        userId = id;
    }

    /**
     * @brief 現在動画が見られる状態か否かを取得します。
     */
    public boolean canShow() {
        return canShow;
    }

    /**
     * Only the video ad is destroyed and cleared; the adapter and the HTML ad stay referenced
     * until the next onReceive replaces them.
     */
    public void destroy() {
        if (aiva != null) {
            aiva.destroy();
            aiva = null;
        }
    }

    /**
     * @brief 広告クリックリスナーを取得します
     */
    public AdstirInterstitialClickListener getAdstirInterstitialClickListener() {
        return cl;
    }

    /**
     * @brief リスナーを取得します
     */
    public AdstirInterstitialListener getAdstirInterstitialListener() {
        return l;
    }

    /**
     * @brief 広告クリックリスナーを設置します
     */
    public void setAdstirInterstitialClickListener(AdstirInterstitialClickListener l) {
        this.cl = l;
    }

    /**
     * @brief 広告イベントのリスナーを設定します
     * @details コールバックとしてonFailed/onLoad/onStart/onStartFailed/onFinished/onCloseの各イベントを受け取ります
     */
    public void setAdstirInterstitialListener(AdstirInterstitialListener l) {
        this.l = l;
    }
    /**
     * @param アプリのバージョン。nullの場合は無視されます
     */
    public void setAppVersion(String version) {
        // Stored statically, so it also reaches the init URL and every other instance's requests.
        appVer = version;
    }

    public void setLocation(Location loc) {
        // Static like appVer, so a location set on one instance is sent by all requests.
        location = loc;
    }

    /**
     * Key for the init response this class waits for in distRunnable and reads locale_id from.
     */
    protected String getClassType() {
        return "instl";
    }

    /**
     * Depends on init having set endPoint; the task's onPostExecute drives onReceive or onFailed.
     */
    protected void getDist() {
        String reqUrl = getDistReceiveUrl(supports, getMediaUserID(), endPoint.get(EndPointType.AD));

        GetDistTask tsk = new GetDistTask(activity.getApplicationContext(), userAgent, TIMEOUT, "instl");
        tsk.execute(reqUrl);
    }

    /**
     * Builds the dist query for this spot, adding muid, uid, excl_ids, app_ver, location and
     * carrier codes only when available.
     */
    protected String getDistReceiveUrl(String sup, String userId, String baseUrl) {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("app_id", mediaId);
        params.put("spot_no", Integer.toString(spotNo));

        if (userId != null) {
            params.put("muid", userId);
        }

        if (adid != null) {
            params.put("uid", adid);
            params.put("uid_type", "google");
        }

        params.put("origin", activity.getPackageName());
        params.put("sdk_ver", Integer.toString(MraidWebView.SDK_VER));

        // Each exclusion gets a trailing comma, and the last one is cut, so ["3|10", "5|2"] gives
        // "3|10,5|2"; an empty list leaves excl_ids out.
        StringBuilder buffer = new StringBuilder();

        Iterator<String> it = this.excludes.iterator();
        while (it.hasNext()) {
            String id = it.next();
            buffer.append(id).append(",");
        }

        String excl_ids = buffer.toString();
        if (excl_ids.length() > 0) {
            String body = excl_ids.substring(0, excl_ids.length() - 1);
            params.put("excl_ids", body);
        }

        params.put("osv", Build.VERSION.RELEASE);
        params.put("device", Build.MODEL);
        params.put("ua", userAgent);
        params.put("locale", Locale.getDefault().toString());
        // Requires the init response for getClassType() to exist, which distRunnable waits for
        // before posting getDist.
        params.put("locale_id", String.valueOf(AdstirInterstitialInitResponse.initResponses.get(getClassType()).getLid()));
        params.put("cb", Integer.toString((new Random()).nextInt()));
        params.put("supports", sup);

        if (appVer != null) {
            params.put("app_ver", appVer);
        }

        if (location != null) {
            params.put("lat", String.valueOf(location.getLatitude()));
            params.put("long", String.valueOf(location.getLongitude()));
            params.put("acc", String.valueOf(location.getAccuracy()));
        }

        try {
            TelephonyManager telephonyManager = (TelephonyManager)activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String simOperator = telephonyManager.getSimOperator();
            if (simOperator != null) {
                int mcc = Integer.parseInt(simOperator.substring(0, 3));
                int mnc = Integer.parseInt(simOperator.substring(3, simOperator.length()));
                params.put("mcc", String.valueOf(mcc));
                params.put("mnc", String.valueOf(mnc));
            }
        } catch (Exception e) {
        }

        return Http.makeURL(baseUrl, params);
    }

    /**
     * Never returns null; enable is set only if gid, nid, rid, trk and spid parse, the type is
     * "instl" or "vrm", and one ad branch matches. Any exception leaves enable false, which
     * GetDistTask treats as a failure.
     */
    protected AdstirInterstitialDistResponse getDistResponse(
            Activity activity,
            String response,
            String type
    ) {
        AdstirInterstitialDistResponse resp = new AdstirInterstitialDistResponse();
        resp.setType(type);
        resp.setMediationParameters(new HashMap<String, String>());

        try {
            JSONObject json = new JSONObject(response);
            resp.setGid(json.getInt("gid"));
            resp.setNid(json.getInt("nid"));
            resp.setRid(json.getString("rid"));
            resp.setTrk(json.getString("trk"));
            resp.setSpId(json.getInt("spid"));

            AdstirStaticParams params;

            if (resp.getType().equals("instl")) {
                params = new AdstirInterstitialStaticParams();
            } else if (resp.getType().equals("vrm")) {
                params = new AdstirVideoRewardStaticParams();

                // Only "vrm" responses carry reward currency and amount; the reward getters return
                // null otherwise.
                if (json.has("reward")) {
                    JSONObject r = json.getJSONObject("reward");
                    resp.setCurrency(r.getString("currency"));
                    resp.setAmount(r.getString("amount"));
                }
            } else {
                throw new JSONException("Dist response has wrong type.");
            }

            // Branch order matters: the mediation key wins, then a "type" equal to the VAST tag,
            // then HTML, which is allowed only for "instl".
            if (json.has(params.getMediation())) {
                JSONObject v = json.getJSONObject(params.getMediation());
                // mediation
                resp.setMediationClassName(v.getString("class"));

                Log.d("Network Selected : " + v.getString("class"));

                if (v.has("params")) {
                    JSONObject p = v.getJSONObject("params");
                    Iterator<String> it = p.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        resp.setMediationParameter(key, p.getString(key));
                    }
                }
            } else if (json.has("type") && json.getString("type").equals(params.getVast())) {
                // vast
                resp.setVideo(AdstirVideoParser.parse(activity, response));
                // Closable and clickable are true only when the params' VAST tag is exactly
                // "vast".
                resp.setClosable(params.getVast().equals("vast"));
                resp.setClickable(params.getVast().equals("vast"));
            } else if (resp.getType().equals("instl") && json.has(params.getHtml())) {
                if (json.has("html")) {
                    resp.setHtml(json.getString("html"));
                }

                if (json.has("preload")) {
                    resp.setPreload(json.getBoolean("preload"));
                }

                // Each string in the "imp" array is passed to setImpressionBeacon in order.
                if (json.has("imp")) {
                    JSONArray ar = json.getJSONArray("imp");
                    for (int i = 0; i < ar.length(); i++) {
                        resp.setImpressionBeacon(ar.getString(i));
                    }
                }
            } else {
                throw new JSONException("Dist response has wrong med.");
            }

            // Reached only when every required field and one ad branch parsed without throwing.
            resp.setEnable(true);
        } catch (JSONException e) {
            Log.e(e);
        } catch (Exception e) {
            Log.e(e);
        }

        return resp;
    }

    /**
     * @brief 取得できた広告の報酬通貨を取得します。
     */
    public String getRewardCurrency() {
        // Null until the first dist response arrives.
        return distResponse == null ? null : distResponse.getCurrency();
    }

    /**
     * @brief 取得できた広告の報酬額を取得します。
     */
    public String getRewardAmount() {
        return distResponse == null ? null : distResponse.getAmount();
    }

    /**
     * Fires the impression beacon with the current response's ids; nothing is sent before init or
     * before a response exists.
     */
    protected void impression() {
        if (endPoint != null) {
            sendRequest(endPoint.get(EndPointType.IMPRESSION));
        }
    }

    protected void incentive() {
        if (endPoint != null) {
            sendRequest(endPoint.get(EndPointType.INCENTIVE));
        }
    }

    /**
     * @brief 広告ファイルのロードを開始します。
     */
    public void load() {
        // If an ad is already loaded, onLoad fires again with no network request; otherwise
        // excludes is reset to the permanent list, so exclusions from earlier loads do not carry
        // over.
        if (isLoading) {
            Log.d("The video is loading in this instance.");
        } else if (canShow) {
            Log.d("The video is already loaded.");
            onLoad(spotNo);
        } else {
            isLoading = true;
            excludes = new ArrayList<String>();

            if (excludePermanently.size() > 0) {
                excludes.addAll(excludePermanently);
            }

            // A separate thread is needed because distRunnable sleeps while polling.
            new Thread(distRunnable).start();
        }
    }

    protected void onClick() {
        if (cl != null) {
            cl.onClick(spotNo);
        }
    }

    /**
     * Clears canShow and the shared isPlaying before notifying, so the next load() fetches a new
     * ad.
     */
    protected void onClose() {
        canShow = false;
        isPlaying = false;
        final AdstirInterstitialListener listener = getAdstirInterstitialListener();
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onClose(spotNo);
                }
            });
        }
    }

    protected void onFailed(final int spotNo) {
        onFailed(spotNo, false);
    }

    /**
     * Clears isLoading first so reload() can start. With force false, distRetry goes from 0 to 10
     * over ten reloads, each excluding the failed "nid|gid", and the eleventh consecutive failure
     * reports onFailed and resets the counter; force (used for 204) reports at once.
     */
    protected void onFailed(final int spotNo, boolean force) {
        isLoading = false;
        canShow = false;

        if (distRetry < MAX_RETRY_COUNT && !force) {
            distRetry++;
            if (distResponse != null) {
                excludes.add(distResponse.getNid() + "|" + distResponse.getGid());
            }

            reload();
        } else {
            distRetry = 0;
            final AdstirInterstitialListener listener = getAdstirInterstitialListener();
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed(AdstirInterstitial.this.spotNo);
                    }
                });
            }
        }
    }

    /**
     * Clears canShow and isPlaying, so a completed ad cannot be shown again.
     */
    protected void onFinished() {
        canShow = false;
        isPlaying = false;
        final AdstirInterstitialListener listener = getAdstirInterstitialListener();
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished(spotNo);
                }
            });
        }
    }

    /**
     * Resets distRetry, so later failures get a full set of retries.
     */
    protected void onLoad(final int spot_no) {
        isLoading = false;

        distRetry = 0;

        canShow = true;

        final AdstirInterstitialListener listener = getAdstirInterstitialListener();
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onLoad(spot_no);
                }
            });
        }
    }

    /**
     * Drops any previous ad, then uses the first match among a mediation class name, a video, or
     * HTML; each failure path goes through onFailed and can therefore retry.
     */
    protected void onReceive(
            AdstirInterstitialDistResponse resp,
            AdstirIncentivizedVideoAdListener aivaListener,
            AdstirInterstitialHtmlAdListener aiiaListener
    ) {
        adapter = null;
        aiia = null;
        aiva = null;

        String className = "com.jalreza.interstitial.mediationadapter." + resp.getMediationClassName();

        if (resp.getMediationClassName() != null) {
            adapter = AdapterFactory.getAdapter(className, resp.getType());
            if (adapter != null) {
                adapter.setParameters(resp.getMediationParameters());
                adapter.setAdId(adid);
                adapter.setDistResponse(resp);
                adapter.fetch(activity, getAdapterListener(), spotNo);
            } else {
                onFailed(spotNo);
            }
        } else if (resp.getVideo() != null) {
            // The video ad needs its fullscreen activity declared in the manifest; without it,
            // this fails before any ad object is created.
            if (!AndroidManifest.hasActivities(activity.getApplicationContext(), "com.jalreza.videoincentive.AdstirFullscreenActivity")) {
                Log.e("There has no definition of the AdStir's activity in AndroidManifest.xml. Please check the manual.");
                onFailed(spotNo);
                return;
            }

            // aiva was cleared above, so a new video ad with this listener is built for every
            // response.
            if (aiva == null) {
                aiva = new AdstirIncentivizedVideoAd(activity, mediaId, spotNo);
                aiva.setAdstirIncentivizedVideoAdListener(aivaListener);
            }

            aiva.setClosable(resp.isClosable());
            aiva.setClickable(resp.isClickable());

            if (resp.getVideo() != null) {
                aiva.load(resp.getVideo());
            } else {
                onFailed(spotNo);
            }
        } else if (resp.getHtml() != null) {
            if (!AndroidManifest.hasActivities(activity.getApplicationContext(), "com.jalreza.interstitial.AdstirInterstitialHtmlActivity")) {
                Log.e("There has no definition of the AdStir's activity in AndroidManifest.xml. Please check the manual.");
                onFailed(spotNo);
                return;
            }

            // aiia was cleared above, so a new HTML ad carrying the response's markup and
            // impression beacons is built and loaded for each response.
            if (aiia == null && resp != null) {
                aiia = new AdstirInterstitialHtmlAd(activity, mediaId, spotNo, resp.getHtml(), resp.getImpressionBeacons());
                aiia.setAdstirInterstitialHtmlAdListener(aiiaListener);
                aiia.load();
            } else {
                onFailed(spotNo);
            }
        } else {
            onFailed(spotNo);
        }
    }

    /**
     * Forwards only to a mediation adapter; video and HTML ads get no pause here.
     */
    public void pause() {
        if (adapter != null) {
            adapter.pause();
        }
    }

    /**
     * Replaces the activity used for later callbacks and ad creation before pausing.
     */
    public void pause(Activity activity) {
        this.activity = activity;
        pause();
    }

    /**
     * Like load() but keeps excludes, so exclusions build up across retries; used by onFailed.
     */
    protected void reload() {
        if (isLoading) {
            Log.d("The video is loading in this instance.");
        } else if (canShow) {
            Log.d("The video is already loaded.");
            onLoad(spotNo);
        } else {
            isLoading = true;
            new Thread(distRunnable).start();
        }
    }

    /**
     * Clears the shared isPlaying, so after resume a new show() is not blocked, then forwards to
     * the adapter with the current activity.
     */
    public void resume() {
        isPlaying = false;
        if (adapter != null) {
            adapter.resume(activity);
        }
    }

    public void resume(Activity activity) {
        this.activity = activity;
        resume();
    }

    /**
     * Appends the response ids as a query, for example "<endpoint>?gid=1&nid=2&rid=abc&trk=xyz",
     * and sends it on an AsyncTask; the result is only logged, and nothing is sent while
     * distResponse is null.
     */
    protected void sendRequest(String sendUrl) {
        if (distResponse != null) {
            String url = String.format(Locale.US, "%s?gid=%d&nid=%d&rid=%s&trk=%s", sendUrl, distResponse.getGid(), distResponse.getNid(), distResponse.getRid(), distResponse.getTrk());
            if (url != null) {
                Log.d(url);
            }

            AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... url) {
                    return Http.getHttp(url[0], TIMEOUT, userAgent);
                }

                @Override
                protected void onPostExecute(String response) {
                    if (response != null && response.length() > 0) {
                        Log.i("Succeed to send.");
                    } else {
                        Log.e("Failed to send.");
                    }
                    super.onPostExecute(response);
                }

            };
            task.execute(url);
        }
    }

    /**
     * @brief 取得した広告の再生を開始します。
     */
    public void show() {
        // Order of preference is adapter, then video, then HTML; isPlaying is set before show()
        // and then replaced by its result, so a false return lets a later show() try again.
        if (!canShow()) {
            onStartFailed(spotNo);
        } else if (adapter != null && !isPlaying) {
            isPlaying = true;
            isPlaying = adapter.show(spotNo);
        } else if (aiva != null && !isPlaying) {
            isPlaying = true;
            isPlaying = aiva.show();
        } else if (aiia != null && !isPlaying) {
            isPlaying = true;
            isPlaying = aiia.show();
        } else if (isPlaying) {
            onStartFailed(spotNo);
            isPlaying = true;
            canShow = true;
        } else {
            onStartFailed(spotNo);
        }
    }

    protected void onStart() {
        isPlaying = true;
        final AdstirInterstitialListener listener = getAdstirInterstitialListener();
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onStart(spotNo);
                }
            });
        }
    }

    /**
     * Clears isPlaying and canShow, so load() must run again before the next show(); the listener
     * receives this instance's spotNo, not the argument.
     */
    protected void onStartFailed(final int spotNo) {
        isPlaying = false;
        canShow = false;
        final AdstirInterstitialListener listener = getAdstirInterstitialListener();
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onStartFailed(AdstirInterstitial.this.spotNo);
                }
            });
        }
    }

    /**
     * Sends the click beacon; called from the adapter listener before the click listener.
     */
    protected void transition() {
        if (endPoint != null) {
            sendRequest(endPoint.get(EndPointType.TRANSITION));
        }
    }

    /**
     * Consecutive failed dist attempts; reset by onLoad and by the final reported failure.
     */
    private int distRetry = 0;
    /**
     * Created with the Looper of the thread that builds the instance, so that thread must have
     * one; getDist and its AsyncTask start there.
     */
    protected Handler distHandler = new Handler();
    // Waits up to 15 seconds for the init response before requesting an ad
    protected Runnable distRunnable = new Runnable() {
        // Polls about once per second, counting an interrupt as an attempt; after 15 misses it
        // calls onFailed from this worker thread, which may reload. Holding distRunnableLock makes
        // a second run on the same instance wait.
        public void run() {
            synchronized (distRunnableLock) {
                int count = 0;
                while (count < 15 ) {
                    try {
                        if (AdstirInterstitialInitResponse.initResponses.get(getClassType()) == null) {
                            Thread.sleep(1000 * 1);
                            count++;
                        } else {
                            distHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    getDist();
                                }
                            });
                            return;
                        }
                    } catch(InterruptedException e) {
                        Log.e(e);
                        count++;
                    }
                }

                onFailed(spotNo);
            }
        }
    };

    /**
     * Created once and reused for every adapter; onStart sends the impression before notifying,
     * onClicked sends the transition beacon before the click listener, and the reward events do
     * nothing.
     */
    protected AdapterListener getAdapterListener() {
        if (adapterListener == null) {
            adapterListener = new AdapterListener() {
                @Override
                public void onFailed(int spotNo) {
                    AdstirInterstitial.this.onFailed(spotNo);
                }

                @Override
                public void onLoad(int spotNo) {
                    AdstirInterstitial.this.onLoad(spotNo);
                }

                @Override
                public void onStart() {
                    impression();
                    AdstirInterstitial.this.onStart();
                }

                @Override
                public void onStartFailed(int spotNo) {
                    AdstirInterstitial.this.onStartFailed(spotNo);
                }

                @Override
                public void onFinished(AdstirVideoRewardResult reward) {
                    AdstirInterstitial.this.onFinished();
                }

                @Override
                public void onClose() {
                    AdstirInterstitial.this.onClose();
                }

                @Override
                public void onClicked() {
                    transition();
                    onClick();
                }

                @Override
                public void onReward() {
                }

                @Override
                public void onRewardCanceled() {
                }
            };
        }

        return adapterListener;
    }

    /**
     * Inner class that uses the outer instance's listeners, state and callbacks, so results go
     * straight into this instance's onReceive or onFailed.
     */
    public class GetDistTask extends AsyncTask<String, Void, AdStirHttpClient.AdStirHttpResponse> {
        private Context context;
        private String userAgent;
        private int timeout;
        private String type;

        protected AdstirIncentivizedVideoAdListener aivaL;
        protected AdstirInterstitialHtmlAdListener aiiaL;

        public GetDistTask(Context context, String ua, int timeout, String type) {
            this.context = context;
            this.userAgent = ua;
            this.timeout = timeout;
            this.type = type;

            // Filled from the outer listeners in onPostExecute when still null.
            aivaL = null;
            aiiaL = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected AdStirHttpClient.AdStirHttpResponse doInBackground(String... url) {
            AdStirHttpClient.AdStirHttpResponse resp = null;

            Log.d(url[0]);

            HashMap<String, String> header = new HashMap<String, String>();
            header.put("User-Agent", userAgent);

            // A single attempt; after a null response it pauses 1.5 s, and retrying is left to
            // onFailed and reload.
            resp = new AdStirHttpClient(url[0], timeout, header).get();

            if (resp == null) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Log.e(e);
                }
            }

            return resp;
        }

        @Override
        protected void onPostExecute(AdStirHttpClient.AdStirHttpResponse resp) {
            if (aivaL == null) {
                aivaL = aivaListener;
            }

            if (aiiaL == null) {
                aiiaL = aiiaListener;
            }

            // A null response and any code other than 200 or 204 are retried through onFailed; 204
            // forces an immediate reported failure, and a 200 with an empty body is retried.
            if (resp == null) {
                onFailed(spotNo);
            } else {
                String body = resp.getResponseBody();
                int code = resp.getResponseCode();

                if (code == 200 && body != null && body.length() > 0) {
                    distResponse = getDistResponse(activity, body, type);
                    if (distResponse != null && distResponse.isEnable()) {
                        onReceive(distResponse, aivaL, aiiaL);
                    } else {
                        onFailed(spotNo);
                    }
                } else if (code == 204){
                    Log.d("Dist API returns 204.");
                    onFailed(spotNo, true);
                } else {
                    Log.d("Something is wrong at Dist API.");
                    onFailed(spotNo);
                }

                super.onPostExecute(resp);
            }
        }

    }
}
