package com.jalreza.videoincentive;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <p>
 * <b>AdstirCardEvent</b> has all tracking events of the card
 * </p>
 *
 */
public class AdstirCardEvent implements Serializable {

	/**
	 * Keep this value fixed, because cards travel inside the AdstirVideo that is serialized into
	 * the fullscreen intent.
	 */
	private static final long serialVersionUID = 337278232691404540L;

	/**
	 * URLs keep insertion order, and duplicates are kept.
	 */
	private ArrayList<String> urls = new ArrayList<String>();
	private CardTrackEvent name;

	/**
	 * Add urls
	 * 
	 * @param url String
	 */
	public void addUrl(String url) {
		this.urls.add(url);
	}

	/**
	 * @return name
	 */
	public CardTrackEvent getName() {
		return this.name;
	}

	/**
	 * @return urls
	 */
	public ArrayList<String> getUrls() {
		return this.urls;
	}

	/**
	 * @param name
	 */
	public void setName(CardTrackEvent name) {
		this.name = name;
	}

}
