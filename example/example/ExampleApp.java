package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.webkit.WebView;

import com.jalreza.Robo;
import com.jalreza.webview.AdstirMraidView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import adserver.StubAdServer;

/**
 * Runs the example app: mvn -q test -Dtest=ExampleApp
 * Robolectric is the device, the stand-in ad server in stubs/ answers, and this class does the
 * system's and the user's part: it starts the activities that the app asks for and closes the ads.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        StubAdServer server = StubAdServer.start();
        // the device plays any video file as a 3 s video
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity app = Robo.show(controller.get());

        ActivityController<? extends Activity> ad = null;
        long end = System.currentTimeMillis() + 120000;
        while (!app.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                ExampleActivity.print("system", "starts " + next.getComponent().getShortClassName());
                ad = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            } else if (next != null) {
                ExampleActivity.print("system", "opens " + next.getDataString());
            }
            if (ad != null) {
                // the user presses back; the player closes only once its close button shows
                ad.get().onBackPressed();
                if (ad.get().isFinishing()) {
                    ExampleActivity.print("user", "closed the ad");
                    ad.pause().stop().destroy();
                    ad = null;
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // what the two banners on screen show: the ad page that their web views loaded
        for (int i = 0; i < app.layout.getChildCount(); i++) {
            AdstirMraidView banner = (AdstirMraidView) app.layout.getChildAt(i);
            String page = shadowOf((WebView) banner.getChildAt(0)).getLastLoadDataWithBaseURL().data;
            ExampleActivity.print("banner", "shows " + page.substring(page.indexOf("var adstir_vars"), page.indexOf(";</script>")));
        }
        for (String hit : server.hits()) {
            ExampleActivity.print("ad server", "received " + hit.substring(0, Math.min(hit.length(), 120)));
        }
        ExampleActivity.print("example", app.isDone() ? "done" : "did not finish");
    }
}
