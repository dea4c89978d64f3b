package com.jalreza.legacyintersitial.mediationadapter;

import android.app.Activity;

import java.util.Map;

/** Stands, in the tests, for a network's legacy interstitial adapter plug-in. */
public class LegacyAdapter extends AdapterBase {
    public LegacyAdapter(Map<String, String> param) {
        super(param);
    }

    @Override
    protected void fetch(Activity activity) {
        onRecived();
        onClosed();
    }
}
