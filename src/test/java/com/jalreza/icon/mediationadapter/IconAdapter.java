/*
 * Acts as a network's icon adapter in the tests: fetch builds an empty ImageView as the ad view,
 * then reports it received and at once clicked, so one fetch drives both callbacks.
 */
package com.jalreza.icon.mediationadapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

/** Stands, in the tests, for a network's icon adapter plug-in. */
public class IconAdapter extends AdapterBase {
    private View view;

    public IconAdapter(JSONObject med) throws JSONException {
        super(med);
    }

    @Override
    protected void fetch(Activity activity, int size) {
        view = new ImageView(activity);
        onReceived();
        onClicked();
    }

    @Override
    protected void destroy() {
    }

    @Override
    public View getAdView() {
        return view;
    }
}
