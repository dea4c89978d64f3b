/*
 * Unchecked exception carrying a message; because it extends RuntimeException, it propagates
 * without throws clauses.
 */
package com.jalreza.interstitial;

/**
 * AdstirInterstitialに何らかの例外が発生したときにthrowされる例外クラス
 */
public class AdstirInterstitialException extends RuntimeException {

    /**
     * コンストラクタ
     * 
     * @param message 例外が発生した理由を表すメッセージ
     */
    public AdstirInterstitialException(String message) {
        super(message);
    }
}
