package host;

import com.mitafen.pttvieweronwear.WearEntranceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the watch app from WearEntranceActivity under Robolectric, with the BBS site stand-in serving
 * bbs.data, and prints each screen it shows (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class WatchApp {
    @Test
    public void start() throws Exception {
        AppHost.start(WearEntranceActivity.class);
    }
}
