/*
 * Parses a native ad JSON reply into an object holding text fields, image URLs and a rating, plus
 * a private creative that carries impression and click behaviour. getAdResponse picks one of two
 * creative kinds: impression URLs with a click URL opened by intent, or HTML and scripts run in a
 * WebView that is built on the main thread and never attached to a layout. For the script kind,
 * click() has effect only after impression() and before destroy(). Image bytes come from
 * getBytesByUrl, which reads network URLs or data URIs, and reach listeners or ImageViews from
 * background threads.
 */
package com.jalreza.nativead;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import net.iharder.Base64;
import com.jalreza.common.Http;
import com.jalreza.common.Intent;
import com.jalreza.common.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from getAdResponse, since the constructor is private.
 */
public class AdstirNativeAdResponse {
	/**
	 * getAdResponse sets this on every response it returns; click, impression and destroy forward
	 * to it and do nothing while it is null.
	 */
	private Creative creative = null;

	/**
	 * Seconds; getBytesByUrl multiplies by 1000, giving 60000 ms for connect and read timeouts.
	 */
	private static final int IMAGETIMEOUT = 60;
	/**
	 * Timeout passed to Http.getHttp for each impression URL of the URL-based creative.
	 */
	private static final int IMPTIMEOUT = 60;
	private String icon = null;
	private String image = null;
	private String cta = null;
	private String landingPageUrl = null;
	private String title = null;
	private String description = null;
	/**
	 * Stays 0 when the reply has no rate field.
	 */
	private double rating = 0;

	/**
	 * getIconAsBytes and getImageAsBytes do nothing unless the matching listener is set first.
	 */
	private AdstirLoadIconListener loadIconListener = null;

	private AdstirLoadImageListener loadImageListener = null;

	private AdstirNativeAdResponse() {
	}

	/**
	 * Downloads url on a new thread and sets the decoded bitmap from the UI thread, where views
	 * must be touched. If the download returns null, reading its length throws, the error is
	 * logged and the view keeps its old content.
	 */
	static public void bindUrlToImageView(final Activity activity, final ImageView img,
			final String url) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					final byte[] result = getBytesByUrl(url);

					final Bitmap bitmap = BitmapFactory.decodeByteArray(
							result,
							0,
							result.length
							);

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								img.setImageBitmap(bitmap);
							} catch (Exception e) {
							}
						}
					});
				} catch (Exception e) {
					Log.e(e);
				}
			}
		}).start();
	}

	/**
	 * Hides which reply format produced the ad; the public click, impression and destroy delegate
	 * here.
	 */
	private interface Creative {
		void click();
		void imp();
		void destroy();
	}
	

	/**
	 * Returns null when the reply lacks crtv, when crtv matches neither creative format, or on any
	 * JSONException, such as a non-array imp or a non-numeric rate. Text fields are optional and
	 * stay null when absent.
	 */
	@SuppressWarnings("deprecation")
	static AdstirNativeAdResponse getAdResponse(final Activity activity,
			final String response, final String uaString, final String mediaId, final int spotNo) {
		AdstirNativeAdResponse retResponse = null;
		try {
			JSONObject json = new JSONObject(response);

			if (!json.has("crtv")) {
				return retResponse;
			}
			final JSONObject crtv = json.getJSONObject("crtv");
			retResponse = new AdstirNativeAdResponse();

			// icon
			if (crtv.has("icon")) {
				retResponse.icon = crtv.getString("icon");
			}
			// main image
			if (crtv.has("img")) {
				retResponse.image = crtv.getString("img");
			}

			// landing url
			if (crtv.has("lp")) {
				retResponse.landingPageUrl = crtv.getString("lp");
			}

			// title
			if (crtv.has("title")) {
				retResponse.title = crtv.getString("title");
			}

			// description
			if (crtv.has("desc")) {
				retResponse.description = crtv.getString("desc");
			}

			// call to action
			if (crtv.has("cta")) {
				retResponse.cta = crtv.getString("cta");
			}

			// rating
			if (crtv.has("rate")) {
				retResponse.rating = crtv.getDouble("rate");
			}

			// URL-based format: needs an imp array and a non-empty cl. It is checked first, so it
			// wins when the script keys are present too.
			if (crtv.has("imp") && crtv.has("cl") && crtv.getString("cl").length() > 0) {
				List<String> tmp = new ArrayList<String>();
				JSONArray imp = crtv.getJSONArray("imp");
				for (int i = 0; i < imp.length(); i++) {
					tmp.add(imp.getString(i));
				}
				// Copied into a final array so the anonymous creative can capture it.
				final String[] implist = tmp.toArray(new String[0]);
				final String cl = crtv.getString("cl");
				retResponse.creative = new Creative() {
					@Override
					public void imp() {
						// Requests each non-empty impression URL in order on the caller's thread,
						// each blocking up to IMPTIMEOUT, so calling impression() on the UI thread
						// blocks it.
						for (String string : implist) {
							if (!"".equals(string)) {
								Http.getHttp(string, IMPTIMEOUT, uaString);
							}
						}
					}

					@Override
					public void destroy() {
					}

					@Override
					public void click() {
						// Hands the click URL to Intent.send together with mediaId and spotNo.
						Intent.send(activity, android.content.Intent.ACTION_VIEW, cl, "text/html", mediaId, spotNo);
					}
				};
			} else if (crtv.has("ext_h") && crtv.has("ext_cl_js") && crtv.has("ext_imp_js")) {
				// Script format: ext_h, ext_cl_js and ext_imp_js must all be present.
				final String ext_h = crtv.getString("ext_h");
				final String cljs = crtv.getString("ext_cl_js");
				final String impjs = crtv.getString("ext_imp_js");
				retResponse.creative = new Creative() {
					// destroyed keeps a posted impression that runs after destroy() from building
					// a new WebView.
					private WebView wv = null;
					private boolean destroyed = false;

					@Override
					public void imp() {
						// WebView work is posted to the activity's main looper because WebView
						// must be created and used on the main thread.
						Handler handler = new Handler(activity.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								// destroy() may have run between posting and running this; then no
								// WebView is built.
								if (destroyed) {
									return;
								}
								// A repeated impression replaces the old WebView, so the
								// impression script runs again in a fresh page.
								if (wv != null) {
									wv.destroy();
								}
								wv = new WebView(activity);
								// Navigations from the ad page open externally; returning true
								// stops the WebView loading them, while false after a failed send
								// lets it load as usual.
								wv.setWebViewClient(new WebViewClient(){
                                    @Override
                                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                        boolean ret = false;
                                        try {
                                            Intent.send(activity, android.content.Intent.ACTION_VIEW, url , "text/html");
                                            ret = true;
                                        } catch (Throwable t) {
                                            Log.e(t);
                                        }
                                        return ret;
                                    }
                                });
                                // Pop-ups go to a throwaway WebView whose first navigation tears
                                // it down and is forwarded to Intent.send, so window.open also
                                // ends in an external view.
                                wv.setWebChromeClient( new WebChromeClient() {
                                    @Override
                                    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message message) {
                                        boolean ret = false;
                                        try {
                                            if(message.obj != null && message.obj instanceof WebView.WebViewTransport) {
                                                WebView popupWindow = new  WebView(activity);
                                                popupWindow.setWebViewClient (new WebViewClient() {
                                                    @Override
                                                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                        boolean ret = false;
                                                        try {
                                                            view.stopLoading();
                                                            view.setWebChromeClient(null);
                                                            view.setWebViewClient(null);
                                                            view.destroy();
                                                            Intent.send(activity, android.content.Intent.ACTION_VIEW, url , "text/html");
                                                            ret = true;
                                                        } catch (Throwable t) {
                                                            Log.e(t);
                                                        }
                                                        return ret;
                                                    }
                                                });
                                                // Zero width, height and position keep the popup
                                                // invisible.
                                                popupWindow.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
                                                ((WebView.WebViewTransport)message.obj).setWebView(popupWindow);
                                                // Sending the message delivers the popup to the
                                                // requesting WebView; returning true tells WebView a
                                                // window was created.
                                                message.sendToTarget();
                                                ret = true;
                                            }
                                        } catch (Throwable t) {
                                            Log.e(t);
                                        }
                                        return ret;
                                    }
                                });
								// Script support and multiple windows are needed for the ad
								// scripts to run and for onCreateWindow to be called at all.
								wv.getSettings().setJavaScriptEnabled(true);
								wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
								wv.getSettings().setSupportMultipleWindows(true);
								// Wraps ext_h and the impression script in one page with base
								// about:blank; the script runs as the body loads.
								wv.loadDataWithBaseURL("about:blank", "<html><head></head><body>" + ext_h + "<script>" + impjs + "</script></body></html>", "text/html", "UTF-8", null);
							}
						});
					}

					@Override
					public void destroy() {
						// Runs on the caller's thread, unlike imp and click, which post to the
						// main looper.
						destroyed = true;
						if (wv != null) {
							wv.destroy();
						}
						wv = null;
					}

					@Override
					public void click() {
						Handler handler = new Handler(activity.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								// the web view exists only after impression() and before destroy()
								if (wv != null) {
									// Runs the click script inside the impression page; the
									// try/catch wrapper keeps a script error from surfacing.
									wv.loadUrl("javascript:try{" + cljs + "}catch(e){}");
								}
							}
						});
					}
				};
			} else {
				// Neither format matched, so the partly filled response is discarded.
				retResponse = null;
			}
		} catch (JSONException e) {
			Log.e(e);
			retResponse = null;
		}
		return retResponse;
	}

	/**
	 * Returns the whole body as bytes, or null on any failure, including an unparseable data URI,
	 * since the null stream then throws on read. Both streams are closed in finally whatever
	 * happens.
	 */
	public static byte[] getBytesByUrl(String urlString) {
		byte[] result = null;

		InputStream is = null;
		ByteArrayOutputStream os = null;

		try {
			URI uri   = new URI(urlString);
			// data URIs are decoded locally; any other scheme goes through URLConnection.
			if(uri.getScheme() != null && uri.getScheme().equals("data")){
				is = DataURLConnection.getInputStream(urlString);
			} else {
				URL url              = new URL(urlString);
				URLConnection conn   = url.openConnection();

				conn.setConnectTimeout(IMAGETIMEOUT * 1000);
				conn.setReadTimeout(IMAGETIMEOUT * 1000);

				is = conn.getInputStream();
			}

			os = new ByteArrayOutputStream();

			int len;
			byte[] buf = new byte[1024];
			// Copies 1024-byte chunks until read signals end of stream.
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			result = os.toByteArray();

		} catch (IOException e) {
			Log.e(e);
		} catch (URISyntaxException e) {
			Log.e(e);
		} catch (Exception e) {
			Log.e(e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Reads data URIs without any network connection.
	 */
	private static class DataURLConnection {
		public static InputStream getInputStream(String uri){
			try{
				URI d_uri   = new URI(uri);
				if(d_uri.getScheme() != null && d_uri.getScheme().equals("data")){
					// Example: for data:image/png;base64,AAAA the raw part splits at its first
					// comma into meta image/png;base64 and body AAAA. The raw form keeps percent
					// escapes undecoded, and a missing comma makes substring throw, so null is
					// returned.
					String raw = d_uri.getRawSchemeSpecificPart();
					int comma  = raw.indexOf(",");
					String meta = raw.substring(0, comma);
					String body = raw.substring(comma + 1);
					String[] split     = meta.split(";");
					String contentType = split[0];
					String charset     = null;
					boolean isBase64   = false;
					for(String s : split){
						if(s.startsWith("charset=")){
							charset = s.substring("charset=".length());
						}
						// base64 is recognised as any meta piece starting with that word.
						if(s.startsWith("base64")){
							isBase64 = true;
						}
					}
					if(isBase64){
						byte[] bytes = Base64.decode(body);
						return new ByteArrayInputStream(bytes);
					} else {
						// Non-base64 bodies become bytes in the platform default charset.
						byte[] bytes = body.getBytes();
						return new ByteArrayInputStream(bytes);
					}
				}
			} catch (Exception e){
				Log.e(e);
			}
			// Null for non-data URIs or any parse error.
			return null;
		}
	}

	/**
	 * Loads the icon asynchronously through bindUrlToImageView; the image variant below works the
	 * same way.
	 */
	public void bindIconToImageView(final Activity activity, final ImageView imageView) {
		bindUrlToImageView(activity, imageView,  getIcon());
	}

	public void bindImageToImageView(final Activity activity, final ImageView imageView) {
		bindUrlToImageView(activity, imageView,  getImage());
	}

	public void click() {
		if (creative != null) {
			creative.click();
		}
	}

	/**
	 * For the URL creative this sends HTTP requests on the calling thread; for the script creative
	 * it builds the WebView that click() uses.
	 */
	public void impression() {
		if (creative != null) {
			creative.imp();
		}
	}

	/**
	 * Only the script creative releases anything: its WebView, and it blocks later impressions.
	 */
	public void destroy() {
		if (creative != null) {
			creative.destroy();
		}
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * Fetches on a new thread and calls onLoad or onFailed from that thread, not the UI thread.
	 */
	public void getIconAsBytes() {
		if (loadIconListener != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] bytes = getBytesByUrl(getIcon());
					if (bytes != null) {
						loadIconListener.onLoad(bytes);
					} else {
						loadIconListener.onFailed();
					}
				}
			}).start();
		}
	}

	public interface AdstirLoadIconListener{
		public void onLoad(byte[] bytes);

		public void onFailed();
	}

	public void setOnLoadIconListener(
			AdstirLoadIconListener imageLoadIconListener) {
		this.loadIconListener = imageLoadIconListener;
	}

	public String getImage() {
		return image;
	}

	/**
	 * Same as getIconAsBytes, but for the main image URL and loadImageListener.
	 */
	public void getImageAsBytes() {
		if (loadImageListener != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] bytes = getBytesByUrl(getImage());
					if (bytes != null) {
						loadImageListener.onLoad(bytes);
					} else {
						loadImageListener.onFailed();
					}
				}
			}).start();
		}
	}

	public interface AdstirLoadImageListener {
		public void onLoad(byte[] bytes);

		public void onFailed();
	}

	public void setOnLoadImageListener(
			AdstirLoadImageListener imageLoadImageListener) {
		this.loadImageListener = imageLoadImageListener;
	}

	public String getCta() {
		return cta;
	}

	public String getLandingPageUrl() {
		return landingPageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public double getRating() {
		return rating;
	}
}
