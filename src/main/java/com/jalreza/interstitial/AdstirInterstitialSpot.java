/*
 * Holds one parsed spot: its number and its parameter set. The parameter reference is null until
 * setParam runs, and the number defaults to zero.
 */
package com.jalreza.interstitial;

public class AdstirInterstitialSpot {

    private int spot;
    private AdstirInterstitialParam param;

    public AdstirInterstitialSpot() {
        super();
    }

    /**
     * @return param
     */
    public AdstirInterstitialParam getParam() {
        // Returns null for a spot whose setParam was never called.
        return param;
    }

    /**
     * @return spot
     */
    public int getSpot() {
        return spot;
    }

    /**
     * @param param
     *            セットする param
     */
    public void setParam(AdstirInterstitialParam param) {
        this.param = param;
    }

    /**
     * @param spot
     *            セットする spot
     */
    public void setSpot(int spot) {
        this.spot = spot;
    }

}
