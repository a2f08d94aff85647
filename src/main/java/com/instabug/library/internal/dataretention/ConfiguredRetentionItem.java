/*
 * Retention item defined by a table name, an id column, a timestamp column and a policy. Each
 * createQuery call builds a fresh query that reads exactly those two columns from that table.
 */
package com.instabug.library.internal.dataretention;

import androidx.annotation.NonNull;

class ConfiguredRetentionItem extends RetentionItem {
    /**
     * keyColumn holds the row id and valueColumn the timestamp that is compared against the policy
     * duration.
     */
    final String table;
    final String keyColumn;
    final String valueColumn;
    final RetentionPolicy policy;

    ConfiguredRetentionItem(String table, String keyColumn, String valueColumn, RetentionPolicy policy) {
        this.table = table;
        this.keyColumn = keyColumn;
        this.valueColumn = valueColumn;
        this.policy = policy;
    }

    @Override
    public RetentionPolicy getPolicy() {
        return policy;
    }

    @NonNull
    @Override
    public RetentionQuery createQuery() {
        return new RetentionQueries().newQuery(table, keyColumn, valueColumn);
    }
}
