/*
 * Adapts a Task into an RxJava source. Each subscription clones the task, so every subscriber runs
 * its own copy. The copy is enqueued with a listener that routes success into OnceEmitter.tryEmit
 * and errors into emitError as an OaidException with the code and description.
 */
package com.tapsdk.tapad.oaid;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class TaskSource<T> implements ObservableOnSubscribe<OnceEmitter.Result<T>> {

    private final Task<T> task;

    public TaskSource(Task<T> task) {
        this.task = task;
    }

    @Override
    public void subscribe(final ObservableEmitter<OnceEmitter.Result<T>> emitter) throws Exception {
        Task<T> taskProxy = task.clone();
        final OnceEmitter<T> onceEmitter = new OnceEmitter<T>(emitter);
        taskProxy.enqueue(new TaskListener<T>() {
            @Override
            public void onSuccess(OnceEmitter.Result<T> result) {
                onceEmitter.tryEmit(result);
            }

            @Override
            public void onError(int code, String description) {
                onceEmitter.emitError(new OaidException(code, description));
            }
        });
    }
}
