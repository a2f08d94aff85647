// Stand-in for Instabug's feature event bus: an RxJava 3 subject carrying vote events to the feature screens.
package com.instabug.featuresrequest.eventbus;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;
import io.reactivexport.functions.Consumer;

public final class FeatureEventBus {

    private static final FeatureEventBus INSTANCE = new FeatureEventBus();

    private final Subject<Object> subject = PublishSubject.create().toSerialized();

    public static FeatureEventBus getInstance() {
        return INSTANCE;
    }

    public Disposable subscribe(Consumer<Object> consumer) {
        return subject.subscribe(consumer::accept);
    }

    public void post(Object event) {
        subject.onNext(event);
    }
}
