/*
 * Receives a task's outcome: a wrapped result on success, or an error code.
 */
package com.tapsdk.tapad.oaid;

public interface TaskListener<T> {

    void onSuccess(OnceEmitter.Result<T> result);

    void onError(int code, String description);
}
