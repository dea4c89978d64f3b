package com.jalreza.interstitial;

/**
* AdstirInterstitialListener
 * インターステーシャル広告のステータスを通知するリスナー。
 */
public interface AdstirInterstitialListener {

    /**
     * 広告の読み込みに成功した時にコールするメソッド。
     *
     * @param spotNo 広告枠ナンバー
     */
    void onLoad(int spotNo);

    /**
     * 広告の読み込みに失敗した時にコールするメソッド。
     *
     * @param spotNo 広告枠ナンバー
     */
    void onFailed(int spotNo);

    /**
     * 広告の表示を開始した時にコールするメソッド。
     *
     * @param spotNo 広告枠ナンバー
     */
    void onStart(int spotNo);

    /**
     * 広告の表示の開始に失敗した時にコールするメソッド。
     *
     * @param spotNo 広告枠ナンバー
     */
    void onStartFailed(int spotNo);

    /**
     * 広告表示が終了した時にコールするメソッド。
     *
     * @param spotNo 広告枠ナンバー
     */
    void onFinished(int spotNo);

    /**
     * 広告の表示が閉じられた時にコールするメソッド。
     *
     * @param spotNo 広告枠ナンバー
     */
    void onClose(int spotNo);
}
