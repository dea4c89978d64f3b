/*
 * Parses an init response body into a type, an integer lid and a list of configs, each holding a
 * class name and spots with string parameters. A successful parse is cached in the static
 * initResponses map under its type, replacing any earlier response with the same type. Any JSON
 * error is logged and returns null without caching. getSpotNos flattens every spot number across
 * all configs.
 */
package com.jalreza.interstitial;

import com.jalreza.common.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdstirInterstitialInitResponse {
    private String type;
    private int lid;
    private ArrayList<AdstirInterstitialConfig> configs;
    /**
     * Shared static cache keyed by the parsed "type" value; this class only adds entries and never
     * removes them.
     */
    public static HashMap<String, AdstirInterstitialInitResponse> initResponses;

    static {
        initResponses = new HashMap<String, AdstirInterstitialInitResponse>();
    }

    public AdstirInterstitialInitResponse() {
        super();
        configs = new ArrayList<AdstirInterstitialConfig>();
    }

    public static AdstirInterstitialInitResponse getInitResponse(String body) {
        AdstirInterstitialInitResponse response = new AdstirInterstitialInitResponse();
        try {
            JSONObject jsonObject = new JSONObject(body);
            response.setType(jsonObject.getString("type"));
            response.setLid(jsonObject.getInt("lid"));
            // "config" is optional, and leaving it out gives an empty config list. Inside it,
            // "class", "spots", "spot" and "params" are all required, and any one missing aborts
            // the whole parse.
            if (jsonObject.has("config")) {
                JSONArray configArray = jsonObject.getJSONArray("config");
                for (int i = 0; i < configArray.length(); i++) {
                    JSONObject configObject = configArray.getJSONObject(i);
                    AdstirInterstitialConfig config = new AdstirInterstitialConfig();
                    config.setClassName(configObject.getString("class"));
                    JSONArray spotsArray = configObject.getJSONArray("spots");
                    for (int j = 0; j < spotsArray.length(); j++) {
                        JSONObject spotsObject = spotsArray.getJSONObject(j);
                        AdstirInterstitialSpot spot = new AdstirInterstitialSpot();
                        spot.setSpot(spotsObject.getInt("spot"));
                        JSONObject paramsObject = spotsObject.getJSONObject("params");
                        // Every key in "params" becomes one parameter read as a string; the
                        // iteration order does not matter, since the values land in a map.
                        Iterator<String> itr = paramsObject.keys();
                        AdstirInterstitialParam param = new AdstirInterstitialParam();
                        while (itr.hasNext()) {
                            String key = itr.next();
                            param.setParameter(key, paramsObject.getString(key));
                        }
                        spot.setParam(param);
                        config.addSpot(spot);
                    }
                    response.addConfig(config);
                }
            }
        } catch (JSONException e) {
            Log.e(e);
            return null;
        }

        // Reached only on success, so a body missing "type" or "lid" never replaces a cached
        // entry.
        initResponses.put(response.getType(), response);
        return response;
    }

    public void addConfig(AdstirInterstitialConfig config) {
        configs.add(config);
    }

    /**
     * @return configs
     */
    public ArrayList<AdstirInterstitialConfig> getConfigs() {
        return configs;
    }

    /**
     * @return lid
     */
    public int getLid() {
        return lid;
    }

    public ArrayList<Integer> getSpotNos() {
        // Keeps config order and duplicates: configs with spots [1, 2] and [1] give [1, 2, 1].
        ArrayList<Integer> spotNos = new ArrayList<Integer>();
        for (AdstirInterstitialConfig config : configs) {
            for (AdstirInterstitialSpot spot : config.getSpots()) {
                spotNos.add(spot.getSpot());
            }
        }
        return spotNos;
    }

    /**
     * @return type
     */
    public String getType() {
        return type;
    }

    /**
     * @param lid
     *            セットする lid
     */
    public void setLid(int lid) {
        this.lid = lid;
    }

    /**
     * @param type
     *            セットする type
     */
    public void setType(String type) {
        this.type = type;
    }
}
