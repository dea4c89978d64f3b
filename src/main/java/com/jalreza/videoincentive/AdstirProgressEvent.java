/*
 * Holds one media tracking event with an integer second and an executed flag, all set and read
 * through plain accessors without checks.
 */
package com.jalreza.videoincentive;

public class AdstirProgressEvent {

	/**
	 * Starts false for each new instance, and only setExecuted changes it.
	 */
	private boolean isExecuted = false;
	private AdstirMediaEvent event;
	private int second;

	public AdstirMediaEvent getEvent() {
		return event;
	}

	public int getSecond() {
		return second;
	}

	public boolean isExecuted() {
		return isExecuted;
	}

	public void setEvent(AdstirMediaEvent event) {
		this.event = event;
	}

	public void setExecuted(boolean isExecuted) {
		this.isExecuted = isExecuted;
	}

	public void setSecond(int second) {
		this.second = second;
	}

}
