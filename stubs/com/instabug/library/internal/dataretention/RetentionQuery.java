// Stand-in for Instabug's retention query: the table and its (id, timestamp) rows.
package com.instabug.library.internal.dataretention;

import java.util.List;

public abstract class RetentionQuery {

    public abstract List getRows();

    public abstract String getTable();
}
