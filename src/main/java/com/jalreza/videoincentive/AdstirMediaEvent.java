package com.jalreza.videoincentive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * <p>
 * <b>AdstirMediaEvent</b> has all tracking events of the media
 * </p> 
 *
 */
public class AdstirMediaEvent implements Serializable {

	/**
	 * The event is serialized with AdstirVideo, so everything put in params must be serializable
	 * too.
	 */
	private static final long serialVersionUID = 3150473680362781929L;

	private ArrayList<String> urls = new ArrayList<String>();
	private MediaTrackEvent name;
	/**
	 * getParams() returns this map itself, so callers' changes show here. setParams() replaces it,
	 * and the map may be null.
	 */
	private HashMap<Object, Object> params = new HashMap<Object, Object>();

	/**
	 * Add urls
	 * @param url String
	 */
	public void addUrl(String url) {
		this.urls.add(url);
	}

	/**
	 * @return name
	 */
	public MediaTrackEvent getName() {
		return this.name;
	}

	/**
	 * @return params
	 */
	public HashMap<Object, Object> getParams() {
		return this.params;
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
	public void setName(MediaTrackEvent name) {
		this.name = name;
	}

	/**
	 * @param params
	 */
	public void setParams(HashMap<Object, Object> params) {
		this.params = params;
	}

}
