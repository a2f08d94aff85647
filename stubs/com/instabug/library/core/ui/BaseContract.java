// Stand-in for Instabug's MVP contract: a view hands out its context object (the fragment).
package com.instabug.library.core.ui;

public interface BaseContract {

    interface View<V> {
        V getViewContext();
    }
}
