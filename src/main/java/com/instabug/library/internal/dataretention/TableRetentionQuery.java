/*
 * Query for one table that hands row reading to its owning RetentionQueries, using the stored id
 * and timestamp column names.
 */
package com.instabug.library.internal.dataretention;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.List;

class TableRetentionQuery extends RetentionQuery {

    final RetentionQueries owner;
    final String table;
    final String keyColumn;
    final String valueColumn;

    TableRetentionQuery(RetentionQueries owner, String table, String keyColumn, String valueColumn) {
        this.owner = owner;
        this.table = table;
        this.keyColumn = keyColumn;
        this.valueColumn = valueColumn;
    }

    /**
     * Hits the database on every call with no caching, so it belongs on a worker thread. Each call
     * returns a new list of the rows present at that moment.
     */
    @NonNull
    @WorkerThread
    @Override
    public List getRows() {
        return owner.queryRows(table, keyColumn, valueColumn);
    }

    @NonNull
    @Override
    public String getTable() {
        return table;
    }
}
