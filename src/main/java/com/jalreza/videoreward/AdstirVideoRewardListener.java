package com.jalreza.videoreward;

import com.jalreza.interstitial.AdstirInterstitialListener;

public interface AdstirVideoRewardListener extends AdstirInterstitialListener {

    /**
     * Calls when reward is achieved.
     *
     * @param spotNo Spot #
     */
    public void onReward(int spotNo);

    /**
     * Calls when reward is not achieved.
     *
     * @param spotNo Spot #
     */
    public void onRewardCanceled(int spotNo);

    /**
     * Calls when a video ad is finished playing.
     *
     * @param spotNo Spot #
     */
    @Override
    public void onFinished(int spotNo);

}
