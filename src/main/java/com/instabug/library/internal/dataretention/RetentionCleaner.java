/*
 * Deletes expired rows from each configured table. For every item it reads id and timestamp pairs
 * through the item's query and checks each row's age against the policy duration. It then deletes
 * each expired row, matched by both its id and its timestamp. The work runs inline through
 * cleanAll or is posted to the IO pool through scheduleCleanup.
 */
package com.instabug.library.internal.dataretention;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;
import com.instabug.library.util.threading.PoolProvider;

import java.util.Iterator;
import java.util.List;

@Deprecated
public class RetentionCleaner {

    private final List items;

    public RetentionCleaner(@NonNull List items) {
        this.items = items;
    }

    /**
     * Items are processed one after another, and an exception from one item stops all the items
     * after it.
     */
    public void cleanAll() {
        for (RetentionItem item : (List<RetentionItem>) items) {
            cleanItem(item);
        }
    }

    public void scheduleCleanup() {
        PoolProvider.postIOTask(new CleanupTask(this));
    }

    @VisibleForTesting
    void cleanItem(RetentionItem item){

        RetentionQuery query = item.createQuery();

        // The duration is in milliseconds, because isExpired compares it with millisecond
        // timestamps.
        long duration = item.getPolicy().getDuration();

        cleanQuery(query, duration, item.getExtraItems());
    }

    @VisibleForTesting
    void cleanQuery(RetentionQuery query, long keepForMillis, List extraItems) {
        cleanRows(query.getTable(), query.getRows(), keepForMillis, extraItems);
    }

    @VisibleForTesting
    void cleanRows(String tableName, List rows, long keepForMillis, List extraItems) {

        for (RetentionRow row : (List<RetentionRow>) rows) {
            // Every deleted row opens and closes its own database and transaction.
            if (isExpired(row, keepForMillis) && !isRetained(row, extraItems)){
                deleteRow(tableName, row);
            }
        }
    }

    @VisibleForTesting
    void deleteRow(String tableName, RetentionRow row) {

        SQLiteDatabaseWrapper db = DatabaseManager.getInstance().openDatabase();

        // Example: with columns id and ts this gives "id = ? AND ts = ?". Matching on the
        // timestamp as well leaves alone any row whose timestamp changed after it was read.
        String whereClause = row.getIdColumnValue().getColumnName() + " = ? AND " + row.getTimestampColumnValue().getColumnName() + " = ?";

        String[] whereConditions = new String[] {
                (String) row.getIdColumnValue().getValue(),
                ((Long) row.getTimestampColumnValue().getValue()).toString()
        };

        try {
            db.beginTransaction();
            db.delete(tableName, whereClause, whereConditions);
            db.setTransactionSuccessful();
        } finally {
            // Ending the transaction and closing the database happen even when delete throws.
            db.endTransaction();
            db.close();
        }
    }

    @VisibleForTesting
    boolean isExpired(RetentionRow row, long keepForMillis) {
        final long today = System.currentTimeMillis();
        // A timestamp of 0 never expires; Cursor.getLong returns 0 for a NULL cell.
        if (((Long) row.getTimestampColumnValue().getValue()) == 0) {
            return false;
        }
        // Example: keeping 7 days means 604,800,000 ms. A row stamped 8 days ago has an age of
        // 691,200,000 ms and expires, while a row exactly 7 days old stays because the test is
        // strictly greater.
        return today - ((Long) row.getTimestampColumnValue().getValue()) > keepForMillis;
    }

    @VisibleForTesting
    boolean isRetained(RetentionRow row, List extraItems) {
        Iterator iterator = extraItems.iterator();
        // a non-empty list of extra items is not handled and fails
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
        // With the empty default list from RetentionItem, no row is retained, so every expired row
        // is deleted.
        return false;
    }
}
