/*
 * Maps environment indexes to URL tables keyed by EndPointType. Production, stage and test each
 * get five URLs, held in a static list built once at class load. change returns the table for an
 * index and falls back to production when the index is out of range.
 */
package com.jalreza.interstitial;

import com.jalreza.common.Log;

import java.util.ArrayList;

public class EndPoint extends EndPointBase {

    public final static int PRODUCTION = 0;
    public final static int STAGE = 1;
    public final static int TEST = 2;

    private static EndPoints endPoints_;
    /**
     * Double-brace initialization: each add and put runs in an instance initializer of an
     * anonymous subclass. The adds must stay in the order 0, 1, 2, because ArrayList.add with an
     * index throws if that index exceeds the current size.
     */
    private static final EndPoints endPoints = new EndPoints() {{

        // PRODUCTION
        add(PRODUCTION, new EndPoint (){{
            put(EndPointType.AD, "http://ad.vendor.example/video/instl/dist");
            put(EndPointType.INIT, "http://ad.vendor.example/video/instl/init");
            put(EndPointType.INCENTIVE, "http://tr.vendor.example/video/reward/fin");
            put(EndPointType.TRANSITION, "http://tr.vendor.example/video/reward/clk");
            put(EndPointType.IMPRESSION, "http://tr.vendor.example/video/reward/play");
        }});

        // STAGE
        add(STAGE, new EndPoint(){{
            put(EndPointType.AD, "http://stage02-ad.vendor.example/video/instl/dist");
            put(EndPointType.INIT, "http://stage02-ad.vendor.example/video/instl/init");
            put(EndPointType.INCENTIVE, "http://test.vendor.example/imp.gif");
            put(EndPointType.TRANSITION, "http://test.vendor.example/imp.gif");
            put(EndPointType.IMPRESSION, "http://test.vendor.example/imp.gif");
        }});

        // TEST
        add(TEST, new EndPoint(){{
            put(EndPointType.AD, "http://test.vendor.example/test/video_reward/sample_we.php2");
            put(EndPointType.INIT, "http://test.vendor.example/test/video_reward/sample_init.php2");
            put(EndPointType.INCENTIVE, "http://stage-tr.vendor.example/video/instl/fin");
            put(EndPointType.TRANSITION, "http://stage-tr.vendor.example/video/instl/clk");
            put(EndPointType.IMPRESSION, "http://stage-tr.vendor.example/video/instl/play");
        }});
    }};
    
    public static class EndPoints extends ArrayList<EndPoint> {
    };

    public static EndPoint change (int type) {

        if (endPoints_ == null) {
            endPoints_ = endPoints;
        }

        try {
            // For example, change(5) or change(-1) throws inside get, which is logged at debug
            // level, and the production table is returned.
            return endPoints_.get(type);
        } catch (IndexOutOfBoundsException e) {
            Log.d(e);
            return endPoints_.get(PRODUCTION);
        }
    }

}
