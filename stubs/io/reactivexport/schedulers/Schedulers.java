// Stand-in for io.reactivexport.schedulers.Schedulers: RxJava 3's schedulers.
package io.reactivexport.schedulers;

import io.reactivex.rxjava3.core.Scheduler;

/**
 * Returns RxJava 3's io scheduler.
 */
public final class Schedulers {

    private Schedulers() {
    }

    public static Scheduler io() {
        return io.reactivex.rxjava3.schedulers.Schedulers.io();
    }
}
