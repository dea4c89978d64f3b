package com.jalreza.videoincentive;

import java.util.ArrayList;

/**
 * AdstirMediaEventList is an array of object tracking events - Media Player
 */
public class AdstirMediaEventList extends ArrayList<AdstirMediaEvent> {

	private static final long serialVersionUID = -200933110258687509L;

	private ArrayList<MediaTrackEvent> belongs;

	/**
	 * Constructor
	 */
	public AdstirMediaEventList() {
		super();
		this.belongs = new ArrayList<MediaTrackEvent>();
	}

	/**
	 * Get object tracking events
	 * 
	 * @param name: MediaTrackEvent
	 * @return ArrayList<AdstirMediaEvent> list of events with a given name
	 */
	public ArrayList<AdstirMediaEvent> get(MediaTrackEvent name) {

		ArrayList<AdstirMediaEvent> list = new ArrayList<AdstirMediaEvent>();

		for (AdstirMediaEvent e : this) {
			// Enum identity comparison. A null name matches the events whose name was never set.
			if (e.getName() == name) {
				list.add(e);
			}
		}

		return list;
	}

	/**
	 * Get the first event with a given name
	 * 
	 * @param name : MediaTrackEvent
	 * @return AdstirMediaEvent item
	 */
	public AdstirMediaEvent getOne(MediaTrackEvent name) {
		// Throws IndexOutOfBoundsException when no event has this name, so check first.
		return this.get(name).get(0);
	}

	/**
	 * Check for the existence of an event
	 * 
	 * @param name : MediaTrackEvent
	 * @return true / false
	 */
	public boolean has(MediaTrackEvent name) {
		// Sees only names recorded by the last updateBelongs(). Events put afterwards are not
		// reported until it runs again.
		return this.belongs == null ? false : this.belongs.contains(name);
	}

	/**
	 * Add a row to the list
	 * 
	 * @param e: AdstirMediaEvent
	 * @return true / false
	 */
	public boolean put(AdstirMediaEvent e) {
		return this.add(e);
	}

	/**
	 * Update the belongs
	 */
	public void updateBelongs() {
		for (AdstirMediaEvent e : this) {
			// Appends without clearing, so a name can appear more than once. contains() gives the
			// same answer either way.
			this.belongs.add(e.getName());
		}
	}

}
