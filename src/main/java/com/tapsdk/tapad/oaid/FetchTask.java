/*
 * Wraps OaidClient.fetchOaid as a Task: enqueue runs the fetch on the calling thread, which blocks
 * until the client calls back, and turns that callback into a TaskListener success or error.
 * Success needs code 0 and a non-empty OAID, which becomes the result value; anything else passes
 * the client's code and message to onError.
 */
package com.tapsdk.tapad.oaid;

import android.content.Context;

import com.tapsdk.tapad.device.oaid.client.logging.OaidLogger;
import com.tapsdk.tapad.internal.utils.ThreadUtils;

import java.lang.ref.WeakReference;

public class FetchTask<T> extends BaseTask<T> implements Task<T> {

    final OaidClient client;

    /**
     * Held weakly so a waiting task does not keep the Context alive; once the reference is
     * cleared, enqueue reports code 2003 without calling the client.
     */
    final WeakReference<Context> contextRef;

    public FetchTask(OaidClient client, Context context) {
        this.client = client;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public void enqueue(final TaskListener<T> listener) {
        OaidLogger.info("Fetch task enqueue:isMainThread（" + ThreadUtils.isMainThread() + "),threadId:" + Thread.currentThread().getId());
        // With a null listener, enqueue does nothing at all.
        if (null != listener) {
            if (contextRef.get() != null) {
                client.fetchOaid(new OaidClient.FetchCallback() {
                    @Override
                    public void onFetched(OaidResult result, String oaid) {
                        if (result.getCode() == 0 && oaid != null && oaid.length() > 0) {
                            OaidLogger.info("Fetch success onSuccess:" + oaid);
                            listener.onSuccess(new OnceEmitter.Result(result, oaid));
                        } else {
                            OaidLogger.info("Fetch error:(" + result.getCode() + "," + result.getMessage() + ")");
                            listener.onError(result.getCode(), result.getMessage());
                        }
                    }
                }, contextRef.get());
            } else {
                listener.onError(2003, "OAID client fetch timeout");
            }
        }
    }

    @Override
    public void cancel() {

    }

    @Override
    public Task<T> clone() {
        // Copies the client and whatever Context is still referenced; if that Context was already
        // cleared, the copy fails when enqueued.
        return new FetchTask<>(client, contextRef.get());
    }
}
