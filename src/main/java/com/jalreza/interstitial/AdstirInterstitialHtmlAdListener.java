/*
 * Callbacks for an HTML interstitial's fetch, show and close; AdstirInterstitialHtmlAd calls
 * onFetched, onShow, onShowFailed and onClose.
 */
package com.jalreza.interstitial;

public interface AdstirInterstitialHtmlAdListener {

    /**
     * 広告の読み込みに成功した時にコールするメソッド。
     */
    void onFetched();

    /**
     * 広告の読み込みに失敗した時にコールするメソッド。
     */
    void onFetchedFailed();

    /**
     * 広告を表示する時にコールするメソッド。
     */
    void onShow();

    /**
     * 広告の表示に失敗した時にコールするメソッド。
     */
    void onShowFailed();

    /**
     * 広告の表示が閉じられた時にコールするメソッド。
     */
    void onClose();
}
