package host;

import com.mitafen.pttvieweronwear.SplashActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

/**
 * Starts the phone app from SplashActivity under Robolectric, with the BBS site stand-in serving
 * bbs.data, and prints each screen it shows (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneApp {
    @Test
    public void start() throws Exception {
        HttpServer site = AppHost.startSite(Paths.get(System.getProperty("bbs.data", "stubs/bbs-site/example")));
        try {
            AppHost.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), 5000);
        } finally {
            site.stop(0);
        }
    }
}
