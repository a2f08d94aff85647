/*
 * Writes an instabug.db at schema version 1 by hand in the application's database path, with APM
 * session and network tables and one network_logs row. It then opens the file through
 * DatabaseManager so the upgrade runs, and checks the new columns and tables. count queries one
 * named column, so it throws an SQL error if the migration did not add that column or table. The
 * expected counts show the existing network_logs row kept and the other tables empty.
 */
package com.instabug.library.internal.storage.cache.db.migrations;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.instabug.IbgTestSdk;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A database left at schema 1 by an older SDK, upgraded when the SDK opens it. */
@RunWith(RobolectricTestRunner.class)
public class MigrationsTest {

    /**
     * Only the row count is used; selecting the column is what proves the column exists.
     */
    private static int count(SQLiteDatabaseWrapper db, String table, String column) {
        try (Cursor c = db.query(table, new String[]{column}, null, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void migrationsApplied() {
        IbgTestSdk.start();
        File path = RuntimeEnvironment.getApplication().getDatabasePath("instabug.db");
        // The databases directory may not exist yet, so it is created before SQLite writes the
        // file.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE apm_session_table (session_id INTEGER PRIMARY KEY)");
        old.execSQL("CREATE TABLE apm_session_meta_data (session_id INTEGER PRIMARY KEY)");
        old.execSQL("CREATE TABLE apm_network_log (id INTEGER PRIMARY KEY, url TEXT)");
        old.execSQL("CREATE TABLE dangling_apm_network_log (id INTEGER PRIMARY KEY, url TEXT)");
        old.execSQL("CREATE TABLE network_logs (id INTEGER PRIMARY KEY, url TEXT)");
        old.execSQL("INSERT INTO network_logs (url) VALUES ('/tips')");
        // Version 1 makes the next open through DatabaseManager see an older schema and upgrade
        // it.
        old.setVersion(1);
        // Closed so that DatabaseManager opens the same file fresh.
        old.close();

        SQLiteDatabaseWrapper db = DatabaseManager.getInstance().openDatabase();
        try {
            // The "/tips" row inserted above is expected to survive the upgrade, now with a
            // user_modified column.
            assertEquals(1, count(db, "network_logs", "user_modified"));
            assertEquals(0, count(db, "apm_network_log", "user_modified"));
            assertEquals(0, count(db, "dangling_apm_network_log", "user_modified"));
            assertEquals(0, count(db, "apm_session_meta_data", "fragment_spans_dropped_count"));
            // This table was not created above, so a successful query means the migration created
            // it.
            assertEquals(0, count(db, "apm_fragment_spans_events", "fragment_id"));
        } finally {
            db.close();
        }
    }
}
