package com.jalreza.nativead;

import android.app.Activity;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.webview.MraidWebView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdstirNativeAd {
	
	private static int TEST = 0;
	private static final int TIMEOUT = 10;

	private static void setEndPoint(final int test) {
		TEST = test;
	}
	private static String getEndPoint() {
		return  TEST == 0 ? "https://ad.ad-stir.com/nad" 
				: TEST == 1 ? "https://stage.adtag.ad-stir.com/nad"
				: TEST == 2 ? "https://test.ad-stir.com/sdk/native.php2"
				: null;
	}

	private final Activity context;
	private final String mediaId;
	private final int spotNo;

	private final String origin;
	private AdstirNativeAdListener listener = null;
	private Location location;

	private CopyOnWriteArrayList<AdstirNativeAdResponse> destroyList = new CopyOnWriteArrayList<>();

	private String sponsoredText = null;
	private Integer titleLength = null;
	private Integer descriptionLength = null;
	private Integer ctaLength = null;
	private boolean image = false;
	private boolean icon = false;
	private boolean rating = false;
	private boolean landingPageUrl = false;

	public AdstirNativeAd(Activity context, String mediaId, int spotNo) {
		this.context = context;
		this.mediaId = mediaId;
		this.spotNo = spotNo;
		this.origin = context.getPackageName();
	}

	public void destroy() {
		for (AdstirNativeAdResponse nativeAdResponse : destroyList) {
			nativeAdResponse.destroy();
		}
	}

	private void onFailed() {
		AdstirNativeAdListener listener = getListener();
		if (listener != null) {
			listener.onFailed();
		}
	}

	private void onReceive(final AdstirNativeAdResponse response) {
		destroyList.add(response);
		AdstirNativeAdListener listener = getListener();
		if (listener != null) {
			listener.onReceive(response);
		}
	}

	private String getURL(final String googlePlayId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("platform", "webview");
		params.put("ut", Integer.toString(new Random().nextInt()));
		params.put("origin", this.origin);
		params.put("app_id", this.mediaId);
		params.put("ad_spot_no", Integer.toString(this.spotNo));
		params.put("locale", Locale.getDefault().toString().substring(0, 2));
		if (googlePlayId != null) {
			params.put("id", "google");
			params.put("uid", googlePlayId);
		}
		params.put("sdk_vendor", "adstir");
		params.put("sdk_version", Integer.toString(MraidWebView.SDK_VER));

		if (location != null) {
			params.put("lat", String.valueOf(location.getLatitude()));
			params.put("long", String.valueOf(location.getLongitude()));
			params.put("acc", String.valueOf(location.getAccuracy()));
		}
		params.put("model", Build.MODEL);
		params.put("osv", Build.VERSION.RELEASE);
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Activity.TELEPHONY_SERVICE);
			String networkOperator = manager.getSimOperator();
			if (networkOperator != null) {
				params.put("mcc", String.valueOf(Integer.parseInt(networkOperator.substring(0, 3))));
				params.put("mnc", String.valueOf(Integer.parseInt(networkOperator.substring(3, networkOperator.length()))));
			}
		} catch (Exception e) {
		}
		if (getSponsoredText() != null) {
			params.put("native_pr_text", getSponsoredText());
		}
		if (getTitleLength() != null) {
			params.put("native_title_l", getTitleLength().toString());
		}
		if (getDescriptionLength() != null) {
			params.put("native_desc_l", getDescriptionLength().toString());
		}
		if (getCtaLength() != null) {
			params.put("native_cta_l", getCtaLength().toString());

		}
		if (isImage()) {
			params.put("native_img", "1");

		}
		if (isIcon()) {
			params.put("native_icon", "1");
		}

		if (isRating()) {
			params.put("native_rate", "1");
		}

		if (isLandingPageUrl()) {

			params.put("native_lp", "1");

		}
		return Http.makeURL(getEndPoint(), params);
	}

	public void getAd() {
		final AdstirNativeAd self = this;
		try {
			Handler handler = new Handler(context.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						final String ua = Http.getUA(context);
						GooglePlayId.getGooglePlayId(context, new GooglePlayId.GooglePlayIdListenner() {
							@Override
							public void returnGooglePlayId(final String googlePlayId) {
								try {
									new Thread(new Runnable() {
										@Override
										public void run() {

											try {
												String body = Http.getHttp(getURL(googlePlayId), TIMEOUT, ua);
												if (body != null && body.length() > 0) {
													AdstirNativeAdResponse response = AdstirNativeAdResponse.getAdResponse(
															self.context,
															body, ua, mediaId,
															spotNo);
													if (response != null) {
														onReceive(response);
														return;
													}
													onFailed();
													return;
												}
											} catch (Exception e) {
												Log.e(e);
											}
											onFailed();
										}
									}).start();
								} catch (Exception e) {
									Log.e(e);
								}
							}
						});
					} catch (Exception e) {
						Log.e(e);
					}
				}
			});
		} catch (Exception e) {
			Log.e(e);
		}
	}

	public AdstirNativeAdListener getListener() {
		return listener;
	}

	public void setListener(AdstirNativeAdListener listener) {
		this.listener = listener;
	}

	/**
	 * You can set Location Data from outside
	 * 
	 * @param location
	 */

	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * Sponsored text sent with the ad request. If is null (default), it is
	 * not sent.
	 * 
	 * @param sponsoredText
	 */
	public void setSponsoredText(String sponsoredText) {
		this.sponsoredText = sponsoredText;
	}

	public String getSponsoredText() {
		return sponsoredText;
	}

	public Integer getTitleLength() {
		return titleLength;
	}

	/**
	 * Limit of character length of Title. If this is set, set character count
	 * of length limit It is effective to avoid breakage of layout. If is null
	 * (default), it limits not.
	 * 
	 * @param titleLength
	 */
	@Deprecated
	public void setTitleLength(Integer titleLength) {
		this.titleLength = titleLength;
	}

	public Integer getDescriptionLength() {
		return descriptionLength;
	}

	/**
	 * Limit of character length of Description. If this is set If is null
	 * (default), it limits not.
	 * 
	 * @param descriptionLength
	 */
	@Deprecated
	public void setDescriptionLength(Integer descriptionLength) {
		this.descriptionLength = descriptionLength;
	}

	public Integer getCtaLength() {
		return ctaLength;
	}

	/**
	 * Limit of character length of CTA. If this is set If is null (default), it
	 * limits not.
	 * 
	 * @param ctaLength
	 */
	@Deprecated
	public void setCtaLength(Integer ctaLength) {
		this.ctaLength = ctaLength;
	}

	public boolean isImage() {
		return image;
	}

	/**
	 * Flag of acquisition getting Image. If true, data of Image
	 * acquires if false (default), Image's data it does not acquires.
	 * 
	 * @param useImage
	 */

	@Deprecated
	public void setImage(boolean useImage) {
		this.image = useImage;
	}

	public boolean isIcon() {
		return icon;
	}

	/**
	 * Flag of image acquisition of Icon. If true, data of Icon
	 * acquires, if false (default), Icon's data it does not acquires.
	 * 
	 * @param useIcon
	 */
	@Deprecated
	public void setIcon(boolean useIcon) {
		this.icon = useIcon;
	}

	public boolean isRating() {
		return rating;
	}

	/**
	 * Flag of obtaining Rate. If true, obtain data of rate, if
	 * false (default), does not obtain data of rate.
	 * 
	 * @param rating
	 */
	@Deprecated
	public void setRating(boolean rating) {
		this.rating = rating;
	}

	public boolean isLandingPageUrl() {
		return landingPageUrl;
	}

	/**
	 * Flag of acquires of Landing Page URL. If true, obtain data of
	 * Landing Page URL, if false (default), data of Landing Page URL it does
	 * not acquires
	 * 
	 * @param landingPageUrl
	 */
	@Deprecated
	public void setLandingPageUrl(boolean landingPageUrl) {
		this.landingPageUrl = landingPageUrl;
	}
}
