package com.jalreza.interstitial;

/**
 * Keys naming the five URLs stored in each EndPoint table.
 */
public enum EndPointType {
    AD,
    INIT,
    INCENTIVE,
    TRANSITION,
    IMPRESSION
};
