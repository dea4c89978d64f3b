/*
 * Callback pair for an ad request: the parsed AdstirVideo, or a failure without detail.
 */
package com.jalreza.videoincentive;

interface AdstirVideoRequestListener {
    public void onReceived(AdstirVideo resource);
    public void onReceiveFailed();
}
