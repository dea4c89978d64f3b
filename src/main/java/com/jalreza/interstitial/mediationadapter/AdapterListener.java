/*
 * Callbacks that AdapterBase forwards from an adapter; only load, failure and start failure carry
 * the spot number.
 */
package com.jalreza.interstitial.mediationadapter;

import com.jalreza.videoreward.AdstirVideoRewardResult;

public interface AdapterListener {
    void onFailed(int spotNo);

    void onLoad(int spotNo);

    void onStart();

    void onStartFailed(int spotNo);

    void onFinished(AdstirVideoRewardResult result);

    void onClose();

    void onClicked();

    void onReward();

    void onRewardCanceled();
}
