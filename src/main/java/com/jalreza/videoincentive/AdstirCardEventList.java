package com.jalreza.videoincentive;

import java.util.ArrayList;

/**
 * AdstirCardEventList is an array of object tracking events - Card
 */
public class AdstirCardEventList extends ArrayList<AdstirCardEvent> {

	private static final long serialVersionUID = -1206479729431062344L;

	private ArrayList<CardTrackEvent> belongs;

	/**
	 * Constructor
	 */
	public AdstirCardEventList() {
		super();
		this.belongs = new ArrayList<CardTrackEvent>();
	}

	/**
	 * Get object tracking events
	 * 
	 * @param name: CardTrackEvent
	 * @return ArrayList<AdstirCardEvent> list of events with a given name
	 */
	public ArrayList<AdstirCardEvent> get(CardTrackEvent name) {

		ArrayList<AdstirCardEvent> list = new ArrayList<AdstirCardEvent>();

		for (AdstirCardEvent e : this) {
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
	 * @param name : CardTrackEvent
	 * @return AdstirCardEvent item
	 */
	public AdstirCardEvent getOne(CardTrackEvent name) {
		// Throws IndexOutOfBoundsException when no event has this name, so check first.
		return this.get(name).get(0);
	}

	/**
	 * Check for the existence of an event
	 * 
	 * @param name : CardTrackEvent
	 * @return true / false
	 */
	public boolean has(CardTrackEvent name) {
		// Sees only names recorded by the last updateBelongs(). Events put afterwards are not
		// reported until it runs again.
		return this.belongs == null ? false : this.belongs.contains(name);
	}

	/**
	 * Add a row to the list
	 * 
	 * @param e: AdstirCardEvent
	 * @return true / false
	 */
	public boolean put(AdstirCardEvent e) {
		return this.add(e);
	}

	/**
	 * Update the belongs
	 */
	public void updateBelongs() {
		for (AdstirCardEvent e : this) {
			// Appends without clearing, so a name can appear more than once. contains() gives the
			// same answer either way.
			this.belongs.add(e.getName());
		}
	}
}
