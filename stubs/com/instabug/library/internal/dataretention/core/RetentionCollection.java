// Stand-in for Instabug's retention item collection: keeps the items it is given.
package com.instabug.library.internal.dataretention.core;

import java.util.Collection;

public class RetentionCollection implements RetentionItemSet {

    private final Collection items;

    public RetentionCollection(Collection items) {
        this.items = items;
    }
}
