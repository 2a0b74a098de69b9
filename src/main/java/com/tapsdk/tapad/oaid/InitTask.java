/*
 * Wraps OaidClient.initOaid as a Task: enqueue blocks the calling thread on the client's init and
 * then reports the outcome to the listener. Code 0 becomes a success whose value is true; any
 * other code goes to onError with the result's code and message.
 */
package com.tapsdk.tapad.oaid;

import android.content.Context;

import com.tapsdk.tapad.device.oaid.client.logging.OaidLogger;
import com.tapsdk.tapad.internal.utils.ThreadUtils;

import java.lang.ref.WeakReference;

public class InitTask<T> extends BaseTask<T> implements Task<T> {

    final OaidClient client;

    /**
     * Weak so the task does not hold the Context; once it is cleared, enqueue reports code 1000
     * without touching the client.
     */
    final WeakReference<Context> contextRef;

    public InitTask(OaidClient client, Context context) {
        this.client = client;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public void enqueue(final TaskListener<T> listener) {
        OaidLogger.info("Init task enqueue:isMainThread（" + ThreadUtils.isMainThread() + "),threadId:" + Thread.currentThread().getId());
        // With a null listener nothing runs.
        if (null != listener) {
            if (contextRef.get() != null) {
                client.initOaid(new OaidClient.InitCallback() {
                    @Override
                    public void onInitialized(OaidResult result) {
                        Boolean success = false;
                        if (result.getCode() == 0) {
                            success = true;
                        }
                        if (success) {
                            OaidLogger.info("Init success");
                            listener.onSuccess(new OnceEmitter.Result(result, success));
                        } else {
                            OaidLogger.info("Init fail");
                            listener.onError(result.getCode(), result.getMessage());
                        }
                    }
                }, contextRef.get());
            } else {
                listener.onError(1000, "OAID client init fail");
            }
        }
    }

    @Override
    public void cancel() {

    }

    @Override
    public Task<T> clone() {
        // A fresh copy for each subscription; it shares the client, so the client's init flags
        // carry over between copies.
        return new InitTask<>(client, contextRef.get());
    }
}
