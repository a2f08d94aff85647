/*
 * Adds a BOOLEAN user_modified column with a default of 0 to network_logs. It returns early when
 * that column already exists, so a rerun does nothing.
 */
package com.instabug.library.internal.storage.cache.db.migrations

import android.database.sqlite.SQLiteDatabase
import com.instabug.library.internal.storage.cache.db.DatabaseColumnUtils

internal class NetworkLogsMigration : Migration {

    override fun migrate(db: SQLiteDatabase) {
        if (DatabaseColumnUtils.columnExists(db, "network_logs", "user_modified")) {
            return
        }
        db.execSQL("ALTER TABLE network_logs ADD COLUMN user_modified  BOOLEAN DEFAULT 0")
    }
}
