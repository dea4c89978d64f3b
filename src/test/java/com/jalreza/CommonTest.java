/*
 * Checks the common helpers. AdStirHttpClient gives a response holding the status code, with a
 * null body for 204, and gives null when it cannot connect. Http.getHttp gives the body or null,
 * and Http.makeURL appends encoded parameters. LocationParcelable carries a location through a
 * Parcel.
 */
package com.jalreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;
import android.os.Parcel;

import com.jalreza.common.AdStirHttpClient;
import com.jalreza.common.Http;
import com.jalreza.common.LocationParcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    @Test
    public void requestsGiveTheCodeOfAnAnswerWithoutBodyAndNullWhenTheyFail() {
        Robo.server();
        AdStirHttpClient.AdStirHttpResponse noAd = new AdStirHttpClient(
                "http://ad.vendor.example/video/instl/dist?app_id=MEDIA-0&spot_no=20", 30000, null).get();
        assertEquals(204, noAd.getResponseCode());
        assertNull(noAd.getResponseBody());
        // Port 1 on the loopback address takes no connection, so get gives null rather than a
        // response.
        assertNull(new AdStirHttpClient("http://127.0.0.1:1/", 30000, null).get());
        // A path the stub does not serve gives null, while a served one gives its body with its
        // trailing newline.
        assertNull(Http.getHttp("http://ad.vendor.example/none", 30, null));
        assertEquals("OK\n", Http.getHttp("http://ad.vendor.example/track/common", 30, "agent"));
    }

    @Test
    public void urlParametersAreEncodedAsJavaScriptDoes() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("a b", "(c)'!~+&");
        params.put("d", "e");
        // As with JavaScript's encodeURIComponent, a space becomes %20 and + and & are escaped
        // while ( ) ' ! ~ stay; pairs join an existing query with &, or start one with ?.
        assertEquals("http://h/p?x=1&a%20b=(c)'!~%2B%26&d=e", Http.makeURL("http://h/p?x=1", params));
        assertEquals("http://h/p?d=e", Http.makeURL("http://h/p", Map.of("d", "e")));
    }

    @Test
    public void locationSurvivesAParcel() {
        Location location = new Location("gps");
        location.setLatitude(35.5);
        location.setLongitude(139.25);
        Parcel parcel = Parcel.obtain();
        new LocationParcelable(location).writeToParcel(parcel, 0);
        // The read position is rewound, so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        Location read = LocationParcelable.CREATOR.createFromParcel(parcel).location;
        assertEquals(35.5, read.getLatitude(), 0);
        assertEquals(139.25, read.getLongitude(), 0);
    }
}
