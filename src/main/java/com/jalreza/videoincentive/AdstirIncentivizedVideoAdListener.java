package com.jalreza.videoincentive;

/**
 * <p>
 * An interface of the AdstirIncentivizedVideoAd event callbacks.
 * </p>
 *
 */
public interface AdstirIncentivizedVideoAdListener {

    /**
     * A callback method which is called when the video has fetched.<br>
     * You can receive the AdstirIncentivizedVideoAd object as the argument so that you can make the AdstirIncentivizedVideoAd start the play.
     * @param video The AdstirIncentivizedVideoAd object that you called AdstirIncentivizedVideoAd#load() method.
     */
    void onFetched(AdstirIncentivizedVideoAd video);

    /**
     * The method that is called when fetching the video has failed.<br/>
     * The parameter is an error object: AdstirVideoIncentivizedError
     * @see AdstirVideoIncentivizedError
     */
    void onFetchedFailed(AdstirVideoIncentivizedError error);

    /**
     * The method that is called when the video is about to start.
     */
    void onVideoStarted();

    /**
     * The method that is called when the start of playing video has been failed.<br/>
     * The parameter is an error object: AdstirVideoIncentivizedError
     * @see AdstirVideoIncentivizedError
     */
    void onVideoStartFailed(AdstirVideoIncentivizedError error);

    /**
     * The method that is called when the playing of the video has completed.
     * <p/>
     * If the video has been closed before having completed, this will not be called.
     */
    void onVideoCompleted();

    /**
     * The method that is called after showing the video.
     */
    void onShow();

    /**
     * The method that is called after hiding the video.
     */
    void onHide();

    /**
     * The method that is called with the result of the incentive.
     */
    void onIncentivized(boolean result);

    /**
     * The method that is called when the player is about to close.
     */
    void onClose();
    
}
