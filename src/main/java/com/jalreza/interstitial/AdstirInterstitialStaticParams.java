/*
 * Supplies the interstitial values behind AdstirStaticParams. The class constants PACKAGE_NAME and
 * TYPE hide the interface's empty constants of the same names. The getters return instance fields
 * set in the constructor, so calls through the interface yield these values rather than the
 * interface's empty strings.
 */
package com.jalreza.interstitial;

public class AdstirInterstitialStaticParams implements
        AdstirStaticParams {

    public static final String PACKAGE_NAME = "com.jalreza.interstitial.mediationadapter.";
    public static final String TYPE = "instl";

    private String mediation;
    private String vast;
    private String html;

    public AdstirInterstitialStaticParams() {
        super();
        this.mediation = "med";
        this.vast = "vast";
        this.html = "html";
    }

    /**
     * @return html
     */
    public String getHtml() {
        return html;
    }

    /**
     * @return mediation
     */
    public String getMediation() {
        return mediation;
    }

    /**
     * @return パッケージ名
     */
    public String getPackageName() {
        return PACKAGE_NAME;
    }

    /**
     * @return タイプ名
     */
    public String getType() {
        return TYPE;
    }

    /**
     * @return vast
     */
    public String getVast() {
        return vast;
    }

}
