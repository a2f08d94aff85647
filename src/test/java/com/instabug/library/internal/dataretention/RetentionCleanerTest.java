/*
 * Seeds SDK database tables with rows of known age and checks which rows the DataRetention cleanup
 * removes. insert writes one row through a wrapper the caller has already opened. remaining opens
 * its own connection, reads one column sorted by that column and closes the connection, so each
 * check sees committed data. The first test goes through scheduleCleanup followed by settle; the
 * second calls cleanAll directly. The expected results imply a 7-day limit for network_logs and a
 * 30-day limit for user_attributes, with a timestamp of 0 left in place.
 */
package com.instabug.library.internal.dataretention;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import com.instabug.IbgTestSdk;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Rows past their retention age removed by the cleanup the SDK schedules at start. */
@RunWith(RobolectricTestRunner.class)
public class RetentionCleanerTest {

    /**
     * Read once when the test object is built; the cleanup runs a little later, which is why the
     * boundary rows sit a minute away from the limit.
     */
    private final long now = System.currentTimeMillis();
    private final long day = TimeUnit.DAYS.toMillis(1);

    private void insert(SQLiteDatabaseWrapper db, String table, String key, String value, String timeColumn, long time) {
        ContentValues row = new ContentValues();
        row.put(key, value);
        row.put(timeColumn, time);
        db.insert(table, null, row);
    }

    private List<String> remaining(String table, String column) {
        SQLiteDatabaseWrapper db = DatabaseManager.getInstance().openDatabase();
        List<String> values = new ArrayList<>();
        // The orderBy argument is the column itself, so results come back sorted, which fixes the
        // order in the expected lists.
        try (Cursor c = db.query(table, new String[]{column}, null, null, null, null, column)) {
            while (c.moveToNext()) values.add(c.getString(0));
        } finally {
            // Closes the connection even when the query or the read throws.
            db.close();
        }
        return values;
    }

    @Test
    public void expiredRowsRemoved() throws Exception {
        IbgTestSdk.start();
        SQLiteDatabaseWrapper db = DatabaseManager.getInstance().openDatabase();
        // A row 8 days old is expected to go and one from 1 day ago to stay, on either side of the
        // 7-day limit.
        insert(db, "network_logs", "url", "/old", "date", now - 8 * day);
        insert(db, "network_logs", "url", "/recent", "date", now - day);
        // Ages of 31 and 29 days fall on either side of the 30-day limit for this table.
        insert(db, "user_attributes", "key", "stale", "time", now - 31 * day);
        insert(db, "user_attributes", "key", "fresh", "time", now - 29 * day);
        db.close();

        DataRetention.createDefault().scheduleCleanup();
        IbgTestSdk.settle();
        assertEquals(List.of("/recent"), remaining("network_logs", "url"));
        assertEquals(List.of("fresh"), remaining("user_attributes", "key"));
    }

    @Test
    public void retentionAgeBoundaries() {
        IbgTestSdk.start();
        SQLiteDatabaseWrapper db = DatabaseManager.getInstance().openDatabase();
        // 60,000 ms is one minute: this row is a minute younger than 7 days and the next one a
        // minute older.
        insert(db, "network_logs", "url", "/just-kept", "date", now - 7 * day + 60_000);
        insert(db, "network_logs", "url", "/just-expired", "date", now - 7 * day - 60_000);
        // A time of 0 is expected to survive, since "/no-time" stays in the result.
        insert(db, "network_logs", "url", "/no-time", "date", 0);
        db.close();

        DataRetention.createDefault().cleanAll();
        // "/just-kept" sorts before "/no-time", which matches the ordering used by remaining.
        assertEquals(List.of("/just-kept", "/no-time"), remaining("network_logs", "url"));
    }
}
