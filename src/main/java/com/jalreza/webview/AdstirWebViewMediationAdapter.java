/*
 * Serves an AdstirMraidView as a mediation custom banner for Google Mobile Ads. The server
 * parameter must be "mediaId,spot"; a non-Activity context, a wrong part count or a non-numeric
 * spot reports a load failure and returns. On success it builds the view with NO_INTERVAL, so the
 * view runs no timer of its own, and reports it as loaded at once; actual loading begins when the
 * view becomes visible.
 */
package com.jalreza.webview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.jalreza.common.Log;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

public class AdstirWebViewMediationAdapter implements CustomEventBanner {

	/**
	 * Lifecycle calls need no work here because the view starts and stops itself on visibility
	 * changes.
	 */
	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	/**
	 * AdmobMediation
	 * 
	 * @param context
	 * @param listener
	 * @param serverParameter
	 * @param size
	 * @param request
	 * @param customEventExtra
	 */
	@Override
	public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize size, MediationAdRequest request, Bundle customEventExtra) {
		// activity
		Activity activity = null;
		try {
			activity = (Activity) context;
		} catch (ClassCastException cce) {
			Log.e("ClassCastException android.content.Context to android.app.Activity");
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
			return;
		}
		// param
		String[] params = serverParameter.split(",");
		// "abc,3" gives mediaId "abc" and spot 3; "abc" or "a,b,c" fails here.
		if (params.length != 2) {
			Log.e("Invalid AdMob Mediation Parameter.");
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			return;
		}
		// param
		String mediaId = params[0];
		String spotParam = params[1];
		int spotNo = 0;
		try {
			spotNo = Integer.parseInt(spotParam);
		} catch (Exception e) {
			Log.e("invalid AdMob Mediation Parameter.");
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			return;
		}
		// start
		Log.i("AdstirWebViewMediationAdapter Start.");
		// The requested mediation size is passed through unchanged as the view's width and height.
		AdstirMraidView av = new AdstirMraidView(activity, mediaId, spotNo, new AdstirMraidView.AdSize(size.getWidth(), size.getHeight()), AdstirMraidView.NO_INTERVAL);
		listener.onAdLoaded(av);
	}
}
