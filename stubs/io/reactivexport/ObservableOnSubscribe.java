// Stand-in for io.reactivexport.ObservableOnSubscribe: the source body of Observable.create.
package io.reactivexport;

public interface ObservableOnSubscribe<T> {

    void subscribe(ObservableEmitter<T> emitter) throws Exception;
}
