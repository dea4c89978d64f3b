/*
 * Receives cache results: the cached file path, or an error kind.
 */
package com.jalreza.videoincentive;

public interface AdstirVideoCacheListener {
    public void cacheCompleted(String path);
    public void cacheFailed(AdstirVideoIncentivizedError error);
}
