/*
 * Delivers at most one result to an RxJava ObservableEmitter, using its own AtomicInteger value as
 * the state. The constructor moves the state from pending to requested. tryEmit claims requested
 * by switching to terminated and then sends onNext followed by onComplete. emitError forces
 * terminated and sends onError, and exceptions thrown by the downstream emitter are swallowed in
 * both paths.
 */
package com.tapsdk.tapad.oaid;

import io.reactivex.ObservableEmitter;

import java.util.concurrent.atomic.AtomicInteger;

public class OnceEmitter<T> extends AtomicInteger {

    private static final long UNSET = Long.MIN_VALUE;

    private static final int STATE_PENDING = 0;

    private static final int STATE_REQUESTED = 1;

    private static final int STATE_EMITTED = 2;

    private static final int STATE_TERMINATED = 3;

    private final ObservableEmitter<? super Result<T>> emitter;

    private long requested = UNSET;

    public OnceEmitter(ObservableEmitter<? super Result<T>> emitter) {
        this.emitter = emitter;
        initRequest();
    }

    /**
     * Runs from the constructor while requested still holds UNSET, so it always sets requested and
     * moves the state from pending to requested.
     */
    private void initRequest() {
        boolean unset;
        synchronized (this) {
            unset = requested == UNSET;
        }
        if (unset) {
            requested = Integer.MAX_VALUE;
            compareAndSet(STATE_PENDING, STATE_REQUESTED);
        }
    }

    private void emitNext(Result<T> result) {
        try {
            emitter.onNext(result);
            emitter.onComplete();
        } catch (Exception ignore) {
        }
    }

    void emitError(Throwable error) {
        set(STATE_TERMINATED);
        try {
            emitter.onError(error);
        } catch (Exception ignore) {
        }
    }

    /**
     * Compare-and-set loop over the state. From requested, the first caller wins and emits. A
     * later call finds terminated, matches neither branch, and after eleven passes (count 0
     * through 10) sends an error instead.
     */
    void tryEmit(Result<T> result) {
        int count = 0;
        while (true) {
            int open = get();
            if (open == STATE_PENDING) {
                if (compareAndSet(STATE_PENDING, STATE_EMITTED)) {
                    break;
                }
            } else if (open == STATE_REQUESTED) {
                if (compareAndSet(STATE_REQUESTED, STATE_TERMINATED)) {
                    emitNext(result);
                    break;
                }
            }
            if (count >= 10) {
                emitError(new Throwable("unexpected error status"));
                break;
            }
            count++;
        }
    }

    public static class Result<T> {

        public final OaidResult result;

        public final T value;

        public Result(OaidResult result) {
            this(result, null);
        }

        public Result(OaidResult result, T value) {
            this.result = result;
            this.value = value;
        }
    }
}
