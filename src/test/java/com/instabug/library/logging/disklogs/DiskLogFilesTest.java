/*
 * Checks the DiskLogFiles helpers on a temporary folder. An old log of 15,000 bytes named and
 * dated two days back is written, and getOrCreateTodayLog must return a different file, and the
 * same file again on a second call. After 6,000 bytes are written to today's log, both the
 * single-file and the folder size checks report too large. deleteOldestLog must then remove the
 * old file and keep today's.
 */
package com.instabug.library.logging.disklogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The SDK's disk logger finding today's log file and trimming old ones. */
@RunWith(RobolectricTestRunner.class)
public class DiskLogFilesTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void todaysLogFoundAndOldOnesTrimmed() throws Exception {
        // Android's date checks use the emulated clock: set it to the real time the log names use
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()));
        File dir = folder.getRoot();
        long twoDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
        // The file name is the millisecond timestamp from two days ago plus ".txt".
        File old = new File(dir, twoDaysAgo + ".txt");
        Files.write(old.toPath(), new byte[15_000]);
        // The modification time is set to match, so the file looks two days old by its name and by
        // its timestamp.
        old.setLastModified(twoDaysAgo);

        File today = DiskLogFiles.getOrCreateTodayLog(dir);
        assertNotEquals(old, today);
        // A second call must return the existing file rather than create another one.
        assertEquals(today, DiskLogFiles.getOrCreateTodayLog(dir));

        Files.write(today.toPath(), new byte[6_000]);
        assertTrue(DiskLogFiles.isLogTooLarge(today));
        // With the old file, the folder now holds 15,000 + 6,000 = 21,000 bytes.
        assertTrue(DiskLogFiles.isLogSizeExceeded(dir));
        DiskLogFiles.deleteOldestLog(dir);
        assertFalse(old.exists());
        assertTrue(today.exists());
    }
}
