// Stand-in for Instabug's database migration contract (one schema step applied in onUpgrade).
package com.instabug.library.internal.storage.cache.db.migrations;

import android.database.sqlite.SQLiteDatabase;

public interface Migration {

    void migrate(SQLiteDatabase database);
}
