package com.jalreza.interstitial;

/**
 * AdstirInterstitialClickListener
 * インターステーシャルが押された時に通知するリスナー。
 */
public interface AdstirInterstitialClickListener {

    /**
     * 広告をクリックした時にコールするメソッド。
     * @param spotNo 広告枠ナンバー
     */
    void onClick(int spotNo);
}
