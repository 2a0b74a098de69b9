/*
 * Turns a stream of OnceEmitter.Result values into a stream of bare values by wrapping the
 * downstream emitter before subscribing the source to it. A result with code 0 passes its value on
 * through onNext. A null result, a null status, or any other code becomes an OaidException
 * carrying that code and message. After such an error the wrapper drops the source's later onError
 * and onComplete, so the onComplete that OnceEmitter sends right after onNext does not follow the
 * error downstream.
 */
package com.tapsdk.tapad.oaid;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Cancellable;

public class ResultUnwrapper<T> implements ObservableOnSubscribe<T> {

    private final ObservableOnSubscribe<OnceEmitter.Result<T>> source;

    public ResultUnwrapper(ObservableOnSubscribe<OnceEmitter.Result<T>> source) {
        this.source = source;
    }

    @Override
    public void subscribe(final ObservableEmitter<T> emitter) throws Exception {
        source.subscribe(new UnwrapEmitter<>(emitter));
    }

    /**
     * Only onNext, onError and onComplete forward anything; the disposal hooks do nothing, and
     * isDisposed always reports false.
     */
    private static class UnwrapEmitter<R> implements ObservableEmitter<OnceEmitter.Result<R>> {

        private final ObservableEmitter<R> downstream;

        private boolean terminated;

        public UnwrapEmitter(ObservableEmitter<R> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void setDisposable(Disposable disposable) {
        }

        @Override
        public void setCancellable(Cancellable cancellable) {
        }

        @Override
        public boolean isDisposed() {
            return false;
        }

        @Override
        public ObservableEmitter<OnceEmitter.Result<R>> serialize() {
            return null;
        }

        @Override
        public void onNext(OnceEmitter.Result<R> unwrapEmitterResult) {
            // For example, a result with code 2003 and message "OAID client fetch timeout" reaches
            // downstream as an OaidException with code 2003 and that message.
            if (unwrapEmitterResult == null || unwrapEmitterResult.result == null || unwrapEmitterResult.result.getCode() != 0) {
                terminated = true;
                try {
                    // These defaults apply when the wrapper itself or its status is null.
                    int code = -1;
                    String message = "未知错误";
                    if (unwrapEmitterResult != null && unwrapEmitterResult.result != null) {
                        code = unwrapEmitterResult.result.getCode();
                        message = unwrapEmitterResult.result.getMessage();
                    }
                    downstream.onError(new OaidException(code, message));
                } catch (Exception ignore) {
                }
            } else {
                downstream.onNext(unwrapEmitterResult.value);
            }
        }

        @Override
        public void onError(Throwable throwable) {
            if (!terminated) {
                downstream.onError(throwable);
            }
        }

        @Override
        public void onComplete() {
            if (!terminated) {
                downstream.onComplete();
            }
        }
    }
}
