/*
 * Checks the app-launch handler against the SDK's session stats. One test adds three launches of
 * different ages to one session, then compares the stored list with the total and the windowed
 * counts. The other test lowers the per-type launch limit and checks which launches remain. Each
 * test starts the SDK first, because the caches and config are reached through ServiceLocator.
 */
package com.instabug.apm.handler.applaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.instabug.IbgTestSdk;
import com.instabug.apm.cache.handler.session.SessionStatsCache;
import com.instabug.apm.cache.model.AppLaunchModel;
import com.instabug.apm.di.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** App launches recorded as the SDK's launch tracker hands them over. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchHandlerImplTest {

    /**
     * Read once per test instance, so every launch time and the expected start time come from one
     * clock reading.
     */
    private final long now = System.currentTimeMillis();

    @Test
    public void launchRecordedAndCountedWithinTheSessionWindow() {
        IbgTestSdk.start();
        AppLaunchHandler handler = new AppLaunchHandlerImpl();
        String session = "launch-window";
        // This launch is two hours old, so it is stored and included in the total but falls
        // outside the window. The launch a minute old and the one at now fall inside, which gives
        // 2.
        handler.addLaunch(session, new AppLaunchModel("cold", now - TimeUnit.HOURS.toMillis(2), 900_000));
        handler.addLaunch(session, new AppLaunchModel("cold", now - 60_000, 800_000));
        assertTrue(handler.addLaunch(session, new AppLaunchModel("cold", now, 700_000)) > 0);

        SessionStatsCache stats = ServiceLocator.getSessionStatsCache();
        assertEquals(3, handler.getLaunches(session).size());
        assertEquals(3, stats.getLaunchesTotal(session));
        // only the launches within the 30-minute session window count
        assertEquals(2, stats.getLaunchCount(session));
    }

    @Test
    public void launchesOfATypeAreKeptUpToTheLimit() {
        IbgTestSdk.start();
        ServiceLocator.getApmConfig().setLaunchCountLimit(2);
        try {
            AppLaunchHandler handler = new AppLaunchHandlerImpl();
            // Three launches at now, now + 1 and now + 2 with a limit of 2 leave the two newest,
            // so the first one kept starts at now + 1.
            for (int i = 0; i < 3; i++) handler.addLaunch("launch-limit", new AppLaunchModel("hot", now + i, 100));
            assertEquals(2, handler.getLaunches("launch-limit").size());
            assertEquals(now + 1, ((AppLaunchModel) handler.getLaunches("launch-limit").get(0)).getStartTimeMillis());
        } finally {
            // The limit lives in shared config, so it is reset even when an assertion fails, which
            // stops other tests from seeing 2.
            ServiceLocator.getApmConfig().setLaunchCountLimit(100);
        }
    }
}
