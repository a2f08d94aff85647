// Stand-in for io.reactivexport.ObservableEmitter: the emitter side handed to ObservableOnSubscribe (backed by RxJava 3's).
package io.reactivexport;

/**
 * Has no onComplete, unlike RxJava's emitter.
 */
public interface ObservableEmitter<T> {

    void onNext(T value);

    void onError(Throwable error);
}
