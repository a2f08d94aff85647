/*
 * Base type for one table's retention rule: a policy that supplies a duration and a query that
 * lists the table's rows. The create factory returns the implementation driven by a table name and
 * column names.
 */
package com.instabug.library.internal.dataretention;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

@Deprecated
public abstract class RetentionItem {

    public static RetentionItem create(String table, String idColumn, String timestampColumn, RetentionPolicy policy) {
        return new ConfiguredRetentionItem(table, idColumn, timestampColumn, policy);
    }

    public abstract RetentionPolicy getPolicy();

    @NonNull
    public abstract RetentionQuery createQuery();

    /**
     * Empty by default, which lets cleanRows delete every expired row of the table.
     */
    @NonNull
    public List getExtraItems() {
        return Collections.emptyList();
    }
}
