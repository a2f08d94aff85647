// Stand-in for Instabug's network (sync) job: start() runs the job's work on the IO pool.
package com.instabug.library;

import com.instabug.library.util.threading.PoolProvider;

public abstract class InstabugNetworkJob {

    public void start() {
        PoolProvider.postIOTask(this::run);
    }

    protected abstract void run();
}
