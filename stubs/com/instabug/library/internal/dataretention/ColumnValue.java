// Stand-in for Instabug's column value: a column name and the value read from it.
package com.instabug.library.internal.dataretention;

public class ColumnValue {

    private final String columnName;
    private final Object value;

    public ColumnValue(String columnName, Object value) {
        this.columnName = columnName;
        this.value = value;
    }

    public String getColumnName() {
        return columnName;
    }

    public Object getValue() {
        return value;
    }
}
