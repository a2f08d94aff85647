/*
 * Reads the id and timestamp of every row in a table and wraps them as RetentionRow values. It
 * also creates table queries that call back into this reader.
 */
package com.instabug.library.internal.dataretention;

import android.database.Cursor;

import androidx.annotation.NonNull;

import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;
import com.instabug.library.util.InstabugSDKLogger;

import java.util.ArrayList;
import java.util.List;

public class RetentionQueries {

    @NonNull
    final List queryRows(String table, String keyColumn, String valueColumn) {
        SQLiteDatabaseWrapper db = DatabaseManager.getInstance().openDatabase();

        String[] projection = {
                keyColumn,
                valueColumn
        };

        Cursor c = null;
        List rows = new ArrayList();

        try {
            c = db.query(table, projection, null, null, null, null, null);
            if (c != null && c.getCount() > 0) {
                int idColumn = c.getColumnIndex(keyColumn);
                int timestampIndexColumn = c.getColumnIndex(valueColumn);
                while (c.moveToNext()) {

                    String id = c.getString(idColumn);
                    long timestamp = c.getLong(timestampIndexColumn);

                    ColumnValue idColumnValue = new ColumnValue(keyColumn, id);
                    ColumnValue timestampColumnValue = new ColumnValue(valueColumn, timestamp);

                    RetentionRow row = new RetentionRow(idColumnValue, timestampColumnValue);

                    rows.add(row);
                }
            }
        } catch (Exception e) {
            InstabugSDKLogger.e("IBG-Core", "DB query failed: ", e);
        } finally {
            // The cursor and the database are closed on every path, after the rows have already
            // been copied into the list.
            if (c != null) c.close();
            db.close();
        }

        return rows;
    }

    /**
     * Each query keeps this instance as its owner and reads the table again on every getRows call.
     */
    public RetentionQuery newQuery(String table, String idColumn, String timestampColumn) {
        return new TableRetentionQuery(this, table, idColumn, timestampColumn);
    }
}
