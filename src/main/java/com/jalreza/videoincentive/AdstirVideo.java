package com.jalreza.videoincentive;

import java.io.Serializable;
import java.util.ArrayList;

/**
 *
 * <p>
 * <b>AdstirVideo</b> is a model object for contain key information of the video to execute the tracking events.
 * </p> 
 */
public class AdstirVideo implements Serializable {

	/**
	 * The whole object is put into an intent as a Serializable extra, so every field type must
	 * stay serializable.
	 */
	private static final long serialVersionUID = 3245888896358180821L;

	/**
	 * Intent extra key under which show() passes this video to AdstirFullscreenActivity.
	 */
	public final static String ADSTIR_VIDEO = "ADSTIR_VIDEO";
	public final static String ADSTIR_MP_MESSAGE = "ADSTIR_MEDIA_PLAYER_MESSAGE";
	public final static String ADSTIR_MP_ACTION = "ADSTIR_MEDIA_PLAYER_ACTION";

	private int width;
	private int height;
	private String mediaUrl;
	/**
	 * Null until cacheCompleted() stores the path of the downloaded file.
	 */
	private String mediaFile;
	private String clickThroughUrl;
	private String companionUrl;
	private String companionHTML;
	private ArrayList<String> implessionUrls = new ArrayList<String>();
	/**
	 * Both event lists are null by default. show() skips a null list, and other callers must check
	 * for null as well.
	 */
	private AdstirMediaEventList mediaEvents = null;
	private AdstirCardEventList cardEvents = null;
	private ArrayList<String> errorUrls = new ArrayList<String>();

	/**
	 * Add implessionUrls
	 * 
	 * @param url
	 */
	public void addImplessionUrl(String url) {
		this.implessionUrls.add(url);
	}

	/**
	 * @return AdstirCardEventList
	 */
	public AdstirCardEventList getCardEvents() {
		return this.cardEvents;
	}

	/**
	 * @return clickThroughUrl String
	 */
	public String getClick() {
		return this.clickThroughUrl;
	}

	/**
	 * @return companionHTML
	 */
	public String getCompanionHTML() {
		return this.companionHTML;
	}

	/**
	 * @return companionUrl
	 */
	public String getCompanionUrl() {
		return this.companionUrl;
	}

	/**
	 * @return errorUrls
	 */
	public ArrayList<String> getErrorUrls() {
		return this.errorUrls;
	}

	/**
	 * @return height of the creative
	 */
	public int getHeight() {
		return this.height;
	}

	/**
	 * @return implessionUrls
	 */
	public ArrayList<String> getImplessionUrls() {
		return this.implessionUrls;
	}

	/**
	 * @return AdstirMediaEventList
	 */
	public AdstirMediaEventList getMediaEvents() {
		return this.mediaEvents;
	}

	/**
	 * @return path to file that was created
	 */
	public String getMediaFile() {
		return this.mediaFile;
	}

	/**
	 * @return mediaUrl
	 */
	public String getMediaUrl() {
		return this.mediaUrl;
	}

	/**
	 * @return width of the creative
	 */
	public int getWidth() {
		return this.width;
	}

	/**
	 * Checking companion creative (url / html)
	 * @return true if companion exists
	 */
	public boolean hasCompanion() {
		// True when either form is set. When both are set, isCompanionUrl() reports the URL.
		return (this.companionUrl != null | this.companionHTML != null);
	}

	/**
	 * Checking companion creative (url / html)
	 * @return true if companion stored as URL
	 */
	public boolean isCompanionUrl() {
		return this.companionUrl != null;
	}

	/**
	 * Set the AdstirCardEventList
	 * @param obj AdstirCardEventList
	 */
	public void setCardEvents(AdstirCardEventList obj) {
		this.cardEvents = obj;
	}

	/**
	 * Set the click thru URL
	 * @param url
	 */
	public void setClick(String url) {
		this.clickThroughUrl = url;
	}

	/**
	 * Add companionHTML
	 * @param text
	 */
	public void setCompanionHTML(String text) {
		this.companionHTML = text;
	}

	/**
	 * Add companionUrl
	 * @param url
	 */
	public void setCompanionUrl(String url) {
		this.companionUrl = url;
	}

	/**
	 * Add errorUrls
	 * @param url
	 */
	public void setErrorUrl(String url) {
		// Appends to the list rather than replacing it, despite the setter name.
		this.errorUrls.add(url);
	}

	/**
	 * Add height
	 * @param h
	 */
	public void setHeight(int h) {
		this.height = h;
	}

	/**
	 * set MediaEvents
	 * @param obj AdstirMediaEventList
	 */
	public void setMediaEvents(AdstirMediaEventList obj) {
		this.mediaEvents = obj;
	}

	/**
	 * Set the mediaFile
	 * @param path path to file that was created
	 */
	public void setMediaFile(String path) {
		this.mediaFile = path;
	}

	/**
	 * Add mediaUrl
	 * @param url
	 */
	public void setMediaUrl(String url) {
		this.mediaUrl = url;
	}

	/**
	 * Add width
	 * @param w
	 */
	public void setWidth(int w) {
		this.width = w;
	}

}
