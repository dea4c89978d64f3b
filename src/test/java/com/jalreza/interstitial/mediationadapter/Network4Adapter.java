package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;

import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.videoreward.AdstirVideoRewardResult;

import java.util.ArrayList;
import java.util.List;

/** Stands, in the tests, for the adapter plug-in of the network that the server names for spot 4. */
public class Network4Adapter extends AdapterBase {
    public static final List<String> inits = new ArrayList<String>();
    public static Network4Adapter last;
    private Activity activity;

    public Network4Adapter(String type) {
        super(type);
        last = this;
    }

    public static void init(Activity activity, ArrayList<AdstirInterstitialConfig> configs, String type, String userId) {
        inits.add(type + " " + configs.size());
    }

    @Override
    protected void fetch(Activity activity) {
        this.activity = activity;
        onLoad();
    }

    @Override
    protected boolean show() {
        onStart();
        return true;
    }

    public void click() {
        onClicked();
    }

    /** Ends the ad as the network would, keeping tracking URLs that it could not send. */
    public void finish(boolean rewarded, String... unsentTrackUrls) {
        for (String url : unsentTrackUrls) {
            storeTrackUrl(activity, url);
        }
        if (rewarded) {
            onReward();
        } else {
            onRewardCanceled();
        }
        onFinished(new AdstirVideoRewardResult());
        onClose();
    }

    public String parameter(String key) {
        return getParameters().get(key) + " " + getType();
    }
}
