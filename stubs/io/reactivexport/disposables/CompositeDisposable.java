// Stand-in for io.reactivexport.disposables.CompositeDisposable: hands on to RxJava 3's CompositeDisposable.
package io.reactivexport.disposables;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Hands each call to a private RxJava 3 CompositeDisposable.
 */
public final class CompositeDisposable {

    private final io.reactivex.rxjava3.disposables.CompositeDisposable rx = new io.reactivex.rxjava3.disposables.CompositeDisposable();

    public boolean add(Disposable disposable) {
        return rx.add(disposable);
    }

    public boolean isDisposed() {
        return rx.isDisposed();
    }

    public void dispose() {
        rx.dispose();
    }
}
