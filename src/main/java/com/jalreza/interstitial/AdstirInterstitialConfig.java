/*
 * Groups the spots parsed for one "class" entry of the init response. The spot list starts empty,
 * and getSpots returns the live list, so changes made through it affect the config.
 */
package com.jalreza.interstitial;

import java.util.ArrayList;

public class AdstirInterstitialConfig {
    private String className;
    private ArrayList<AdstirInterstitialSpot> spots;

    public AdstirInterstitialConfig() {
        super();
        spots = new ArrayList<AdstirInterstitialSpot>();
    }

    public void addSpot(AdstirInterstitialSpot spot) {
        spots.add(spot);
    }

    /**
     * @return className
     */
    public String getClassName() {
        return className;
    }

    /**
     * @return spots
     */
    public ArrayList<AdstirInterstitialSpot> getSpots() {
        return spots;
    }

    /**
     * @param className
     *            セットする className
     */
    public void setClassName(String className) {
        this.className = className;
    }
}
