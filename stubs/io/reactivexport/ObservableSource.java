// Stand-in for io.reactivexport.ObservableSource: RxJava 3's ObservableSource under the shaded name.
package io.reactivexport;

public interface ObservableSource<T> extends io.reactivex.rxjava3.core.ObservableSource<T> {
}
