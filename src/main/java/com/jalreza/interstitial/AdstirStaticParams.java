/*
 * Describes a set of string values read through getters. Its constants are all empty strings, and
 * implementations hide them with their own fields, so the values come from the getters.
 */
package com.jalreza.interstitial;

public interface AdstirStaticParams {

    final static String PACKAGE_NAME = "";
    final static String TYPE = "";
    final static String mediation = "";
    final static String vast = "";
    final static String html = "";

    /**
     * @return type
     */
    String getType();

    /**
     * @return package
     */
    String getPackageName();

    /**
     * @return mediation
     */
    String getMediation();

    /**
     * @return vast
     */
    String getVast();

    /**
     * @return html
     */
    String getHtml();
}
