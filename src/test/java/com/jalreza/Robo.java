package com.jalreza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import adserver.StubAdServer;

/** What the tests share: the stand-in server, and the main looper run until something holds. */
public class Robo {
    public static StubAdServer server() {
        try {
            return StubAdServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An app's activity on screen, on a device with a network. */
    public static Activity activity() {
        return show(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * Puts the activity on screen, on a device with a network: Robolectric's window manager does
     * not tell the window that the app is visible, and its device has no active network.
     */
    public static <T extends Activity> T show(T activity) {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return activity;
    }

    /** Runs the main looper, its clock going on 100 ms a turn, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; the server had " + server().hits());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts, as the system would, the activity that the given one asked for. */
    public static <T extends Activity> ActivityController<T> launch(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            fail("expected a start of " + type.getName() + " but got " + next);
        }
        return Robolectric.buildActivity(type, next).setup();
    }
}
