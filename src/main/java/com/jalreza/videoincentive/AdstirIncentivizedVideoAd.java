package com.jalreza.videoincentive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalreza.common.Log;

/**
 * <p>
 * If it is an incentivized-video-ad, this class will take care of the displaying of the video.
 * </p> 
 *
 * This class provides the interface of the video functionality. You need to initialize the AdstirIncentivizedVideoAd object and add an AdstirIncentivizedVideoAdListener 
 * if you want to receive the event callbacks.
 * 
 * @see AdstirIncentivizedVideoAdListener
 * */
public class AdstirIncentivizedVideoAd implements AdstirVideoCacheListener {

	protected static final String ADSTIR_INCENTIVIZED_VIDEO_ACTION = "ADSTIR_INCENTIVIZED_VIDEO_ACTION";
	protected static final String INCENTIVIZED_VIDEO_ACTION_RESULT = "INCENTIVIZED_VIDEO_ACTION_RESULT";
	protected static final String THIS_CLASS_ID = "THIS_CLASS_ID";
	protected static final String MEDIA_ID = "MEDIA_ID";
	protected static final String SPOT_NO = "SPOT_NO";
	protected static final String CLOSABLE = "CLOSABLE";
	protected static final String CLICKABLE = "CLICKABLE";

	/**
	 * Static, so one value is shared by every instance.
	 */
	static private String userIdentifier = null;

	private Activity activity;
	private AdstirIncentivizedVideoAdListener adstirIncentivizedVideoAdListener;
	private AdstirVideo video;
	private boolean closable;
	private boolean clickable;
	private String mediaId;
	private int spotNo;
	private boolean cacheCompleted = false;
	private boolean isRegistered = false;
	private boolean isDownloading = false;
	private boolean isRunning = false;
	private boolean isShown = false;

	/**
	 * The set of actions that passed from broadcast to notify.
	 */
	protected static enum IncentivizedVideoAction {
		STARTED, COMPLETED, SHOW, HIDE, INCENTIVIZED, DESTORY
	}

	/**
	 * Make sure that you have set the correct Activity, MediationID and SpotNumber before use it.
	 * 
	 * @param activity
	 * @param mediaId
	 * @param spotNo
	 */
	public AdstirIncentivizedVideoAd(Activity activity, String mediaId, int spotNo) {
		this.activity = activity;
		this.mediaId = mediaId;
		this.spotNo = spotNo;
		// Registering in the constructor ties the receiver to this activity. destroy() must be
		// called to release it.
		if (!this.isRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ADSTIR_INCENTIVIZED_VIDEO_ACTION);
			// From API 33, registerReceiver takes an export flag. Not exported limits the receiver
			// to broadcasts sent from within the app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				activity.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				activity.registerReceiver(broadcastReceiver, filter);
			}
			this.isRegistered = true;
		}
	}

	public static String getUserIdentifier() {
		return userIdentifier;
	}

	public static void setUserIdentifier(String userIdentifier) {
		AdstirIncentivizedVideoAd.userIdentifier = userIdentifier;
	}

	// callback from AdstirVideoCache
	/**
	 * callback (downloaded)
	 */
	@Override
	public void cacheCompleted(String cachePath) {
		this.isDownloading = false;
		this.cacheCompleted = true;
		// The path is stored before onFetched so that the listener can call show() from inside the
		// callback.
		this.video.setMediaFile(cachePath);
		if (this.adstirIncentivizedVideoAdListener != null) {
			this.adstirIncentivizedVideoAdListener.onFetched(this);
		}
	}

	//callback from AdstirVideoCache
	/**
	 * callback (failed)
	 */
	@Override
	public void cacheFailed(AdstirVideoIncentivizedError adstirVideoIncentivizedError) {
		this.isDownloading = false;
		if (this.adstirIncentivizedVideoAdListener != null) {
			AdstirVideoCache.deleteFile(this.activity, this.video.getMediaUrl());
			this.adstirIncentivizedVideoAdListener.onFetchedFailed(adstirVideoIncentivizedError);
		}
	}

	/**
	 * Unregister the receiver for the broadcast.
	 */
	public void destroy() {
		// The guard makes repeated calls no-ops. Unregistering an unregistered receiver throws
		// IllegalArgumentException.
		if (this.isRegistered) {
			this.activity.unregisterReceiver(broadcastReceiver);
			this.isRegistered = false;
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ADSTIR_INCENTIVIZED_VIDEO_ACTION)) {
				String receiverId = intent.getStringExtra(THIS_CLASS_ID);
				// Several instances may listen for the same action. The default toString()
				// identity, sent as THIS_CLASS_ID by show(), routes each event only to the
				// instance that launched the player.
				if (AdstirIncentivizedVideoAd.this.toString().equals(receiverId)) {
					IncentivizedVideoAction action = (IncentivizedVideoAction) intent.getSerializableExtra(ADSTIR_INCENTIVIZED_VIDEO_ACTION);
					// Clears isRunning, but isShown stays true, so a new load() is needed before
					// show() can start the player again. With no listener set, the events are
					// dropped.
					if (action == IncentivizedVideoAction.DESTORY) {
						AdstirIncentivizedVideoAd.this.isRunning = false;
					}
					if (AdstirIncentivizedVideoAd.this.adstirIncentivizedVideoAdListener != null) {
						if (action == IncentivizedVideoAction.STARTED) {
							AdstirIncentivizedVideoAd.this.adstirIncentivizedVideoAdListener.onVideoStarted();
						} else if (action == IncentivizedVideoAction.COMPLETED) {
							AdstirIncentivizedVideoAd.this.adstirIncentivizedVideoAdListener.onVideoCompleted();
						} else if (action == IncentivizedVideoAction.SHOW) {
							AdstirIncentivizedVideoAd.this.adstirIncentivizedVideoAdListener.onShow();
						} else if (action == IncentivizedVideoAction.HIDE) {
							AdstirIncentivizedVideoAd.this.adstirIncentivizedVideoAdListener.onHide();
						} else if (action == IncentivizedVideoAction.INCENTIVIZED) {
							boolean result = intent.getBooleanExtra(INCENTIVIZED_VIDEO_ACTION_RESULT, false);
							AdstirIncentivizedVideoAd.this.adstirIncentivizedVideoAdListener.onIncentivized(result);
						} else if (action == IncentivizedVideoAction.DESTORY) {
							AdstirIncentivizedVideoAd.this.adstirIncentivizedVideoAdListener.onClose();
						}
					}
				}
			}
		}
	};

	/**
	 * Cache the video and card on fetched
	 * 
	 * @param video the video to cache
	 */
	public void load(AdstirVideo video) {
		// While a download is in progress, further calls are ignored and their video is not kept.
		if (!this.isDownloading) {
			this.isDownloading = true;
			this.video = video;
			// Resetting isShown lets the newly loaded video be shown once.
			this.isShown = false;
			AdstirVideoCache.cache(this.activity, video.getMediaUrl(), this);
		}
	}

	/**
	 * Set the delegate of the interface
	 * 
	 * @param adstirIncentivizedVideoAdListener
	 */
	public void setAdstirIncentivizedVideoAdListener(AdstirIncentivizedVideoAdListener adstirIncentivizedVideoAdListener) {
		this.adstirIncentivizedVideoAdListener = adstirIncentivizedVideoAdListener;
	}

	/**
	 * set Clickable
	 * 
	 * @param clickable: enable / disable clickable mode for the video
	 */
	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	/**
	 * set Closable
	 * 
	 * @param closable: enable / disable closable mode for the video
	 */
	public void setClosable(boolean closable) {
		this.closable = closable;
	}

	/**
	 * Show the video and cards
	 */
	public boolean show() {
		boolean result = false;

		// Returns false without any callback until a download has completed, or while the player
		// is running.
		if (this.cacheCompleted && !this.isRunning) {
			if (!this.isShown) {
				// Both flags are set before starting, so a second call made meanwhile cannot
				// launch another player.
				this.isRunning = true;
				this.isShown = true;

				try {
					Intent i = new Intent(this.activity.getApplicationContext(), AdstirFullscreenActivity.class);
					if (this.video.getMediaEvents() != null) {
						// Fill belongs before putExtra, because the video is serialized into the
						// intent and has() on the received copy reads only belongs.
						this.video.getMediaEvents().updateBelongs();
					}
					if (this.video.getCardEvents() != null) {
						this.video.getCardEvents().updateBelongs();
					}
					i.putExtra(AdstirVideo.ADSTIR_VIDEO, this.video);
					// Echoed back in each broadcast so that the receiver can match it to this
					// instance.
					i.putExtra(THIS_CLASS_ID, this.toString());
					i.putExtra(MEDIA_ID, this.mediaId);
					i.putExtra(SPOT_NO, this.spotNo);
					i.putExtra(CLOSABLE, this.closable);
					i.putExtra(CLICKABLE, this.clickable);
					this.activity.startActivity(i);
					result = true;
				} catch (ActivityNotFoundException e) {
					this.isRunning = false;
					this.isShown = true;
					Log.e("There has no definition of AdstirFullscreenActivity. Please update the AndroidManifest.xml.");
				}

			} else {
				// A video that was already shown reports INTERNAL_ERROR. Call load() again to show
				// another.
				if (this.adstirIncentivizedVideoAdListener != null) {
					this.adstirIncentivizedVideoAdListener.onVideoStartFailed(AdstirVideoIncentivizedError.INTERNAL_ERROR);
				}
			}
		}

		return result;
	}

}
