// Stand-in for io.reactivexport.functions.Function: a mapper that may throw, as RxJava's.
package io.reactivexport.functions;

public interface Function<T, R> {

    R apply(T t) throws Exception;
}
