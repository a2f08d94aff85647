/*
 * Upgrades the APM schema in a fixed order. It first creates the fragment span and span event
 * tables. It then adds two fragment span counters to apm_session_meta_data where they are absent.
 * Last, it adds a user_modified flag to both APM network log tables. The table creation uses IF
 * NOT EXISTS, and each counter column is checked before it is added, so rerunning those two steps
 * changes nothing.
 */
package com.instabug.library.internal.storage.cache.db.migrations

import android.database.sqlite.SQLiteDatabase
import com.instabug.library.internal.storage.cache.db.DatabaseColumnUtils

internal class ApmTablesMigration : Migration {

    override fun migrate(database: SQLiteDatabase?) {
        if (database == null) return
        createFragmentSpanTables(database)
        addFragmentSpansCounts(database)
        addUserModifiedColumns(database)
    }

    private fun createFragmentSpanTables(database: SQLiteDatabase) {
        // With SQLite foreign keys enforced, deleting a session removes its fragment spans, and
        // deleting a span removes its events through the second table's cascade.
        database.execSQL("CREATE TABLE IF NOT EXISTS apm_fragment_spans ( id INTEGER PRIMARY KEY AUTOINCREMENT,fragment_name TEXT,session_id INTEGER, CONSTRAINT session_id FOREIGN KEY (session_id) REFERENCES apm_session_table(session_id) ON DELETE CASCADE )")
        database.execSQL("CREATE TABLE IF NOT EXISTS apm_fragment_spans_events ( id INTEGER PRIMARY KEY AUTOINCREMENT,event_name TEXT,start_time INTEGER,duration INTEGER,fragment_id INTEGER, CONSTRAINT fragment_id FOREIGN KEY (fragment_id) REFERENCES apm_fragment_spans(id) ON DELETE CASCADE )")
    }

    private fun addFragmentSpansCounts(database: SQLiteDatabase) {
        // The name is null when the column already exists, which skips the ALTER below. For
        // example, a database that has fragment_spans_total_count but lacks the dropped count gets
        // only fragment_spans_dropped_count added.
        val totalCountColumn =
            if (DatabaseColumnUtils.columnExists(
                    database,
                    "apm_session_meta_data",
                    "fragment_spans_total_count"
                )
            ) {
                null
            } else {
                "fragment_spans_total_count"
            }
        if (totalCountColumn != null) {
            addSessionColumn(database, totalCountColumn)
        }

        val droppedCountColumn =
            if (DatabaseColumnUtils.columnExists(
                    database,
                    "apm_session_meta_data",
                    "fragment_spans_dropped_count"
                )
            ) {
                null
            } else {
                "fragment_spans_dropped_count"
            }
        if (droppedCountColumn != null) {
            addSessionColumn(database, droppedCountColumn)
        }
    }

    private fun addSessionColumn(database: SQLiteDatabase, columnName: String) {
        // For fragment_spans_total_count this yields "ALTER TABLE apm_session_meta_data ADD COLUMN
        // fragment_spans_total_count INTEGER DEFAULT 0", so existing rows read 0.
        val sql = String.format(
            "ALTER TABLE %s ADD COLUMN %s%s DEFAULT 0",
            "apm_session_meta_data",
            columnName,
            " INTEGER"
        )
        database.execSQL(sql)
    }

    private fun addUserModifiedColumns(database: SQLiteDatabase) {
        // Existing rows in both log tables read user_modified as 0, meaning false.
        database.execSQL("ALTER TABLE apm_network_log ADD COLUMN user_modified BOOLEAN DEFAULT  0")

        database.execSQL("ALTER TABLE dangling_apm_network_log ADD COLUMN user_modified BOOLEAN DEFAULT  0")
    }
}
