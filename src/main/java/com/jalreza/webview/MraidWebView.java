package com.jalreza.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.jalreza.common.Dip;
import com.jalreza.common.Log;
import com.jalreza.webview.mediationadapter.AdapterBase;
import com.jalreza.webview.mediationadapter.AdapterFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MraidWebView extends WebView {
	/**
	 * Static switch read by getMraidJS, so it changes the script location for every instance, both
	 * in the fallback page and in the mraid.js interception.
	 */
	public static boolean TEST = false;
	
    /**
     * Full-screen dialog that moves the given web view into a centred wrap-content frame inside a
     * full-size frame. It locks the activity's orientation while started and restores the saved
     * one on stop.
     */
    private static class MraidDialog extends Dialog {

        private final MraidWebView wv;
        private final Activity activity;
        private final FrameLayout layout1;
        private final FrameLayout layout2;
        private final Runnable backPressed;
        /**
         * -100 is the sentinel for "nothing saved". lockOrientation saves only when it sees the
         * sentinel, so repeated locks keep the orientation that was in force before the first one.
         */
        private int orientation = -100;

        public MraidDialog(Activity activity,final MraidWebView wv,Runnable backPressed) {
            super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
            this.layout1 = new FrameLayout(activity);
            this.wv = wv;
            this.backPressed=backPressed;
            this.activity=activity;
            
            setContentView(layout1);
            
            layout2=new FrameLayout(activity);
            // Because this frame wraps its content and is centred, the web view's own layout size,
            // set earlier through size(), decides the modal box on screen.
            layout2.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
            
            layout1.addView(layout2);

            // A view may have only one parent, and addView throws if it already has one, so the
            // web view is detached from its inline container first.
            ViewParent parent = wv.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(wv);
            }
            layout2.addView(wv);
            
            setOwnerActivity(activity);

            // Locks orientation as soon as the dialog is built. The later show() calls onStart
            // again, but the saved value is kept because the sentinel is already replaced.
            onStart();
        }
        
        /**
         * On API 18+ the current orientation is simply locked. Older versions derive a fixed
         * request from configuration plus display rotation: portrait with rotation 180 gives
         * REVERSE_PORTRAIT, and landscape with rotation 270 gives REVERSE_LANDSCAPE.
         */
        private void lockOrientation(){
            if(orientation==-100){
          	  orientation=activity.getRequestedOrientation();
            }
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2){
          	  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }else{
          	  int o=activity.getResources().getConfiguration().orientation;
          	  int rotation=activity.getWindowManager().getDefaultDisplay().getRotation();
          	  if(o==Configuration.ORIENTATION_LANDSCAPE){
          		  if(rotation==Surface.ROTATION_0){
          			  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          		  }
          		  if(rotation==Surface.ROTATION_180){
          			  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
          		  }
          	  }
          	  if(o==Configuration.ORIENTATION_PORTRAIT){
          		  if(rotation==Surface.ROTATION_90){
          			  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
          		  }
          		  if(rotation==Surface.ROTATION_270){
          			  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          		  }
          		  if(rotation==Surface.ROTATION_0){
          			  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          		  }
          		  if(rotation==Surface.ROTATION_180){
          			  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
          		  }
          	  }
          	  if(o==Configuration.ORIENTATION_LANDSCAPE){
          		  if(rotation==Surface.ROTATION_90){
          			  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          		  }
          		  if(rotation==Surface.ROTATION_270){
          			  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
          		  }
          	  }
            }
          }
          
          /**
           * Restores the request saved by lockOrientation, then resets the sentinel so the next
           * lock reads the activity's setting afresh.
           */
          private void unlockOrientation(){
            if(orientation!=-100){
          	  activity.setRequestedOrientation(orientation);
            }
            orientation=-100;
          }
          
          @Override
          	public void onBackPressed() {
          	super.onBackPressed();
          	if(backPressed!=null){
          		backPressed.run();
          	}
          }

          @Override
          protected void onStart() {
          	lockOrientation();
          }

          @Override
          protected void onStop() {
          	 unlockOrientation();
          }

    }
   

    private final Activity activity;

    private final AdstirMraidView adstir;
    
    public Listener listener = null;
    
    /**
     * Attached to the child view that openModalNewWebView creates. It forwards openModal and
     * openOther to this view's host listener and tells this view's page on returnApp; the child's
     * init and reload events are ignored.
     */
    private final Listener wv2Listener=new Listener(){
	    public void mraidInit() {
	    }
	    public void reload(String spotNo) {
	    }
	    public void openModal(){
	    	if(listener!=null){
	    		listener.openModal();
	    	}
	    }
	    public void openOther(){
	    	if(listener!=null){
	    		listener.openOther();
	    	}
	    }
	    public void returnApp() {
	    	queueJS("returnInline1WV()");
	    }
    };
    
    /**
     * Run when the user backs out of a modal dialog, so the page learns it is inline again.
     */
    private final Runnable dialogListener=new Runnable(){
    	public void run() {
	    	queueJS("returnInline1WV()");
	    }
    };
    
    /**
     * Default size in dip; size() converts it to pixels. stop() returns to it, and it is also
     * reported in the ready call and to mediation adapters.
     */
    private final int defaultW;

    private final int defaultH;

    /**
     * Built once in the constructor and queued each time the page sends "init".
     */
    private final String readyString;
 
    /**
     * mediaId and spotNo are passed with every outgoing intent in sendIntent.
     */
    private String mediaId;
    
    private int spotNo;
    
    /**
     * Non-null only while a modal is open; resize dismisses it and clears the field.
     */
    private Dialog dialog;

    /**
     * Configuration receiver, held only while the window is visible.
     */
    private BroadcastReceiver receiver;

    public static final int SDK_VER = 20803;

    public static final String SDK_VER_STRING = "2.8.3";

    /**
     * Per-instance copy of the defaults, plus "inlineVideo" when hardware layers are in use; sent
     * to the page as supportFunctions.
     */
    public ArrayList<String> SUPPORT = null;

    public static final String[] SUPPORT_DEFAULT = { "init", "useMraid",
            "resize", "openModalThisWebView", "openModalNewWebView",
            "openBrowser", "openVideo", "closeWebView", "reload","awakeNative" };
    
     /**
      * Last viewability sent to the page, so onLayout queues a setViewable call only when it
      * changes.
      */
     private boolean shown = false;
     
     private final WebChromeClient mWebChromeClient = new WebChromeClient() {
    	 @Override
    	public boolean onCreateWindow(WebView view, boolean isDialog,boolean isUserGesture, Message resultMsg) {
    		 boolean ret=false;
    		 try{
	    		 if(resultMsg.obj!=null && resultMsg.obj instanceof WebViewTransport){
		             final WebView iframeView=new WebView(MraidWebView.this.activity);
		             iframeView.setWebViewClient(new WebViewClient(){
		            	 @Override
		            	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		            		boolean ret=false;
		            		 try{
			                	iframeView.stopLoading();
			                	iframeView.setWebChromeClient(null);
			                	iframeView.setWebViewClient(null);
			                	MraidWebView.this.removeView(iframeView);
			                	iframeView.destroy();
			                	openBrowser(url);
			                	ret=true;
		            		 }catch(Throwable e){
		            			 Log.e(e);
		            		 }
			                return ret;
		            	}
		             });
		             AbsoluteLayout.LayoutParams params=new AbsoluteLayout.LayoutParams(0,0,0,0);
		             iframeView.setLayoutParams(params);
					 WebViewTransport transport = (WebViewTransport) resultMsg.obj;
	                 transport.setWebView(iframeView);
	                 // Hands the transport back to the WebView, which then binds the requested
	                 // window to iframeView.
	                 resultMsg.sendToTarget();
	                 ret=true;
	    		 }
    		 }catch(Throwable e){
        		Log.e(e);
    		 }
             return ret;
    	 }

         @Override
         public boolean onJsAlert(WebView view, String url, final String message,JsResult result) {
             Log.d(message);

             if (message.startsWith("adstir://")) {
                 MraidWebView.this.activity.runOnUiThread(new Runnable() {

	                     public void run() {
	                         String jsonString = message.substring(9);

	                         try {
	                             JSONObject json = new JSONObject(jsonString);
	                             
	                             String function = json.getString("function");
	                             
	                             // getJSONArray throws when the key is missing, so even init and
	                             // useMraid messages must carry a parameters array or they are
	                             // dropped with a logged error.
	                             JSONArray parameters = json.getJSONArray("parameters");
	                             
	                             if ("init".equals(function)) {
	                                 init();
	                             }else
	                             if ("useMraid".equals(function)) {
	                                 useMraid();
	                             }else
	                             if ("resize".equals(function)) {
	                                 // Sizes arrive as strings. A non-numeric value throws
	                                 // NumberFormatException, which the generic catch logs, and
	                                 // the command is skipped.
	                                 int width = Integer.parseInt(parameters
	                                         .getString(0));
	                                 int height = Integer.parseInt(parameters
	                                         .getString(1));
	                                 resize(width, height);
	                             }else
	                             if ("openModalThisWebView".equals(function)) {
	                                 int width = Integer.parseInt(parameters
	                                         .getString(0));
	                                 int height = Integer.parseInt(parameters
	                                         .getString(1));
	                                 openModalThisWebView(width, height);
	                             }else
	                            	 if ("openModalNewWebView".equals(function)) {
		                                 int width = Integer.parseInt(parameters
		                                         .getString(0));
		                                 int height = Integer.parseInt(parameters
		                                         .getString(1));
		                                 // Only the exact string "1" turns on the custom close
		                                 // button.
		                                 boolean customClose = "1".equals(parameters
			                                         .getString(2));
		                                 String url = parameters.getString(3);
		                                 openModalNewWebView(width, height, customClose, url);
		                             }else
	                              if ("openBrowser".equals(function)) {
	                                 String url = parameters.getString(0);
	                                 openBrowser(url);
	                             }else
	                              if ("openVideo".equals(function)) {
	                                 String url = parameters.getString(0);
	                                 openVideo(url);
	                             }else
	                              if ("closeWebView".equals(function)) {
	                                 closeWebView();
	                             }else
	                              if ("reload".equals(function)) {
	                                 String spotNo = parameters.getString(0);
	                                 reload(spotNo);
	                             }else
	                            	 if ("awakeNative".equals(function)) {
	                            		awakeNative(parameters);
	                                }
	                         } catch (JSONException e) {
	                             Log.e(e);
	                         } catch (Exception e) {
	                             Log.e(e);
	                         }
	                     }
	                 });
             }

             // Dismisses the alert silently; returning true tells the WebView the alert was
             // handled.
             result.cancel();

             return true;
         }
         
         @Override
         public void onConsoleMessage(String message, int lineNumber,
                 String sourceID) {
         }
     };

     private boolean mraid = false;
     private boolean loading = false;
     private Queue<String> sendJSList = null;
     private boolean init = false;
     private AdapterBase adapter;

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public MraidWebView(final Activity activity,AdstirMraidView adstir,
            final Type webviewType,final int defaultW,final int defaultH,final boolean customCloseButton) {
        super(activity);
        this.activity = activity;
        this.adstir=adstir;
        this.defaultH=defaultH;
        this.defaultW=defaultW;
        // Sets layout params at once, so the view has its default pixel size before any page
        // loads.
        size(defaultW,defaultH);
        shown=isShown();
        // Software layers on API 11–16 and hardware on 17+. isVideoSupport reads the layer type,
        // so buildSupport below must run after this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
          	setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          	setLayerType(View.LAYER_TYPE_HARDWARE,null);
       	}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        
        buildSupport();

        String readyStringWork = "ready({";
        readyStringWork += "sdk:\"" + SDK_VER + "\",";
        readyStringWork += "type:\"" + webviewType.toString() + "\",";
        readyStringWork += "customCloseButton:" + (customCloseButton ? "true" : "false") + ",";
        readyStringWork += "defaultWidth:" + defaultW + ",";
        readyStringWork += "defaultHeight:" + defaultH + ",";
        Display display=activity.getWindowManager().getDefaultDisplay();
        // The display reports pixels; the page receives dip. The receiver later re-sends the same
        // values on configuration changes.
        readyStringWork += "deviceWidth:"+ pxDip(display.getWidth()) + ",";
        readyStringWork += "deviceHeight:"+ pxDip(display.getHeight()) + ",";
        // Anonymous JSONArray subclass whose initializer copies SUPPORT. The final string looks
        // like ready({sdk:"20803",type:"inline1",...,supportFunctions:["init",...]}).
        readyStringWork += "supportFunctions:"+ new JSONArray() {
            {
                for (String s : SUPPORT) {
                    this.put(s);
                }
            }
        }.toString();
        readyStringWork += "})";
        readyString = readyStringWork;
 
        getSettings().setJavaScriptEnabled(true);
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setHorizontalScrollBarEnabled(false);
        setBackgroundColor(Color.TRANSPARENT);
        getSettings().setSupportZoom(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setAppCacheMaxSize(1024*1024);
        
        // API 11+ gets the subclass that also serves requests for mraid.js.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
        	setWebViewClient(new WebViewClientAPI11(this));
        }else{
        	setWebViewClient(new WebViewClientAPI10(this));
        }
        setWebChromeClient(mWebChromeClient);
    }
    /**
     * Context-only constructor is private and always throws, so instances come only from the full
     * constructor.
     */
    private MraidWebView(Context context)throws Exception{
        super(context);
        throw new Exception();
    }
    
    /**
     * parameters[0] is an optional spot passed to reload on failure; parameters[1] holds "class",
     * "params" and "fallback". The params are copied as strings along with the default ad size,
     * and AdapterFactory is asked for the named class in the mediation adapter package. With no
     * adapter, the fallback markup is loaded inside a page that includes the bridge script.
     */
    private void awakeNative(JSONArray parameters) throws JSONException {
        String fallbackFormat="<!DOCTYPE HTML><html lang=\"ja\"><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"user-scalable=no, width=device-width, initial-scale=1.0\"><style type='text/css'>html, body{ margin:0;padding:0;}body{text-align: center;}</style></head><script type=\"text/javascript\" src=\""+getMraidJS()+"\"></script>%s</body></html>";
        Map<String,String> adParam=new HashMap<String, String>();
        JSONObject ad=parameters.getJSONObject(1);
        JSONObject params=ad.getJSONObject("params");
        for(Iterator<String> iter=params.keys();iter.hasNext();){
        	String key=iter.next();
        	adParam.put(key,params.getString(key));
        }
        adParam.put("adsizeH", (defaultH)+"");
        adParam.put("adsizeW", (defaultW)+"");
        adapter = AdapterFactory.getAdapter("com.jalreza.webview.mediationadapter."+ad.getString("class"),adParam);
        final String reloadParam=parameters.optString(0);
        try{
	        if(adapter==null){
	        	loadHtml(null, String.format(fallbackFormat,ad.getString("fallback")));
	        }else{
	        	adapter.fetch(activity,new AdapterBase.AdapterListener(){
	        		// A received mediation ad replaces this web view, which is hidden rather than
	        		// removed.
	        		public void onReceived() {
	        			MraidWebView.this.setVisibility(View.GONE);
	        		}
	        		public void onFailed() {
	        			// On failure the adapter view is dropped and the web view shown again, and
	        			// the host is asked to reload the given spot.
	        			clearAdapter();
	        			MraidWebView.this.setVisibility(View.VISIBLE);
			          if (reloadParam != null) {
			              reload(reloadParam);
			          }
	        		}
	        		public void onClicked() {
			             if(listener!=null){
			            	 listener.openOther();
			             }
	        		}
	        	});
	        	// Checked again because onFailed sets adapter to null through clearAdapter.
	        	if(adapter!=null){
	        		adstir.addView(adapter.getAdView());
	        	}
	        }
        }catch(Exception e){
       	  	// Any exception during fetch or loading also falls back to a reload of the spot.
       	  	if (reloadParam != null) {
              reload(reloadParam);
       	  	}
	        Log.e(e);
        }
	}
    /**
     * Ordered list: the defaults first, then optional features.
     */
    private void buildSupport() {
    	
        SUPPORT = new ArrayList<String>();
        
        for (String tmp : SUPPORT_DEFAULT) {
            SUPPORT.add(tmp);
        }
        
        if (isVideoSupport()) {
            SUPPORT.add("inlineVideo");
        }
        
    }
    
    /**
     * Removes the mediation view from the container and destroys it. Each load calls this, so an
     * adapter never outlives the page that requested it.
     */
    private void clearAdapter(){
    	if(adapter!=null){
    		adstir.removeView(adapter.getAdView());
    		adapter.destoryImple();
    		adapter=null;
    	}
    }
    private int dipPx(int px) {
        return Dip.dipToPx(activity,px);
    }
    public static String getMraidJS(){
    	if(TEST){
    		return "https://test.adnetwork.example/tmp/mraidjs_android.php2";
    	}else{
    		return "https://js.adnetwork.example/js/mraid_android.js";
    	}
    }
    public static String getSDKVersion() {
        return SDK_VER_STRING;
    }
    /**
     * Marks the page ready so injectJS may flush. Anything queued earlier, such as setViewable
     * from onLayout, is still ahead of ready in the queue.
     */
    private void init() {
        init=true;
        queueJS(readyString);
        if(shown){
        	queueJS("setViewable(true)");
        }else{
        	queueJS("setViewable(false)");
        }
        if(listener!=null){
            listener.mraidInit();
        }
    }
    /**
     * True on API 11+, the same range that uses the client which intercepts mraid.js.
     */
    public static final boolean mraidOn() {
    	boolean ret=false;
    	if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
    		ret=true;
    	}
        return ret;
    }
    private void openBrowser(String url) {
        sendIntent(Intent.ACTION_VIEW, url, "text/html");
    }
    /**
     * Creates a second instance with no container, typed inline2, and puts it in the dialog. Its
     * loadUrl creates its queue, and size() is applied again after the dialog has reparented it.
     * Because its container is null, its own resize never re-adds it anywhere.
     */
    private void openModalNewWebView(int width, int height, boolean customClose,String url) {
    	
        wv2 = new MraidWebView(activity,null,MraidWebView.Type.inline2, width, height,customClose);
        dialog = new MraidDialog(activity, wv2,dialogListener);
        wv2.listener=wv2Listener;
        wv2.loadUrl(url);
        wv2.size(width, height);
        dialog.show();
        if(listener!=null){
            listener.openModal();
        }
    }
    /**
     * Moves this view out of its inline container into the dialog; a later resize puts it back in
     * the container.
     */
    private void openModalThisWebView(int width, int height) {
        dialog = new MraidDialog(activity, this,dialogListener);
        size(width, height);
        dialog.show();
        if(listener!=null){
            listener.openModal();
        }
    }
    private void openVideo(String url) {
        sendIntent(Intent.ACTION_VIEW, url, "video/mp4");
    }
    private int pxDip(int px) {
        return Dip.pxToDip(activity,px);
    }
    /**
     * Drops any earlier registration first, so one view never holds two receivers. On each
     * configuration change the new display size, in dip, is queued for the page.
     */
    private void registerReceiver() {
        if (this.receiver != null) {
            activity.unregisterReceiver(this.receiver);
        }
        this.receiver = null;

        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(
                        "android.intent.action.CONFIGURATION_CHANGED")) {
                	Display display=activity.getWindowManager().getDefaultDisplay();
                	queueJS("setDeviceWidth(" + pxDip(display.getWidth()) + ")");
                	queueJS("setDeviceHeight(" + pxDip(display.getHeight())+ ")");
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.CONFIGURATION_CHANGED");
        activity.registerReceiver(this.receiver, filter);
    }
    /**
     * Sets the new size, moves this view back into the container (out of the dialog if it is
     * there), destroys any child view, then dismisses the dialog. Dismissing stops the dialog,
     * which restores the activity's orientation.
     */
    private void resize(int width, int height) {
        size(width, height);
        if (adstir != null) {
            ViewParent parent = getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(this);
            }
            adstir.addView(this);
        }
        if (wv2 != null) {
            MraidWebView bak = wv2;
            ViewParent parent = bak.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(bak);
            }
            wv2 = null;
            bak.destroy();
        }
        if (dialog != null) {
            if(listener!=null){
                listener.returnApp();
            }
            dialog.dismiss();
            dialog = null;
        }
    }
    private MraidWebView wv2;
    /**
     * After the intent is sent, the host is told that the user is leaving for another app.
     */
    private void sendIntent(final String action,final String url,final String type) {
    	com.jalreza.common.Intent.send(activity, action, url, type, mediaId, spotNo);
    	
        if(listener!=null){
            listener.openOther();
        }
    }
    /**
     * Converts dip to pixels and replaces any existing layout params with FrameLayout ones.
     */
    private void size(int width, int height) {
        setLayoutParams(new FrameLayout.LayoutParams(dipPx(width), dipPx(height)));
    }
    private void unregisterReceiver() {
        if (this.receiver != null) {
            activity.unregisterReceiver(this.receiver);
        }
        this.receiver = null;
    }
    private void useMraid() {
        mraid = true;
    }
    /**
     * stop() blanks the page and resizes to defaults, which also closes any modal; the host then
     * hears returnApp.
     */
    public void closeWebView() {
    	stop();
        if(listener!=null){
            listener.returnApp();
        }
    }
    /**
     * Sends one queued call per run and calls itself again until the queue is empty or a condition
     * fails. Runs from queueJS and from onPageFinished, which releases calls held during loading.
     * Queue ["ready({...})", "setViewable(true)"] becomes two loads of
     * "javascript:window.adstir_mraid_connector.ready({...});" and so on.
     */
    public void injectJS() {
        activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (sendJSList != null && init && !loading) {
                        String js = sendJSList.poll();
                        if (js != null) {
                            loadJS("javascript:window.adstir_mraid_connector." + js + ";");
                            injectJS();
                        }
                    }
                }
            });
    }

    public boolean isDialog(){
    	return (dialog!=null);
    }
    @SuppressLint("NewApi")
    public boolean isVideoSupport() {
        boolean ret=false;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && getLayerType()==View.LAYER_TYPE_HARDWARE){
        	ret=true;
        }
        return ret;
    }

    /**
     * Same reset as loadUrl. mraid stays false until the page sends useMraid, so until then
     * ordinary links open in the browser.
     */
    public void loadHtml(String baseUrl,String data){
    	clearAdapter();
    	setVisibility(View.VISIBLE);
        this.mraid = false;
        this.loading = true;
        this.init = false;
        this.sendJSList = new LinkedBlockingQueue<String>();
        super.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF8", "");
    }
    /**
     * Goes to the base loadUrl so javascript: URLs do not reset the queue, init or loading state
     * the way the override does.
     */
    public void loadJS(String url){
        super.loadUrl(url);
    }
    @Override
    public void loadUrl(String url){
    	clearAdapter();
    	setVisibility(View.VISIBLE);
        mraid = false;
        loading = true;
        init = false;
        sendJSList = new LinkedBlockingQueue<String>();
        super.loadUrl(url);
    }
    @Override
    protected void onDetachedFromWindow() {
        unregisterReceiver();
        super.onDetachedFromWindow();
    }
    /**
     * 親レイアウトの表示・非表示も考慮する場合のシェイプ
     */
    @Override
    protected void onLayout(boolean changed,int l, int t, int r, int b) {
    	// isShown also depends on ancestors, so the check runs on each layout pass and reports
    	// only changes.
    	super.onLayout(changed, l,t,r,b);
        if(shown!=isShown()){
        	shown=!shown;
            if(shown){
        		queueJS("setViewable(true)");
        	}else{
        		queueJS("setViewable(false)");
        	}
        }
    }
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The receiver is registered only while the window is visible, and detaching also
        // unregisters it.
        if(visibility==View.VISIBLE){
        	registerReceiver();
        }else{
        	unregisterReceiver();
        }
    }
    public void queueJS(String js) {
        // Before the first loadUrl or loadHtml the queue is null, so the script is dropped.
        if (sendJSList != null) {
            sendJSList.add(js);
        }
        injectJS();
    }
    public void reload(String spotNo) {
        if(listener!=null){
            listener.reload(spotNo);
        }
    }
    public void setMediaId(String mediaId){
    	this.mediaId=mediaId;
    }
    public void setSpotNo(int spotNo){
    	this.spotNo=spotNo;
    }
    public void stop(){
    	// Loading about:blank through the override resets the bridge state; resize to the defaults
    	// then closes any modal and child view.
    	stopLoading();
    	loadUrl("about:blank");
        resize(defaultW, defaultH);
        stopLoading();
    }

    /**
     * Callbacks to the host: bridge ready, reload request, modal opened, user sent to another app,
     * and return to the app.
     */
    public interface Listener {
        void mraidInit();
        void reload(String spotNo);
        void openModal();
        void openOther();
        void returnApp();
    }

    public enum Type {
        /**
         * Sent to the page as the ready call's "type"; modal child views use inline2.
         */
        interstitial, inline1, inline2
    }

    private static class WebViewClientAPI10 extends WebViewClient {
        protected final MraidWebView wv;

        public WebViewClientAPI10(MraidWebView wv) {
            this.wv = wv;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the loading flag and flushing here releases calls queued while the page was
            // loading.
            wv.loading = false;
            wv.injectJS();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            wv.loading = true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret=false;
            if (url != null) {
                try {
                    if (url.startsWith("tel:")) {
    	                wv.sendIntent(Intent.ACTION_DIAL, url, null);
    	                ret=true;
                    }else if (url.startsWith("mailto:")||url.startsWith("sms:")) {
    	                wv.sendIntent(Intent.ACTION_SENDTO, url, null);
    	                ret=true;
                    }else{
                        if (!this.wv.mraid) {
        	                wv.openBrowser(url);
        	                ret=true;
                        }
                    }
                }catch(Throwable e){
                	Log.e(e);
                }
            } 
            return ret;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class WebViewClientAPI11 extends WebViewClientAPI10 {
        public WebViewClientAPI11(MraidWebView wv) {
            super(wv);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view, String url) {
            // Any request ending in /mraid.js is answered with the script fetched from getMraidJS.
            // On a failure the loop breaks with a null response, and the WebView then loads the
            // original URL itself.
            if(url!=null && url.endsWith("/mraid.js")){
            	WebResourceResponse response = null;
            	while(response==null){
	            	try {
	            		response=new WebResourceResponse("text/javascript","utf-8",new URL(getMraidJS()).openConnection().getInputStream());
	    		    } catch (MalformedURLException e) {
	    		    	Log.e(e);
	    		    	break;
	    		    } catch (IOException e) {
	    		    	Log.e(e);
	    		    	break;
	    		    } 
            	}
            	return response;
            }else{
            	return super.shouldInterceptRequest(view, url);
            }
        }
    }
}
