// Stand-in for Instabug's shaded RxJava Observable (io.reactivexport): hands every operator on to RxJava 3.
package io.reactivexport;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivexport.functions.Consumer;
import io.reactivexport.functions.Function;
import io.reactivexport.functions.Predicate;

/**
 * Wraps an RxJava 3 Observable. Each operator calls the same RxJava operator and wraps what it
 * returns.
 */
public final class Observable<T> implements ObservableSource<T> {

    private final io.reactivex.rxjava3.core.Observable<T> rx;

    private Observable(io.reactivex.rxjava3.core.Observable<T> rx) {
        this.rx = rx;
    }

    public static <T> Observable<T> create(ObservableOnSubscribe<T> source) {
        // The emitter passed to the source has only onNext and onError, unlike RxJava's, so
        // sources made here can never signal completion.
        return new Observable<>(io.reactivex.rxjava3.core.Observable.create(e -> source.subscribe(new ObservableEmitter<T>() {
            @Override
            public void onNext(T value) {
                e.onNext(value);
            }

            @Override
            public void onError(Throwable error) {
                e.onError(error);
            }
        })));
    }

    public Observable<T> subscribeOn(Scheduler scheduler) {
        return new Observable<>(rx.subscribeOn(scheduler));
    }

    public Observable<T> observeOn(Scheduler scheduler) {
        return new Observable<>(rx.observeOn(scheduler));
    }

    public <R> Observable<R> map(Function<? super T, ? extends R> mapper) {
        return new Observable<>(rx.map(mapper::apply));
    }

    public <R> Observable<R> flatMap(Function<? super T, ? extends ObservableSource<? extends R>> mapper) {
        return new Observable<>(rx.flatMap(mapper::apply));
    }

    public Observable<T> filter(Predicate<? super T> predicate) {
        return new Observable<>(rx.filter(predicate::test));
    }

    public Disposable subscribe(Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        return rx.subscribe(onNext::accept, onError::accept);
    }

    @Override
    public void subscribe(Observer<? super T> observer) {
        rx.subscribe(observer);
    }
}
