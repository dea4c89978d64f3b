package com.jalreza.interstitial;

import java.util.HashMap;

/**
 * Map from each EndPointType to its URL string, extended by EndPoint.
 */
public class EndPointBase extends HashMap<EndPointType , String>  {
}
