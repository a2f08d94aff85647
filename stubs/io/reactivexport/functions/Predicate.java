// Stand-in for io.reactivexport.functions.Predicate: a filter test that may throw, as RxJava's.
package io.reactivexport.functions;

public interface Predicate<T> {

    boolean test(T t) throws Exception;
}
