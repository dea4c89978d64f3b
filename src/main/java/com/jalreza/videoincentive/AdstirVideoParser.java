/*
 * Turns a JSON ad response into an AdstirVideo holding impression URLs, a click URL, playback
 * tracking events, one chosen media file and an optional companion card. From the listed media it
 * keeps only progressive video/mp4 entries with sizes under 5000 and picks the one whose
 * height-to-width ratio is closest to the screen's, comparing both as scaled natural logs through
 * nearestMediaIndex. Missing required keys surface as JSONException from org.json, while content
 * it rejects, such as no eligible media or a negative progress offset, raises
 * AdstirVideoParserException.
 */
package com.jalreza.videoincentive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Display;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdstirVideoParser {
    /**
     * Scale applied to log aspect ratios before truncating to int, so keys keep about seven
     * decimal places; ln(16/9), about 0.5753641, becomes about 5753641.
     */
    private static final int MAGNIFY = 10000000;

    /**
     * Natural log of screen height over width, so a shape and its sideways turn lie equally far
     * from square: a 1080-wide, 1920-tall display gives about 0.575, and the same display turned
     * sideways about -0.575.
     */
    @SuppressWarnings("deprecation")
    private static double getAspect(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();
        return Math.log((float) h / (float) w);
    }

    /**
     * Returns the medlst index stored for the key closest to key; the map must not be empty, which
     * parse ensures before calling.
     */
    private static int nearestMediaIndex(HashMap<Integer, Integer> map, int key) {
        int floor = 0, ceiling = 0;
        TreeSet<Integer> treeSet = new TreeSet<Integer>();
        Iterator<Integer> i = map.keySet().iterator();
        while (i.hasNext()) {
            treeSet.add(i.next());
        }
        try {
            // floor returns null when every key lies above key, and unboxing that null into int
            // throws NullPointerException, which falls back to the smallest key; ceiling below
            // does the mirror image with the largest key.
            floor = treeSet.floor(key);
        } catch (NullPointerException e) {
            floor = treeSet.first();
        }
        try {
            ceiling = treeSet.ceiling(key);
        } catch (NullPointerException e) {
            ceiling = treeSet.last();
        }
        // On equal distance the floor wins. Example: keys -5753641 and 5753641 with key 5000000
        // give floor -5753641 at distance 10753641 and ceiling 5753641 at distance 753641, so the
        // ceiling is chosen.
        int value = Math.abs(floor - key) > Math.abs(ceiling - key) ? ceiling : floor;
        return map.get(value);
    }

    @SuppressLint("UseSparseArrays")
    public static AdstirVideo parse(Activity activity, String json) throws AdstirVideoParserException, JSONException {
        // Screen aspect on the same scaled log scale as the media keys built below, so the two can
        // be compared directly.
        int aspect = (int) (MAGNIFY * getAspect(activity));
        AdstirVideo ad = new AdstirVideo();
        JSONObject root = new JSONObject(json);
        // getJSONObject and getJSONArray throw JSONException when the key is absent, so crtv is
        // required while sections guarded by has() are optional.
        JSONObject crtv = root.getJSONObject("crtv");

        // Impression Tracking
        if (crtv.has("imp")) {
            JSONArray imp = crtv.getJSONArray("imp");
            if (imp != null && imp.length() > 0) {
                for (int c = 0; c < imp.length(); c++) {
                    ad.addImplessionUrl(imp.getString(c));
                }
            }
        }

        // video has no has() check, so a response without it fails with JSONException.
        JSONObject video = crtv.getJSONObject("video");

        if (video == null) {
            throw new AdstirVideoParserException();
        }

        // Video Click Tracking
        if (video.has("click")) {
            String click = video.getString("click");
            if (click != null) {
                ad.setClick(click);
            }
        }

        // Video Event Tracking
        JSONObject track = video.getJSONObject("track");
        if (track != null) {
            // Each named kind becomes one AdstirMediaEvent holding all its URLs, added in the
            // fixed order below; track itself has no has() check, so a response without it fails
            // with JSONException.
            AdstirMediaEventList events = new AdstirMediaEventList();
            AdstirMediaEvent event;
            // Start
            if (track.has("start")) {
                JSONArray urls = track.getJSONArray("start");
                if (urls != null) {
                    event = new AdstirMediaEvent();
                    event.setName(MediaTrackEvent.START);
                    for (int c = 0; c < urls.length(); c++) {
                        event.addUrl(urls.getString(c));
                    }
                    events.add(event);
                }
            }

            // FirstQuartile
            if (track.has("firstQuartile")) {
                JSONArray urls = track.getJSONArray("firstQuartile");
                if (urls != null) {
                    event = new AdstirMediaEvent();
                    event.setName(MediaTrackEvent.FIRST_QUARTILE);
                    for (int c = 0; c < urls.length(); c++) {
                        event.addUrl(urls.getString(c));
                    }
                    events.add(event);
                }
            }

            // MidPoint
            if (track.has("midpoint")) {
                JSONArray urls = track.getJSONArray("midpoint");
                if (urls != null) {
                    event = new AdstirMediaEvent();
                    event.setName(MediaTrackEvent.MID_POINT);
                    for (int c = 0; c < urls.length(); c++) {
                        event.addUrl(urls.getString(c));
                    }
                    events.add(event);
                }
            }

            // ThirdQuartile
            if (track.has("thirdQuartile")) {
                JSONArray urls = track.getJSONArray("thirdQuartile");
                if (urls != null) {
                    event = new AdstirMediaEvent();
                    event.setName(MediaTrackEvent.THIRD_QUARTILE);
                    for (int c = 0; c < urls.length(); c++) {
                        event.addUrl(urls.getString(c));
                    }
                    events.add(event);
                }
            }

            // Complete
            if (track.has("complete")) {
                JSONArray urls = track.getJSONArray("complete");
                if (urls != null) {
                    event = new AdstirMediaEvent();
                    event.setName(MediaTrackEvent.COMPLETED);
                    for (int c = 0; c < urls.length(); c++) {
                        event.addUrl(urls.getString(c));
                    }
                    events.add(event);
                }
            }

            // Mute
            if (track.has("mute")) {
                JSONArray urls = track.getJSONArray("mute");
                if (urls != null) {
                    event = new AdstirMediaEvent();
                    event.setName(MediaTrackEvent.MUTED);
                    for (int c = 0; c < urls.length(); c++) {
                        event.addUrl(urls.getString(c));
                    }
                    events.add(event);
                }
            }

            // Unmute
            if (track.has("unmute")) {
                JSONArray urls = track.getJSONArray("unmute");
                if (urls != null) {
                    event = new AdstirMediaEvent();
                    event.setName(MediaTrackEvent.UNMUTED);
                    for (int c = 0; c < urls.length(); c++) {
                        event.addUrl(urls.getString(c));
                    }
                    events.add(event);
                }
            }

            // Pause
            if (track.has("pause")) {
                JSONArray urls = track.getJSONArray("pause");
                if (urls != null) {
                    event = new AdstirMediaEvent();
                    event.setName(MediaTrackEvent.PAUSE);
                    for (int c = 0; c < urls.length(); c++) {
                        event.addUrl(urls.getString(c));
                    }
                    events.add(event);
                }
            }

            // Resume
            if (track.has("resume")) {
                JSONArray urls = track.getJSONArray("resume");
                if (urls != null) {
                    event = new AdstirMediaEvent();
                    event.setName(MediaTrackEvent.RESUME);
                    for (int c = 0; c < urls.length(); c++) {
                        event.addUrl(urls.getString(c));
                    }
                    events.add(event);
                }
            }

            // Progress
            if (track.has("progress")) {
                // Unlike the named kinds, each progress entry becomes its own PROGRESS event with
                // a single url and its offset in params, and every entry needs both offset and
                // url.
                JSONArray p = track.getJSONArray("progress");
                if (p != null && p.length() > 0) {
                    for (int c = 0; c < p.length(); c++) {
                        event = new AdstirMediaEvent();
                        JSONObject data = p.getJSONObject(c);
                        HashMap<Object, Object> params = new HashMap<Object, Object>();
                        int offset = data.getInt("offset");
                        // A negative offset rejects the whole ad, not just this entry.
                        if (offset < 0) {
                            throw new AdstirVideoParserException();
                        }
                        params.put("offset", offset);
                        event.setName(MediaTrackEvent.PROGRESS);
                        event.addUrl(data.getString("url"));
                        event.setParams(params);
                        events.add(event);
                    }
                }
            }
            ad.setMediaEvents(events);
        }

        // Media Data
        JSONArray medlst = video.getJSONArray("media");
        if (medlst == null) {
            throw new AdstirVideoParserException();
        }
        // Maps each eligible entry's scaled log aspect to its index in medlst; entries with equal
        // keys overwrite one another, so the last such entry wins.
        HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
        for (int c = 0; c < medlst.length(); c++) {
            JSONObject media = medlst.getJSONObject(c);
            // Every entry must carry deliv, src, type, w and h, even ones the filters below skip,
            // because getString and getInt throw when a key is missing.
            String delivery = media.getString("deliv");
            String src = media.getString("src");
            String type = media.getString("type");
            int w = media.getInt("w");
            int h = media.getInt("h");

            if (delivery == null || !delivery.equals("progressive")) {
                continue;
            }
            if (src == null) {
                continue;
            }
            if (type == null || !type.equals("video/mp4")) {
                continue;
            }
            // Each side must be 1 to 4999; rejecting zero also keeps the ratio below finite.
            if (w <= 0 || w >= 5000) {
                continue;
            }
            if (h <= 0 || h >= 5000) {
                continue;
            }
            // Example: an entry 1280 wide and 720 tall gets ln(0.5625) scaled, about -5753641, on
            // the same scale as the screen aspect.
            int key = (int) (MAGNIFY * Math.log((float) h / (float) w));
            map.put(key, c);
        }
        // No eligible media rejects the ad. This also keeps nearestMediaIndex from receiving an
        // empty map.
        if (map.size() == 0) {
            throw new AdstirVideoParserException();
        }
        // The index chosen by nearestMediaIndex points back into medlst, so width and height are
        // read from the chosen entry itself.
        JSONObject media = medlst.getJSONObject(nearestMediaIndex(map, aspect));
        String mediaUrl = media.getString("src");
        ad.setMediaUrl(mediaUrl);
        // 解像度取得
        ad.setWidth(media.getInt("w"));
        ad.setHeight(media.getInt("h"));

        // Card
        if (crtv.has("card")) {
            JSONObject card = crtv.getJSONObject("card");
            if (card == null) {
                throw new AdstirVideoParserException();
            }
            // iframe cards take a URL from src and html cards take markup from html; any other
            // type sets neither but its tracking is still read.
            String type = card.getString("type");
            if (type != null) {
                if (type.equals("iframe")) {
                    ad.setCompanionUrl(card.getString("src"));
                } else if (type.equals("html")) {
                    ad.setCompanionHTML(card.getString("html"));
                }
            }
            // Card Event Tracking
            if (card.has("track")) {
                JSONObject cardTrack = card.getJSONObject("track");
                if (cardTrack != null) {
                    // Only click and creativeView are read, and each becomes one event carrying
                    // all its URLs.
                    AdstirCardEventList cardEvents = new AdstirCardEventList();
                    // Click
                    if (cardTrack.has("click")) {
                        JSONArray urls = cardTrack.getJSONArray("click");
                        if (urls != null) {
                            AdstirCardEvent event = new AdstirCardEvent();
                            event.setName(CardTrackEvent.CLICK);
                            for (int c = 0; c < urls.length(); c++) {
                                event.addUrl(urls.getString(c));
                            }
                            cardEvents.add(event);
                        }
                    }

                    // CreativeView
                    if (cardTrack.has("creativeView")) {
                        JSONArray urls = cardTrack.getJSONArray("creativeView");
                        if (urls != null) {
                            AdstirCardEvent event = new AdstirCardEvent();
                            event.setName(CardTrackEvent.CREATIVE_VIEW);
                            for (int c = 0; c < urls.length(); c++) {
                                event.addUrl(urls.getString(c));
                            }
                            cardEvents.add(event);
                        }
                    }
                    ad.setCardEvents(cardEvents);
                }
            }
        }

        return ad;
    }
}
