package host;

import com.mitafen.pttvieweronwear.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the phone app from SplashActivity under Robolectric, with the BBS site stand-in serving
 * bbs.data, and prints each screen it shows (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneApp {
    @Test
    public void start() throws Exception {
        AppHost.start(SplashActivity.class);
    }
}
