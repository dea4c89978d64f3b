/*
 * Checks the factories of the icon, legacy interstitial, interstitial and webview adapter
 * packages. Each builds a plug-in from a class name and its own parameter form: a JSON object, a
 * map or a string. Every factory gives null both for a class that cannot be found and for one that
 * is no adapter. The test plug-ins report their callbacks before fetch returns, so events is
 * asserted without waiting.
 */
package com.jalreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.jalreza.interstitial.mediationadapter.Network4Adapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdapterFactoryTest {
    private final List<String> events = new ArrayList<String>();

    @Test
    public void pluginsAreCreatedByClassNameAndReachTheirListeners() throws Exception {
        Activity activity = Robo.activity();
        // The JSON object carries the id, which getId returns, and a class field naming the
        // plug-in.
        com.jalreza.icon.mediationadapter.AdapterBase icon = com.jalreza.icon.mediationadapter.AdapterFactory.getAdapter(
                new JSONObject().put("id", 7).put("class", "IconAdapter"));
        assertEquals(7, icon.getId());
        // The test icon plug-in answers fetch with received and then clicked, and never with
        // failed.
        icon.fetch(activity, 50, new com.jalreza.icon.mediationadapter.AdapterBase.AdapterListener() {
            public void onReceived() { events.add("icon received"); }
            public void onFailed() { events.add("icon failed"); }
            public void onClicked() { events.add("icon clicked"); }
        });

        // The legacy factory takes a fully qualified name and a map; its listener has onClosed in
        // place of onClicked.
        com.jalreza.legacyintersitial.mediationadapter.AdapterFactory.getAdapter(
                "com.jalreza.legacyintersitial.mediationadapter.LegacyAdapter", Map.of("id", "8"))
                .fetch(activity, new com.jalreza.legacyintersitial.mediationadapter.AdapterBase.AdapterListener() {
                    public void onReceived() { events.add("legacy received"); }
                    public void onClosed() { events.add("legacy closed"); }
                    public void onFailed() { events.add("legacy failed"); }
                });
        assertEquals(List.of("icon received", "icon clicked", "legacy received", "legacy closed"), events);

        // The interstitial factory takes a plain string as its second argument; the plug-in's
        // parameter lookup appends it to the stored value, so app_id MEDIA-9 reads back as MEDIA-9
        // vrm.
        Network4Adapter adapter = (Network4Adapter) com.jalreza.interstitial.mediationadapter.AdapterFactory.getAdapter(
                "com.jalreza.interstitial.mediationadapter.Network4Adapter", "vrm");
        // Copied into a HashMap, so the plug-in gets a mutable map rather than the immutable one
        // from Map.of.
        adapter.setParameters(new java.util.HashMap<String, String>(Map.of("app_id", "MEDIA-9")));
        assertEquals("MEDIA-9 vrm", adapter.parameter("app_id"));
    }

    @Test
    public void missingClassesAndClassesThatAreNoAdaptersGiveNull() throws Exception {
        // The first name cannot be found, and java.lang.String exists but is no adapter subclass;
        // both must yield null from each of the four factories.
        for (String name : new String[] {"com.jalreza.icon.mediationadapter.Missing", "java.lang.String"}) {
            assertNull(com.jalreza.icon.mediationadapter.AdapterFactory.getAdapter(name, new JSONObject().put("id", 1)));
            assertNull(com.jalreza.legacyintersitial.mediationadapter.AdapterFactory.getAdapter(name, Map.of()));
            assertNull(com.jalreza.interstitial.mediationadapter.AdapterFactory.getAdapter(name, "instl"));
            assertNull(com.jalreza.webview.mediationadapter.AdapterFactory.getAdapter(name, Map.of()));
            // runStaticMethod on a missing class, or on one without init, must return without
            // throwing, as nothing else is checked here.
            com.jalreza.interstitial.mediationadapter.AdapterFactory.runStaticMethod(name, "init", "no such method");
        }
    }
}
