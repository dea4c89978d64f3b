/*
 * Stand-in for Google Mobile Ads, the host that loads the custom events; no registry here serves it.
 * Only the members that this library calls.
 */
package com.google.android.gms.ads;

public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
