package com.galsavan.superrecord.util;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * 应用内事件总线。
 * One subject for the whole app. post may be called from any thread; subscribers of
 * toObservable receive events on the main thread.
 */
public class EventBus {

    private static final EventBus instance = new EventBus();

    // The serialized wrapper lets worker threads and the main thread post at the same time.
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    private EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }

    /**
     * Sends the event to every current subscriber of its type. Nothing is kept for later
     * subscribers.
     */
    public void post(Object event) {
        bus.onNext(event);
    }

    /**
     * Events of the given type only. Events wait in a buffer until the main thread takes them,
     * so a burst of posts is not lost.
     */
    public <T> Observable<T> toObservable(Class<T> eventType) {
        return bus.ofType(eventType)
                .onBackpressureBuffer()
                .observeOn(AndroidSchedulers.mainThread());
    }
}
