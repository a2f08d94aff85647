/*
 * Checks two things. First, LocationTracker's shared locations list keeps only fixes that lie far
 * enough apart, and a new tracker rebuilds the list from stored data. Second, Cache drops entries
 * by file age, removes whole directories, and deletes files it cannot read.
 */
package com.ralrador.ralrador.maps

import com.ralrador.ralrador.tools.Cache
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocationTrackerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun pointsAHundredMetresApartAreKeptAndReloadedFromTheCache() {
        LocationTracker.locations.clear()
        val tracker = LocationTracker(app)
        tracker.addLocation(48.8584, 2.2945)
        // A latitude step of 0.0006° is about 67 m (0.0006 × 111195), under the spacing, so this
        // fix is not kept. The next step of 0.0116° is about 1290 m and is kept.
        tracker.addLocation(48.8590, 2.2945) // about 67 m on
        tracker.addLocation(48.8700, 2.2945)
        // The in-memory list is cleared before a fresh tracker is built, so the assertion can only
        // pass if that tracker reloads the points from the cache.
        LocationTracker.locations.clear()
        LocationTracker(app)
        assertEquals(listOf(48.8584 to 2.2945, 48.8700 to 2.2945), LocationTracker.locations)
    }

    @Test
    fun cacheEntriesExpireByAgeAndUnreadableOnesAreDropped() {
        Cache.putCachedData(app, "votes/area", byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), Cache.getCachedData(app, "votes/area", 60_000))
        // Backdating the file by 120 s puts it past the 60 s maximum age, so the next read returns
        // null.
        File(app.cacheDir, "votes/area").setLastModified(System.currentTimeMillis() - 120_000)
        assertNull(Cache.getCachedData(app, "votes/area", 60_000))
        Cache.invalidateCacheDir(app, "/votes")
        assertEquals(false, File(app.cacheDir, "votes").exists())

        // Text that is not in Cache's compressed format fails to read. The year-long maximum age
        // rules out age as the cause, so the null result and the deleted file come from the failed
        // read.
        File(app.cacheDir, "broken").writeText("not gzip")
        assertNull(Cache.getCachedData(app, "broken", Cache.YEAR))
        assertEquals(false, File(app.cacheDir, "broken").exists())
    }
}
