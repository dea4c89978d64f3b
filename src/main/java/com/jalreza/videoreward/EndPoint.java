/*
 * Holds three tables of request URLs, one per environment, each mapping an EndPointType to a URL,
 * and change returns the table for a given environment number. The tables are built once, when the
 * class loads, and the same instances are returned on every call.
 */
package com.jalreza.videoreward;

import com.jalreza.common.Log;
import com.jalreza.interstitial.EndPointBase;
import com.jalreza.interstitial.EndPointType;

import java.util.ArrayList;

public class EndPoint extends EndPointBase {

    /**
     * These values double as list indices, so they must match the order of the add calls below.
     */
    public static final int PRODUCTION = 0;
    public static final int STAGE = 1;
    public static final int TEST = 2;

    public static class EndPoints extends ArrayList<EndPoint> {};
    /**
     * Each add inserts at the index named by its constant, and the inserts run in 0, 1, 2 order,
     * so each index is always valid when used.
     */
    private static final EndPoints endPoints = new EndPoints() {{
        add(PRODUCTION, new EndPoint() {{
            put(EndPointType.AD,
                    "http://ad.videoads.example/video/reward/dist");
            put(EndPointType.INIT,
                    "http://ad.videoads.example/video/reward/bs");
            put(EndPointType.INCENTIVE,
                    "http://tr.videoads.example/video/reward/fin");
            put(EndPointType.TRANSITION,
                    "http://tr.videoads.example/video/reward/clk");
            put(EndPointType.IMPRESSION,
                    "http://tr.videoads.example/video/reward/play");
        }});
        add(STAGE, new EndPoint() {{
            put(EndPointType.AD,
                    "http://stage02-ad.videoads.example/video/reward/dist");
            put(EndPointType.INIT,
                    "http://stage02-ad.videoads.example/video/reward/bs");
            put(EndPointType.INCENTIVE,
                    "http://test.videoads.example/imp.gif");
            put(EndPointType.TRANSITION,
                    "http://test.videoads.example/imp.gif");
            put(EndPointType.IMPRESSION,
                    "http://test.videoads.example/imp.gif");
        }});
        add(TEST, new EndPoint() {{
            put(EndPointType.AD,
                    "http://test.videoads.example/test/video_reward/dev_we.php2");
            put(EndPointType.INIT,
                    "http://test.videoads.example/test/video_reward/dev_init.php2");
            put(EndPointType.INCENTIVE,
                    "http://stage-tr.videoads.example/video/reward/fin");
            put(EndPointType.TRANSITION,
                    "http://stage-tr.videoads.example/video/reward/clk");
            put(EndPointType.IMPRESSION,
                    "http://stage-tr.videoads.example/video/reward/play");
        }});
    }};

    /**
     * Out-of-range numbers fall back: change(5) or change(-1) throws IndexOutOfBoundsException
     * inside, logs, and returns the production table.
     */
    public static EndPoint change(int type) {
        EndPoint endPoint;
        try {
            endPoint = endPoints.get(type);
        } catch (IndexOutOfBoundsException e) {
            Log.d("Endpoint not found.");
            endPoint = endPoints.get(PRODUCTION);
        }
        return endPoint;
    }
}
