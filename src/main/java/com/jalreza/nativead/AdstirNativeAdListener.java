/*
 * Callbacks for one native ad request: a parsed response, or failure.
 */
package com.jalreza.nativead;

public interface AdstirNativeAdListener {
	public void onReceive(final AdstirNativeAdResponse response);

	public void onFailed();
}
