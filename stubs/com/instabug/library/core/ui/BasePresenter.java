// Stand-in for Instabug's MVP base presenter: holds its view weakly.
package com.instabug.library.core.ui;

import java.lang.ref.WeakReference;

public abstract class BasePresenter {

    protected final WeakReference view;

    public BasePresenter(BaseContract.View view) {
        this.view = new WeakReference<>(view);
    }

    public void onDestroy() {
    }
}
