// Stand-in for Instabug's schema helper: whether a table has a column.
package com.instabug.library.internal.storage.cache.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class DatabaseColumnUtils {

    private DatabaseColumnUtils() {
    }

    public static boolean columnExists(SQLiteDatabase db, String table, String column) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM pragma_table_info(?) WHERE name = ?", new String[]{table, column})) {
            return c.moveToFirst();
        }
    }
}
