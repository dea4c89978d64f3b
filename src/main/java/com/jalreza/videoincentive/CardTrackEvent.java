/*
 * Companion card tracking events the parser fills: creative view and click.
 */
package com.jalreza.videoincentive;

public enum CardTrackEvent {
    CREATIVE_VIEW,
    CLICK
}
