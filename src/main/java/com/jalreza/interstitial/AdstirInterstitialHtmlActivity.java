/*
 * Shows an HTML interstitial in a JavaScript-enabled WebView that fills the screen, with a Close
 * button at the top right. Every extra it needs comes from the intent that
 * AdstirInterstitialHtmlAd built: media id, spot, class id, the HTML and the beacon URLs. Link
 * taps go to com.jalreza.common.Intent.send instead of loading in the view. On first creation it
 * sends the beacons and broadcasts SHOW; the Close button and the back key both broadcast CLOSE
 * and then finish.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.jalreza.common.Http;

import java.util.ArrayList;

/**
 * Shows an HTML interstitial full screen with a close button, started by AdstirInterstitialHtmlAd.
 */
public class AdstirInterstitialHtmlActivity extends Activity {
    /**
     * Passed to Http.getHttpInBackground as the timeout for the beacon requests.
     */
    private static final int TIMEOUT = 30;

    private String mediaId;
    private int spotNo;
    private String classId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mediaId = intent.getStringExtra(AdstirInterstitialHtmlAd.MEDIA_ID);
        // Falls back to 0 when the extra is absent.
        spotNo = intent.getIntExtra(AdstirInterstitialHtmlAd.SPOT_NO, 0);
        classId = intent.getStringExtra(AdstirInterstitialHtmlAd.THIS_CLASS_ID);

        FrameLayout layout = new FrameLayout(this);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                com.jalreza.common.Intent.send(AdstirInterstitialHtmlActivity.this, Intent.ACTION_VIEW, url, "text/html", mediaId, spotNo);
                // Returning true keeps the WebView from loading the link itself.
                return true;
            }
        });
        webView.loadDataWithBaseURL(null, intent.getStringExtra(AdstirInterstitialHtmlAd.HTML), "text/html", "UTF-8", null);
        layout.addView(webView);

        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        setContentView(layout);

        // A recreated activity has shown its ad already.
        if (savedInstanceState == null) {
            sendBeacons(intent.getStringArrayListExtra(AdstirInterstitialHtmlAd.BEACONS));
            sendAction(AdstirInterstitialHtmlAd.InterstitialHtmlAction.SHOW);
        }
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as the Close button, so CLOSE is broadcast either way.
        close();
    }

    private void close() {
        // The broadcast goes out before finish, so the ad side hears of the close while the
        // activity is still ending.
        sendAction(AdstirInterstitialHtmlAd.InterstitialHtmlAction.CLOSE);
        finish();
    }

    private void sendAction(AdstirInterstitialHtmlAd.InterstitialHtmlAction action) {
        Intent intent = new Intent(AdstirInterstitialHtmlAd.ADSTIR_INTERSTITIAL_HTML_ACTION);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        // The class id from the starting intent travels back, so the receiving side can tell which
        // ad the action concerns.
        intent.putExtra(AdstirInterstitialHtmlAd.THIS_CLASS_ID, classId);
        intent.putExtra(AdstirInterstitialHtmlAd.ADSTIR_INTERSTITIAL_HTML_ACTION, action);
        sendBroadcast(intent);
    }

    private void sendBeacons(ArrayList<String> beacons) {
        // With no beacon extra, nothing is sent.
        if (beacons == null) {
            return;
        }
        Http.getHttpInBackground(beacons, TIMEOUT, Http.getUA(this));
    }
}
