/*
 * Coordinates a rewarded video ad for one media id and spot: the static init picks the endpoint
 * set, stores the user agent and media id, and sends the init request, and only then can an
 * instance be built. getDist fetches an ad and gives the fetch task aivaListener, and mediation
 * adapters report through getAdapterListener. Both listeners feed the same internal handlers,
 * which send tracking requests and pass on the spot number to the app's AdstirVideoRewardListener.
 * The endpoint set is static and so shared by all instances, and tracking is skipped while it is
 * unset.
 */
package com.jalreza.videoreward;

import android.app.Activity;

import com.jalreza.common.AdStirHttpClient;
import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitial;
import com.jalreza.interstitial.AdstirInterstitialException;
import com.jalreza.interstitial.EndPointBase;
import com.jalreza.interstitial.EndPointType;
import com.jalreza.interstitial.mediationadapter.AdapterBase;
import com.jalreza.interstitial.mediationadapter.AdapterListener;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAd;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAdListener;
import com.jalreza.videoincentive.AdstirVideoIncentivizedError;

public class AdstirVideoReward extends AdstirInterstitial {

    /**
     * Selects the endpoint set when init runs, so it must be set before init; a value other than
     * 0, 1 or 2 falls back to production in EndPoint.change.
     */
    public static int TEST = EndPoint.PRODUCTION;
    /**
     * Comma-separated list passed into every ad fetch URL built by getDist.
     */
    protected static String supports = "vrm,vr";
    /**
     * Static and null until init runs, which is why the tracking methods check it.
     */
    protected static EndPointBase endPoint;
    protected AdstirVideoRewardStaticParams staticParams =
            new AdstirVideoRewardStaticParams();
    protected AdstirVideoRewardListener listener;

    /**
     * Maps events from the incentivized video ad onto this instance: onShow resumes, onHide
     * pauses, and close, fetch, reward and start events go to the matching handlers.
     */
    protected AdstirIncentivizedVideoAdListener aivaListener =
            new AdstirIncentivizedVideoAdListener() {

                @Override
                public void onClose() {
                    // Stored tracking URLs are sent on a background thread before the app hears
                    // about the close.
                    hitStoredUrl();
                    AdstirVideoReward.this.onClose();
                }

                @Override
                public void onFetched(AdstirIncentivizedVideoAd aiva) {
                    AdstirVideoReward.this.onLoad(spotNo);
                }

                @Override
                public void onFetchedFailed(AdstirVideoIncentivizedError e) {
                    AdstirVideoReward.this.onFailed(spotNo);
                }

                @Override
                public void onHide() {
                    AdstirVideoReward.this.pause();
                }

                @Override
                public void onIncentivized(boolean is_incentivized) {
                    // Only the app is told here; unlike the adapter path, no incentive tracking
                    // request is sent on this path.
                    if (is_incentivized) {
                        AdstirVideoReward.this.onReward();
                    } else {
                        AdstirVideoReward.this.onRewardCanceled();
                    }
                }

                @Override
                public void onShow() {
                    AdstirVideoReward.this.resume();
                }

                @Override
                public void onVideoCompleted() {
                    // The result is created with no status; onFinished does not read it and passes
                    // on only the spot number.
                    final AdstirVideoRewardResult result =
                            new AdstirVideoRewardResult();
                    AdstirVideoReward.this.onFinished(result);
                }

                @Override
                public void onVideoStartFailed(AdstirVideoIncentivizedError e) {
                    AdstirVideoReward.this.onStartFailed(spotNo);
                }

                @Override
                public void onVideoStarted() {
                    // The impression request goes out before the app's start callback.
                    AdstirVideoReward.this.impression();
                    AdstirVideoReward.this.onStart();
                }
            };

    public AdstirVideoReward(Activity activity, String mediaId, int spotNo) {
        this.activity = activity;
        this.mediaId = mediaId;
        this.spotNo = spotNo;
        // Construction fails unless init already stored this same media id; a null mediaId throws
        // NullPointerException from equals.
        if (!mediaId.equals(initialMediaId)) {
            throw new AdstirInterstitialException(
                    "Media Id is not match. Now you set MEDIA-ID " + mediaId +
                    ". But init MEDIA-ID is " + initialMediaId);
        }
    }

    public static String getMediaUserID() {
        return userId;
    }

    /**
     * Each call starts a new thread and uses the application context, so the work does not hold
     * the activity on the UI thread.
     */
    private void hitStoredUrl() {
        new Thread(new Runnable(){
            @Override
            public void run() {
                AdapterBase.hitStoredTrackUrl(
                        activity.getApplicationContext());
            }
        }).start();
    }

    /**
     * Initializes video reward ads for the given media.
     *
     * @param activity App Activity
     * @param mediaId Media ID
     * @param spotNos Ad spot numbers
     */
    public static void init(
            Activity activity, String mediaId, int spotNos[]) {
        // Must run before initRequest, which reads the INIT URL from this endpoint set.
        endPoint = EndPoint.change(TEST);
        userAgent = Http.getUA(
                activity.getApplicationContext());
        // Kept so the constructor can reject instances made for a different media id.
        initialMediaId = mediaId;
        initRequest(activity, mediaId, spotNos,
                new AdstirVideoRewardStaticParams(), getMediaUserID(),
                endPoint.get(EndPointType.INIT));
    }

    /**
     * The id is stored even when invalid; the check only logs. The pattern needs one or more
     * printable ASCII characters from 0x21 to 0x7E, so "user_01" passes while "user 01" (space) or
     * "" logs an error. A null id skips the check.
     */
    public static void setMediaUserID(String userId){
        AdstirVideoReward.userId = userId;
        if (userId != null &&
                !userId.matches("^[\\x21-\\x7E]+$")) {
            Log.e("Video Reward allows single-byte alphanumeric, " +
                    "symbols in Media User ID. Server side callback will not" +
                    " work properly.");
        }
    }

    @Override
    protected AdapterListener getAdapterListener() {
        // Built once and cached, so later calls return the same listener object.
        if (adapterListener == null) {
            adapterListener = new AdapterListener() {

                @Override
                public void onClicked() {
                    AdstirVideoReward.this.transition();
                }

                @Override
                public void onClose() {
                    AdstirVideoReward.this.onClose();
                }

                @Override
                public void onFailed(int spotNo) {
                    AdstirVideoReward.this.onFailed(spotNo);
                }

                @Override
                public void onFinished(AdstirVideoRewardResult result) {
                    AdstirVideoReward.this.onFinished(result);
                }

                @Override
                public void onLoad(int spotNo) {
                    AdstirVideoReward.this.onLoad(spotNo);
                }

                @Override
                public void onReward() {
                    // On the adapter path the incentive tracking request is sent before the app is
                    // told of the reward.
                    AdstirVideoReward.this.incentive();
                    AdstirVideoReward.this.onReward();
                }

                @Override
                public void onRewardCanceled() {
                    AdstirVideoReward.this.onRewardCanceled();
                }

                @Override
                public void onStart() {
                    AdstirVideoReward.this.impression();
                    AdstirVideoReward.this.onStart();
                }

                @Override
                public void onStartFailed(int spotNo) {
                    AdstirVideoReward.this.onStartFailed(spotNo);
                }
            };
        }
        return adapterListener;
    }

    @Override
    public AdstirVideoRewardListener getAdstirInterstitialListener() {
        return listener;
    }

    /**
     * Same listener as getAdstirInterstitialListener, with the video reward type.
     */
    public AdstirVideoRewardListener getAdstirVideoRewardListener() {
        return getAdstirInterstitialListener();
    }

    @Override
    protected String getClassType() {
        return AdstirVideoRewardStaticParams.TYPE;
    }

    @Override
    protected void getDist() {
        // Requires init to have run, since the AD URL comes from the static endpoint set.
        final String url = getDistReceiveUrl(
                supports,
                getMediaUserID(),
                endPoint.get(EndPointType.AD));
        final GetDistTask task = new GetDistTask(
                activity.getApplicationContext(),
                userAgent,
                TIMEOUT,
                AdstirVideoRewardStaticParams.TYPE) {

            @Override
            protected void onPostExecute(AdStirHttpClient.AdStirHttpResponse response) {
                // Set before the inherited handling runs so that handling can use this instance's
                // incentivized ad listener.
                aivaL = AdstirVideoReward.this.aivaListener;
                super.onPostExecute(response);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Each fetch first sends any stored tracking URLs in the background.
                hitStoredUrl();
            }
        };
        task.execute(url);
    }

    @Override
    protected void impression() {
        if (endPoint != null) {
            sendRequest(endPoint.get(EndPointType.IMPRESSION));
        }
    }

    @Override
    protected void incentive() {
        if (endPoint != null) {
            sendRequest(endPoint.get(EndPointType.INCENTIVE));
        }
    }

    /**
     * (internal) Calls after playing video AD.
     *
     * @param result Playing result
     */
    protected void onFinished(AdstirVideoRewardResult result) {
        // Marks the instance as neither playing nor showable before notifying the app.
        AdstirVideoReward.this.isPlaying = false;
        AdstirVideoReward.this.canShow = false;
        AdstirVideoRewardListener listener =
                getAdstirVideoRewardListener();
        if (listener != null) {
            listener.onFinished(spotNo);
        }
    }

    /**
     * (internal) Calls when reward is achieved.
     */
    protected void onReward() {
        // With no listener set the event is dropped.
        final AdstirVideoRewardListener listener = getAdstirVideoRewardListener();
        if (listener != null) {
            listener.onReward(spotNo);
        }
    }

    /**
     * (internal) Calls when reward is not achieved.
     */
    protected void onRewardCanceled() {
        final AdstirVideoRewardListener listener = getAdstirVideoRewardListener();
        if (listener != null) {
            listener.onRewardCanceled(spotNo);
        }
    }

    /**
     * Sets the video reward listener.
     *
     * @param listener a listener
     */
    public void setAdstirVideoRewardListener(AdstirVideoRewardListener listener) {
        this.listener = listener;
    }

    /**
     * Delegates to the inherited show.
     */
    public void showRewardVideo(){
        super.show();
    }

    @Override
    protected void transition() {
        // A click is reported as a TRANSITION request, and only once init has set the endpoints.
        if (endPoint != null) {
            sendRequest(endPoint.get(EndPointType.TRANSITION));
        }
    }

}
