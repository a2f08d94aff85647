// Stand-in for Instabug's retention row: a row's id column value and timestamp column value.
package com.instabug.library.internal.dataretention;

public class RetentionRow {

    private final ColumnValue idColumnValue;
    private final ColumnValue timestampColumnValue;

    public RetentionRow(ColumnValue idColumnValue, ColumnValue timestampColumnValue) {
        this.idColumnValue = idColumnValue;
        this.timestampColumnValue = timestampColumnValue;
    }

    public ColumnValue getIdColumnValue() {
        return idColumnValue;
    }

    public ColumnValue getTimestampColumnValue() {
        return timestampColumnValue;
    }
}
