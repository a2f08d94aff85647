// Stand-in for io.reactivexport.functions.Consumer: a callback that may throw, as RxJava's.
package io.reactivexport.functions;

public interface Consumer<T> {

    void accept(T t) throws Exception;
}
