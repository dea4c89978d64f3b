/*
 * Shows an MRAID ad inside a FrameLayout by loading an HTML page that carries a JSON block of app,
 * device and location parameters into an MraidWebView. Window visibility drives the lifecycle:
 * becoming visible registers a screen-state receiver and calls start, which creates the web view,
 * fetches an ID through GooglePlayId, then runs load on the UI thread. Becoming hidden or detached
 * unregisters the receiver and calls stop, which destroys the web view and the refresh scheduler.
 * load routes the web view's callbacks to the public Listener, and a page-requested reload
 * re-enters load with a reload parameter.
 */
package com.jalreza.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import com.jalreza.common.Dip;
import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdstirMraidView extends FrameLayout {
	/**
	 * Ad dimensions in dip; FULL in both dimensions marks a fullscreen ad whose size is taken from
	 * the display when asked for.
	 */
	public static class AdSize {
		
		/**
		 * Sentinel, not a size: fullscreen() needs both dimensions equal to it, so a mix such as
		 * (320, FULL) is inline and reports screen size only for the FULL side.
		 */
		private static final int FULL = -1;

		public final static AdSize Size320x50 = new AdSize(320, 50);

		public final static AdSize Size300x250 = new AdSize(300, 250);

		public final static AdSize Size320x100 = new AdSize(320, 100);

		public final static AdSize Size300x100 = new AdSize(300, 100);

		public final static AdSize SizeFullScreen = new AdSize(FULL, FULL);

		private final int width;
		private final int height;

		public AdSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public boolean fullscreen() {
			return (height == FULL && width == FULL);
		}

		public int getHeight(Activity activity) {
			if (height != FULL) {
				return height;
			} else {
				// Converts the default display's pixel height to dip, so a fullscreen size tracks
				// the current display rather than a fixed value.
				return Dip.pxToDip(activity, activity.getWindowManager()
						.getDefaultDisplay().getHeight());
			}
		}

		public int getWidth(Activity activity) {
			if (width != FULL) {
				return width;
			} else {
				return Dip.pxToDip(activity, activity.getWindowManager()
						.getDefaultDisplay().getWidth());
			}
		}
	}

	/**
	 * No-op base class so callers override only the callbacks they need; load forwards the web
	 * view's events to whichever instance is set at that moment.
	 */
	public static class Listener {
		
		public void init(AdstirMraidView view) {
		}

		public void onDismissAdScreen(AdstirMraidView view) {
		}

		public void onLeaveApplication(AdstirMraidView view) {
		}

		public void onPresentAdScreen(AdstirMraidView view) {
		}
	}
	/**
	 * Intervals are in seconds; setRefreshInterval maps any requested value onto these.
	 */
	public static final long DEFAULT_INTERVAL = 60;

	public static final long MIN_INTERVAL = 30;
	public static final long NO_INTERVAL = 0;
	public static final long SSP_INTERVAL = -1;

	/**
	 * Selects the page template createHTML builds: 0 is the normal page, 1 to 4 are test pages,
	 * and any other value yields an empty string.
	 */
	public static int TEST = 0;

	private final AdSize adsize;

	private final Activity activity;

	private final String baseUrl;

	private final String mediaId;

	private final String origin;

	private final int spotNo;

	/**
	 * Only applied when start creates a new web view, so it must be set before the view becomes
	 * visible to take effect.
	 */
	private String appendUA = null;

	private BroadcastReceiver receiver;

	private ScheduledExecutorService refreshScheduler;

	private Listener listener = null;

	private Location location;

	/**
	 * Null whenever the view is stopped; load does nothing while it is null.
	 */
	private MraidWebView wv;
	/**
	 * Keeps repeated visibility or screen-on events from starting a second load cycle.
	 */
	private boolean isStart;

	/**
	 * Set only by SSP_INTERVAL: the local timer is off, yet the page is still told MIN_INTERVAL.
	 */
	private boolean mAdmob = false;

	private long mRefreshInterval = DEFAULT_INTERVAL;

	/* Views */

	private AdstirMraidView(Activity activity, AttributeSet as,
			String mediaId, int spotNo, AdSize adSize, long refreshInterval) {
		super(activity, as);
		AdSize adsizeview = adSize;
		long refreshIntervalview = refreshInterval;
		if (as != null) {
			// Once attributes are present, a missing "media" attribute leaves mediaId null, and
			// start then refuses to load.
			mediaId = as.getAttributeValue(null, "media");
			String spot = as.getAttributeValue(null, "spot");
			String adsize = as.getAttributeValue(null, "adsize");
			String refresh_interval = as.getAttributeValue(null, "refresh_interval");
			if (refresh_interval != null) {
				// A non-numeric value throws NumberFormatException from the constructor.
				refreshIntervalview = Long.parseLong(refresh_interval);
			}
			if (adsize != null) {
				// Expects "width,height" such as "320,50"; any other count of parts keeps the
				// passed size, which is null for the XML constructor, so start never loads.
				String[] widthHeight = adsize.split(",");
				if (widthHeight.length == 2) {
					int width = Integer.parseInt(widthHeight[0]);
					int height = Integer.parseInt(widthHeight[1]);
					adsizeview = new AdSize(width, height);
				}
			}
			if (spot != null) {
				spotNo = Integer.parseInt(spot);
			}
		}
		adsize = adsizeview;
		baseUrl = "http://android.sdk.ad-stir.com/";
		this.mediaId = mediaId;
		this.spotNo = spotNo;
		this.activity = activity;
		// The package name is what the page receives as its origin.
		origin = activity.getPackageName();

		// interval
		setRefreshInterval(refreshIntervalview);
		// background
		setBackgroundColor(getResources().getColor(android.R.color.transparent));
		// cookie
		CookieSyncManager.createInstance(activity);
		// Cookies are accepted and expired ones purged so ad-server cookies persist between loads.
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();

	}

	public AdstirMraidView(Activity activity, String mediaId,
			int spotNo, AdSize adSize) {
		this(activity, null, mediaId, spotNo, adSize, DEFAULT_INTERVAL);
	}
	public AdstirMraidView(Activity activity, String mediaId,
			int spotNo, AdSize adSize, long refreshInterval) {
		this(activity, null, mediaId, spotNo, adSize, refreshInterval);
	}
	public AdstirMraidView(Context context, AttributeSet as) {
		this((Activity)context, as, null, 0, null, DEFAULT_INTERVAL);
	}

	/**
	 * HTML
	 * 
	 * @param activity
	 * @param appid
	 * @param adspot
	 * @param origin
	 * @param gid
	 * @param interval
	 * @param interstitial
	 * @param reload_parameter
	 * @param video_support
	 * @return html
	 */
	private String createHTML(final Activity activity, final String appid,
			int adspot, final String origin, final String gid,
			final Long interval, final boolean interstitial, String reload_parameter,
			boolean video_support) {

		JSONObject adstir_vars = new JSONObject();
		// A JSONException is swallowed, leaving the object with whatever was put before the
		// failure.
		try {
			// ver
			adstir_vars.put("ver", "3.0");
			// platform(webview)
			adstir_vars.put("platform", "webview");
			// origin
			adstir_vars.put("origin", origin);
			// appid
			adstir_vars.put("app_id", appid);
			// adspot
			adstir_vars.put("ad_spot", adspot);
			// video_support
			adstir_vars.put("video_support", video_support?1:0);
			// google id
			if (gid != null) {
				// id
				adstir_vars.put("id", "google");
				// uid
				adstir_vars.put("uid", gid);
			}
			// interval
			if (interval != null) {
				// Omitted when null, which getRefreshIntervalParam returns for NO_INTERVAL.
				adstir_vars.put("interval", interval.longValue());
			}
			// mraid
			if (MraidWebView.mraidOn()) {
				if (interstitial) {
					// Interstitial type follows the current orientation at build time, so a
					// rotation after loading is not reflected until the next load.
					if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						adstir_vars.put("mraid_type", "interstitial_portrait");
					} else {
						adstir_vars.put("mraid_type", "interstitial_landscape");
					}
				} else {
					adstir_vars.put("mraid_type", "inline");
				}
			}
			// sdkvendor
			adstir_vars.put("sdk_vendor", "adstir");
			// sdkversion
			adstir_vars.put("sdk_version", Integer.toString(MraidWebView.SDK_VER));

			// supported_functions
			adstir_vars.put("supported_functions", new JSONArray() {
				{
					// Reads wv, so this method relies on load having checked that the web view
					// exists.
					for (String s : wv.SUPPORT) {
						put(s);
					}
				}
			});
			// reload_parameters
			if (reload_parameter != null){
				adstir_vars.put("reload_parameter", reload_parameter);
			}
			
			// attr
			JSONObject attr = new JSONObject();

			// location
			if (location != null) {
				// lat
				attr.put("lat", location.getLatitude());
				// long
				attr.put("long", location.getLongitude());
				// acc
				attr.put("acc", location.getAccuracy());
			}
			// model
			attr.put("model", Build.MODEL);
			// osv
			attr.put("osv", Build.VERSION.RELEASE);
			// mcc,mnc sim
			try {
				TelephonyManager telephonyManager = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
				String simOperator = telephonyManager.getSimOperator();
				if (simOperator != null) {
					// SIM operator is MCC followed by MNC: "44010" gives mcc 440 and mnc 10; an
					// empty or short string throws and the catch skips both keys.
					attr.put("mcc", Integer.parseInt(simOperator.substring(0, 3)));
					attr.put("mnc", Integer.parseInt(simOperator.substring(3, simOperator.length())));
				}
			} catch (Exception e) {
			}

			adstir_vars.put("attr", attr);
		} catch (JSONException e) {
		}

		StringBuilder stringBuilder = new StringBuilder();
		// Normal page: the MRAID script, then the variables, then the bootstrap script that reads
		// adstir_vars, so this order must be kept.
		if (AdstirMraidView.TEST == 0) {
			stringBuilder.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
			stringBuilder
					.append("<meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><title>Adstir RTB</title><style type='text/css'>html, body{ margin:0;\npadding:0;}body{ text-align: center;}</style>");
			stringBuilder.append("</head>\n<body>");
			{							
				// ##mraid
				stringBuilder.append(
						"<script type=\"text/javascript\" src=\"")
						.append(MraidWebView.getMraidJS())
						.append("\"></script>");
				// vars
				stringBuilder.append(
						"<script type=\"text/javascript\">var adstir_vars = ")
						.append(adstir_vars.toString()).append(";</script>");
				// bootstrap
				stringBuilder
						.append("<script type=\"text/javascript\" src=\"https://js.ad-stir.com/js/adstir.js?20120726\"></script>");
			}
			stringBuilder.append("</body>\n</html>");
		} else if (AdstirMraidView.TEST == 1) {
			stringBuilder.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
			stringBuilder
					.append("<meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><title>Adstir RTB</title><style type='text/css'>html, body{ margin:0;\npadding:0;}body{ text-align: center;}</style>");
			stringBuilder.append("</head>\n<body>");
			{
				// ##mraid
				stringBuilder.append(
						"<script type=\"text/javascript\" src=\"")
						.append(MraidWebView.getMraidJS())
						.append("\"></script>");
				// vars
				stringBuilder.append(
						"<script type=\"text/javascript\">var adstir_vars = ")
						.append(adstir_vars.toString()).append(";</script>");
				// bootstrap
				stringBuilder
						.append("<script type=\"text/javascript\">adstir_vars.debug={url:{adtag:\"//test.ad-stir.com/sdk/nend.php2\",float:\"//js.ad-stir.com/js/adstir_float.js\"}};</script>");
			
				stringBuilder
				.append("<script type=\"text/javascript\" src=\"https://adstir-stage-js.s3-ap-northeast-1.amazonaws.com/js/adstir_nortus.dev.js\"></script>");
			}
			stringBuilder.append("</body>\n</html>");
		} else if (AdstirMraidView.TEST == 2) {
			stringBuilder.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
			stringBuilder
					.append("<meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><title>Adstir RTB</title><style type='text/css'>html, body, body > *{ margin:0;\npadding:0;}body{ text-align: center;}</style>");
			stringBuilder.append("</head>\n<body>");
			{
				// ##mraid
				stringBuilder.append(
						"<script type=\"text/javascript\" src=\"")
						.append(MraidWebView.getMraidJS())
						.append("\"></script>");
				// bootstrap
				stringBuilder
						.append("<script type=\"text/javascript\" src=\"http://test.ad-stir.com/tmp/mraidad.php2\"></script>");
			}
			stringBuilder.append("</body>\n</html>");
		} else if (AdstirMraidView.TEST == 3) {
			stringBuilder.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
			stringBuilder
					.append("<meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><title>Adstir RTB</title><style type='text/css'>html, body, body > *{ margin:0;\npadding:0;}body{ text-align: center;}</style>");
			stringBuilder.append("</head>\n<body>");
			{
				stringBuilder
						.append("<iframe src=\"http://ad.fout.jp/5163/?ra=1187333\" style=\"border: 0px;\" width=\"320\" height=\"50\" frameborder=\"0\" scrolling=\"no\"></iframe>");
			}
			stringBuilder.append("</body>\n</html>");
		} else if (AdstirMraidView.TEST == 4) {
			// Test page like TEST 2 but with user scaling disabled in the viewport.
			stringBuilder.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
			stringBuilder
					.append("<meta charset='UTF-8'><meta name='viewport' content='user-scalable=no, width=device-width, initial-scale=1.0'><title>Adstir RTB</title><style type='text/css'>html, body { margin:0; padding:0;}</style>");
			stringBuilder.append("</head>\n<body>");
			{
				// ##mraid
				stringBuilder.append(
						"<script type=\"text/javascript\" src=\"")
						.append(MraidWebView.getMraidJS())
						.append("\"></script>");
				// bootstrap
				stringBuilder
						.append("<script type=\"text/javascript\" src=\"http://test.ad-stir.com/sdk/expand.php2\"></script>");
			}
			stringBuilder.append("</body>\n</html>");
		}
		return stringBuilder.toString();
	}

	/* Logic */

	/**
	 * internal
	 * 
	 * @return long
	 */
	private long getRefreshInterval() {
		return mRefreshInterval;
	}

	/**
	 * Value sent to the page: SSP mode gives 30, an interval of 0 gives null (key omitted), and 60
	 * gives 60.
	 */
	private Long getRefreshIntervalParam() {
		if (mAdmob) {
			return MIN_INTERVAL;
		} else {
			return (NO_INTERVAL == mRefreshInterval ? null : mRefreshInterval);
		}
	}

	/**
	 * 
	 * @param cm
	 * @return boolean
	 */
	private boolean isConnected(ConnectivityManager cm) {
		// False for a null manager or no active network; an exception counts as connected so
		// loading is still tried.
		boolean b = false;
		try {
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null) {
					b = ni.isConnected();
				}
			}
		} catch (Exception ex) {
			Log.e(ex);
			b = true;
		}
		return b;
	}

	/**
	 * html
	 * 
	 * @param gid
	 * @param reload_parameter
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void load(final String gid, String reload_parameter) {
		// Stopped view: nothing to load into, and no timer is started.
		if (AdstirMraidView.this.wv == null) {
		} else {
			// Replaced on every load; reload keeps the gid captured by the first load of this
			// start.
			wv.listener = new MraidWebView.Listener() {
				@Override
				public void mraidInit() {
					if (AdstirMraidView.this.listener != null) {
						AdstirMraidView.this.listener.init(AdstirMraidView.this);
					}
				}
				@Override
				public void openModal() {
					if (AdstirMraidView.this.listener != null) {
						AdstirMraidView.this.listener.onPresentAdScreen(AdstirMraidView.this);
					}
				}

				@Override
				public void openOther() {
					if (AdstirMraidView.this.listener != null) {
						AdstirMraidView.this.listener.onLeaveApplication(AdstirMraidView.this);
					}
				}

				@Override
				public void reload(String reload_parameter) {
					AdstirMraidView.this.load(gid, reload_parameter);
				}

				@Override
				public void returnApp() {
					if (AdstirMraidView.this.listener != null) {
						AdstirMraidView.this.listener.onDismissAdScreen(AdstirMraidView.this);
					}
				}
			};
			// Dialog web views are not reloaded here, but the timer below is still set up.
			if (!wv.isDialog()) {
				ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				// Offline skips this load only; a scheduled tick will try again.
				if (!isConnected(connectivityManager)) {
				} else {
					// Halts the current ad before new HTML replaces it.
					wv.stop();
					String str_webview = createHTML(activity, mediaId, spotNo, origin, gid, getRefreshIntervalParam(),
							this.adsize.fullscreen(), reload_parameter, wv.isVideoSupport());
					// baseUrl acts as the page's origin for relative resources.
					wv.loadHtml(baseUrl, str_webview);
				}
			}

			// timer
			if (refreshScheduler == null && 0 < getRefreshInterval()) {
				refreshScheduler = Executors.newScheduledThreadPool(1);
				// Fixed delay counts from the end of each tick, which only posts to the UI thread,
				// so an interval of 60 reloads about every 60 seconds, first after 60.
				refreshScheduler.scheduleWithFixedDelay(new Runnable() {
					public void run() {
						// load touches views, so it is posted to the UI thread; it passes a null
						// reload parameter.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								load(gid, null);
							}
						});
					}
				}, getRefreshInterval(), getRefreshInterval(), TimeUnit.SECONDS);
			}
		}
	}

	/**
	 * receiver
	 */
	private void registerReceiver() {
		// Visibility changes may call this repeatedly, so any earlier receiver is dropped before
		// registering a new one.
		if (receiver != null) {
			activity.unregisterReceiver(receiver);
		}
		receiver = null;
		receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Screen off stops loading; screen on restarts only when not on the lock screen,
				// and user-present restarts after unlock.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					stop();
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
					if (keyguardManager != null && !keyguardManager.inKeyguardRestrictedInputMode()) {
						start();
					}
				} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
					start();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		activity.registerReceiver(receiver, filter);
	}

	/**
	 * Worked cases: -1 sets SSP mode with interval 0; 45 stays 45; 10 is raised to 30; 0 or any
	 * other negative gives 0 and no timer.
	 */
	private void setRefreshInterval(long intervalSeconds) {
		if (SSP_INTERVAL == intervalSeconds) {
			mAdmob = true;
			mRefreshInterval = NO_INTERVAL;
		}
		// chk
		else if (MIN_INTERVAL <= intervalSeconds) {
			mAdmob = false;
			mRefreshInterval = intervalSeconds;
		} else if (NO_INTERVAL < intervalSeconds) {
			mAdmob = false;
			mRefreshInterval = MIN_INTERVAL;
		} else {
			mAdmob = false;
			mRefreshInterval = NO_INTERVAL;
		}
	}

	private void start() {
		// Requires a positive size, spotNo above 0 and a non-null mediaId; otherwise it returns
		// quietly and isStart stays false.
		if (this.adsize == null
				|| this.adsize.getWidth(activity) <= 0
				|| this.adsize.getHeight(activity) <= 0
				|| this.spotNo <= 0
				|| this.mediaId == null) {
		} else {
			if (isStart) {
			} else {
				isStart = true;
				// stop nulls wv, so in practice a new web view is built on each start.
				if (wv == null) {
					if (this.adsize.fullscreen()) {
						wv = new MraidWebView(activity, this, MraidWebView.Type.interstitial, this.adsize.getWidth(activity), this.adsize.getHeight(activity), false);
					} else {						
						wv = new MraidWebView(activity, this, MraidWebView.Type.inline1, this.adsize.getWidth(activity), this.adsize.getHeight(activity), false);
					}
					wv.setMediaId(this.mediaId);
					wv.setSpotNo(this.spotNo);
					if (appendUA != null){
						wv.getSettings().setUserAgentString(wv.getSettings().getUserAgentString() + " " + this.appendUA);
					}
					addView(wv);
				}
				
				// The ID arrives asynchronously; if stop runs first, load finds wv null and does
				// nothing.
				GooglePlayId.getGooglePlayId(activity, new GooglePlayId.GooglePlayIdListenner(){
					@Override
					public void returnGooglePlayId(final String gid) {
						try{
							AdstirMraidView.this.activity.runOnUiThread(new Runnable() {
								public void run() {
									try{
										load(gid, null);
									}catch(Exception e2){
										Log.e(e2);
									}
								}
							});
						}catch(Exception e3){
							Log.e(e3);
						}
					}
					
				});
				
			}
		}
	}

	private void stop() {
		isStart = false;
		// webview
		MraidWebView _wv = wv;
		wv = null;
		if (_wv != null) {
			_wv.stop();
			if (_wv.getParent() == this) {
				removeView(_wv);
			}
			_wv.destroy();
		}
		// timer
		if (refreshScheduler == null || refreshScheduler.isShutdown()) {
		} else {
			// Cancels pending reloads; nulling the field lets the next load schedule again.
			refreshScheduler.shutdownNow();
			refreshScheduler = null;
		}
	}

	/**
	 * receiver
	 */
	private void unregisterReceiver() {
		if (receiver != null) {
			activity.unregisterReceiver(receiver);
		}
		receiver = null;
	}

	/* Callback */

	public Listener getListener() {
		return listener;
	}

	/**
	 * @see android.widget.FrameLayout#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		// Receiver is dropped first so a late screen event cannot restart a detached view.
		unregisterReceiver();
		this.stop();
		super.onDetachedFromWindow();
	}

	/**
	 * @see android.widget.FrameLayout#onWindowVisibilityChanged(int)
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Every visible change re-registers and starts; every other state unregisters and stops.
		if (View.VISIBLE == visibility) {
			registerReceiver();
			this.start();
		} else {
			unregisterReceiver();
			this.stop();
		}
	}

	public void setAppendUA(String ua) {
		this.appendUA = ua;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/* Set */

	public void setLocation(Location location) {
		this.location = location;
	}
}
