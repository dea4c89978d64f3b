package com.jalreza.interstitial;

import java.util.HashMap;

public class AdstirInterstitialParam {

    private HashMap<String, String> param;

    public AdstirInterstitialParam() {
        super();
        param = new HashMap<String, String>();
    }

    /**
     * @param key Object
     * @return key に対する param
     */
    public String getParameter(String key) {
        return param.get(key);
    }

    /**
     * @param key
     *            セットする key
     * @param value
     *            セットする value
     */
    public void setParameter(String key, String value) {
        param.put(key, value);
    }
}
