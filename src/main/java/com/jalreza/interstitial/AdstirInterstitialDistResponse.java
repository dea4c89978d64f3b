/*
 * Mutable holder for the values of one distribution response, filled through setters and read back
 * through getters; nothing here parses or validates. Numeric fields start at zero, strings and the
 * video at null, and the three flags at false. Impression beacons accumulate in a list that always
 * exists. The mediation parameter map exists only after setMediationParameters has been called.
 */
package com.jalreza.interstitial;

import com.jalreza.videoincentive.AdstirVideo;

import java.util.ArrayList;
import java.util.HashMap;

public class AdstirInterstitialDistResponse {
    private int spid;
    private String type;
    private int gid;
    private String trk;
    private int nid;
    private String currency;
    private String amount;
    private String rid;
    private boolean preload;
    private String mediationClassName;
    private boolean enable = false;
    private boolean closable = false;
    private boolean clickable = false;
    private AdstirVideo video;
    private HashMap<String, String> mediationParameters;
    private String html;
    /**
     * Created up front so getImpressionBeacons never returns null; an empty list means no beacon
     * was added.
     */
    private ArrayList<String> impressionBeacon = new ArrayList<String>();

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * @return gid
     */
    public int getGid() {
        return gid;
    }

    public String getHtml() {
        return html;
    }

    /**
     * @return インプレッションビーコン
     */
    public ArrayList<String> getImpressionBeacons() {
        // Returns the live list, not a copy, so callers that modify it change this response.
        return impressionBeacon;
    }

    public String getMediationClassName() {
        return mediationClassName;
    }

    public HashMap<String, String> getMediationParameters() {
        // Null until setMediationParameters is called; after that, the same map instance that was
        // passed in.
        return mediationParameters;
    }

    /**
     * @return nid
     */
    public int getNid() {
        return nid;
    }

    /**
     * @return rid
     */
    public String getRid() {
        return rid;
    }

    /**
     * @return spid
     */
    public int getSpId() {
        return spid;
    }

    /**
     * @return trk
     */
    public String getTrk() {
        return trk;
    }

    /**
     * @return type
     */
    public String getType() {
        return type;
    }

    /**
     * @return video
     */
    public AdstirVideo getVideo() {
        return video;
    }

    public boolean isClickable() {
        return clickable;
    }

    public boolean isClosable() {
        return closable;
    }

    /**
     * @return enable
     */
    public boolean isEnable() {
        return enable;
    }

    public boolean isPreload() {
        return preload;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setClosable(boolean closable) {
        this.closable = closable;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * @param enable
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * @param gid
     *            セットする gid
     */
    public void setGid(int gid) {
        this.gid = gid;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    /**
     * @param imp
     *            セットするインプレッションビーコン
     */
    public void setImpressionBeacon(String imp) {
        // Despite the setter name this appends: calling it with "a" and then "b" leaves ["a",
        // "b"], and duplicates are kept.
        impressionBeacon.add(imp);
    }

    public void setMediationClassName(String mediationClassName) {
        this.mediationClassName = mediationClassName;
    }

    public void setMediationParameter(String key, String value) {
        // Requires setMediationParameters to have supplied a map first; while the field is still
        // null, put throws NullPointerException.
        mediationParameters.put(key, value);
    }

    public void setMediationParameters(
            HashMap<String, String> mediationParameters) {
        // Keeps the caller's map by reference, so later setMediationParameter calls also write
        // into the caller's map.
        this.mediationParameters = mediationParameters;
    }

    /**
     * @param nid
     *            セットする nid
     */
    public void setNid(int nid) {
        this.nid = nid;
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    /**
     * @param rid
     *            セットするrid
     */
    public void setRid(String rid) {
        this.rid = rid;
    }

    /**
     * @param spid
     *            セットするspid
     */
    public void setSpId(int spid) {
        this.spid = spid;
    }

    /**
     * @param trk
     *            セットする trk
     */
    public void setTrk(String trk) {
        this.trk = trk;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVideo(AdstirVideo video) {
        this.video = video;
    }
}
