/*
 * Acts as a network's banner adapter in the tests: fetch builds a TextView from the adapter's
 * parameters and reports it received, and click lets a test report a click.
 */
package com.jalreza.webview.mediationadapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

/** Stands, in the tests, for a network's banner adapter plug-in that awakeNative names. */
public class BannerAdapter extends AdapterBase {
    /**
     * The most recently constructed adapter, so a test can reach the instance the library created.
     */
    public static BannerAdapter last;
    private TextView view;

    public BannerAdapter(Map<String, String> param) {
        super(param);
        last = this;
    }

    @Override
    protected void fetch(Activity activity) {
        view = new TextView(activity);
        // Joins the "text" and "adsizeW" parameters with a space; a missing key shows as "null".
        view.setText(getParameters().get("text") + " " + getParameters().get("adsizeW"));
        onReceived();
    }

    @Override
    protected void destroy() {
    }

    @Override
    public View getAdView() {
        return view;
    }

    public void click() {
        onClicked();
    }
}
