/*
 * Supplies fixed request parameters for video reward ads: type "vrm", mediation "med", vast "vr",
 * empty html and the adapter package prefix; nothing changes the fields, so every instance returns
 * the same values.
 */
package com.jalreza.videoreward;

import com.jalreza.interstitial.AdstirStaticParams;

public class AdstirVideoRewardStaticParams implements AdstirStaticParams {

    public static final String PACKAGE_NAME =
            "com.jalreza.interstitial.mediationadapter.";
    public static final String TYPE = "vrm";
    private String mediation = "med";
    private String vast = "vr";
    private String html = "";

    @Override
    public String getHtml() {
        return html;
    }

    @Override
    public String getMediation() {
        return mediation;
    }

    @Override
    public String getPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getVast() {
        return vast;
    }

}
