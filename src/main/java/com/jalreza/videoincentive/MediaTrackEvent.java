/*
 * Video playback tracking events; the parser assigns every one except CREATIVE_VIEW.
 */
package com.jalreza.videoincentive;

public enum MediaTrackEvent {
    START,
    MUTED,
    UNMUTED,
    COMPLETED,
    PAUSE,
    RESUME,
    FIRST_QUARTILE,
    MID_POINT,
    THIRD_QUARTILE,
    CREATIVE_VIEW,
    PROGRESS
}
