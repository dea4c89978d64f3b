/*
 * Stand-in for Google Play services' advertising id client, which works only with Play services on a
 * device. It gives this device an advertising id, made once and kept in the app's preferences, and
 * reads limit-ad-tracking from the boolean "limit_ad_tracking" in the same preferences.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
    public static final String PREFERENCES = "advertising_id";
    public static final String LIMIT_AD_TRACKING = "limit_ad_tracking";
    private static final String ID = "id";

    public static synchronized Info getAdvertisingIdInfo(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = pref.getString(ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            pref.edit().putString(ID, id).commit();
        }
        return new Info(id, pref.getBoolean(LIMIT_AD_TRACKING, false));
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
