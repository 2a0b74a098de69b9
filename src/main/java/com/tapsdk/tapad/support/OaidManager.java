/*
 * Obtains the device OAID and keeps it in memory and in the "OaidModel" PrefsStore under
 * "sp_oaid". prefetchOaid runs the lookup on a private single-thread scheduler: a reflective
 * helper is tried first, then OaidClient init and fetch with retries, while that thread blocks on
 * a latch, and any value found is persisted. getOaid never fetches: it reads memory, then prefs.
 * saveOaid lets outside code supply a value. fetchOaidAsync instead asks a provider taken from the
 * request on a new thread and passes its answer to the request without touching the cache.
 */
package com.tapsdk.tapad.support;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.identifier.OaidCallback;
import com.tapsdk.tapad.identifier.OaidProvider;
import com.tapsdk.tapad.identifier.request.OaidRequest;
import com.tapsdk.tapad.internal.prefs.PrefsStore;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.device.oaid.client.logging.OaidLogger;
import com.tapsdk.tapad.oaid.FetchTask;
import com.tapsdk.tapad.oaid.InitTask;
import com.tapsdk.tapad.oaid.OaidClient;
import com.tapsdk.tapad.oaid.OaidException;
import com.tapsdk.tapad.oaid.ResultUnwrapper;
import com.tapsdk.tapad.oaid.TaskSource;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class OaidManager {

    private static final String spKeyOaid = "sp_oaid";
    private static final String oaidModelName = "OaidModel";
    /**
     * Static and read at fetch time: true gives one client attempt, false gives three.
     */
    private static volatile boolean fastRequest = false;
    /**
     * A single thread means overlapping prefetchOaid calls run their blocking lookups one after
     * another.
     */
    private final Scheduler scheduler;
    private final OaidClient expClient;
    /**
     * Written from the scheduler thread and from Rx callbacks, and read by getOaid, hence
     * volatile.
     */
    private volatile String cachedOaid;

    private OaidManager() {
        cachedOaid = null;
        scheduler = Schedulers.from(Executors.newSingleThreadExecutor());
        expClient = new OaidClient();
    }

    public static void setFastRequest(boolean fastRequest) {
        OaidManager.fastRequest = fastRequest;
    }

    public static OaidManager getInstance() {
        return OaidHolder.instance;
    }

    /**
     * Without a provider it returns without calling the request at all; a result is relayed to the
     * request only, not cached.
     */
    private void runOaidCallback(final OaidRequest callback) {
        OaidProvider manufacturerReader = callback.getProvider();
        if (manufacturerReader == null) {
            return;
        }
        manufacturerReader.requestOaid(
                new OaidCallback() {
                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }

                    @Override
                    public void onOaid(String oaid) {
                        callback.onOaid(oaid);
                        TapADLogger.i("oaid_manufacturer:" + oaid);
                    }
                }
        );
    }

    /**
     * Emits what fetchOaidSync returns and turns any Throwable, Errors included, into onError.
     */
    private Observable<String> fetchOaid(PrefsStore oaidSp) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                try {
                    String oaid = fetchOaidSync(oaidSp);
                    emitter.onNext(oaid);
                    emitter.onComplete();
                } catch (Throwable e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * attemptCount lives in the instance and is never reset, so one instance covers a single retry
     * sequence. With maxRetries 2, the first and second errors each wait 100 ms and resubscribe,
     * and the third error is passed on; with 0, the first error is passed on.
     */
    static class RetryWithDelay implements Function<Observable<Throwable>, Observable<?>> {
        private final int maxRetries;
        private final int delayMillis;
        private int attemptCount;

        public RetryWithDelay(int maxRetries, int delay, TimeUnit timeUnit) {
            this.maxRetries = maxRetries;
            this.delayMillis = (int) timeUnit.toMillis(delay);
            this.attemptCount = 0;
        }

        @Override
        public Observable<?> apply(Observable<Throwable> throwableObservable) {
            return throwableObservable.flatMap(new Function<Throwable, ObservableSource<?>>() {
                @Override
                public ObservableSource<?> apply(final Throwable throwable) throws Exception {
                    if (++attemptCount <= maxRetries) {
                        OaidLogger.info("重试第 " + attemptCount + " 次, 等待 " + delayMillis + " 毫秒后重试");
                        // Each timer item makes retryWhen resubscribe to the whole init-then-fetch
                        // chain.
                        return Observable.timer(delayMillis, TimeUnit.MILLISECONDS);
                    }
                    return Observable.error(throwable);
                }
            });
        }
    }

    private Observable<String> createOaidObservable(Context context) {
        TaskSource<String> getOaidRunner = new TaskSource<>(new FetchTask<>(expClient, context));
        ResultUnwrapper<String> getOaidOnSubscribe = new ResultUnwrapper<String>(getOaidRunner);

        // A false init result becomes OaidException code 1000, which retryWhen handles like any
        // other error, so init is retried along with the fetch.
        return initOaidClient(context).flatMap(new Function<Boolean, ObservableSource<? extends String>>() {
            @Override
            public ObservableSource<? extends String> apply(Boolean initSuccess) throws Exception {
                if (initSuccess) {
                    return Observable.create(getOaidOnSubscribe);
                } else {
                    OaidException oaidError = new OaidException(1000, "OAID client init fail");
                    return Observable.error(oaidError);
                }
            }
        });
    }

    /**
     * The reflection source is tried first, and the client is used only when it yields nothing.
     * The calling thread waits on the latch until the client emits, fails or completes, or until
     * the client's own bounds for every attempt have passed. This runs only through
     * prefetchOaid, on the single-thread scheduler.
     */
    private String fetchOaidSync(PrefsStore spWriter) throws TimeoutException {
        // Starts empty so that a failure that even logging cannot report still returns "".
        String oaid = "";
        try {
            // readOaidFromReflection catches Exceptions itself; the outer catch adds Errors such
            // as ExceptionInInitializerError from loading the class.
            oaid = readOaidFromReflection();
        } catch (Exception | Error e) {
            try {
                TapADLogger.e(e.toString());
            } catch (Exception | Error e2) {
                return oaid;
            }
        }
        try {
            if (!TextUtils.isEmpty(oaid))
                cachedOaid = oaid;
            if (TextUtils.isEmpty(oaid)) {
                // 同步阻塞等待 ExpOAIDClient 返回 oaid
                final CountDownLatch latch = new CountDownLatch(1);
                TapADLogger.d("Get OAID through ExpOAIDClient");
                // Zero retries means a single attempt.
                int maxRetries = OaidManager.fastRequest ? 0 : 2;
                createOaidObservable(AppContextHolder.appContext).retryWhen(new RetryWithDelay(maxRetries, 100, TimeUnit.MILLISECONDS))
                        .subscribe(
                                new Consumer<String>() {
                                    @Override
                                    public void accept(String s) throws Exception {
                                        OaidLogger.info("The OAID configuration of media is complete:" + s);
                                        // Storing the value before counting down means the waiting
                                        // thread sees it once released.
                                        cachedOaid = s;
                                        latch.countDown();
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        // Error and completion both release the latch, so a failed
                                        // or empty fetch does not hold the thread until the
                                        // timeout.
                                        latch.countDown();
                                    }
                                },
                                new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        latch.countDown();
                                    }
                                });
                // Each attempt is bounded by the client's 300 ms init and 9100 ms fetch waits, and
                // the retry delay of 100 ms.
                latch.await((maxRetries + 1) * 9500L, TimeUnit.MILLISECONDS);
            }
            // Persists whatever source filled cachedOaid, provided it is non-empty; a client value
            // arriving after the latch timed out reaches memory but is not written here.
            if (spWriter != null && cachedOaid != null && cachedOaid.length() > 0) {
                spWriter.putString(spKeyOaid, cachedOaid);
            }
        } catch (Exception | Error e) {
        }

        // Returns only the reflection result, empty when the client supplied the value; that value
        // is visible through cachedOaid instead.
        return oaid;
    }

    /**
     * Loads a class by name at run time and calls its static getOAID(Context) with a null
     * receiver; when the class or method is absent, or the call fails, it logs and returns "".
     */
    private String readOaidFromReflection() {
        try {
            Class clazz = Class.forName("com.tds.tapdb.internal.OaidHelper");
            Method method = clazz.getDeclaredMethod("getOAID", Context.class);
            method.setAccessible(true);
            return (String) method.invoke(null, AppContextHolder.appContext);
        } catch (Exception e) {
            TapADLogger.e(e.getMessage());
            return "";
        }
    }

    public Observable<Boolean> initOaidClient(Context context) {
        // Each call builds a new init task over the shared client.
        TaskSource<Boolean> initRunner = new TaskSource<>(new InitTask<>(expClient, context));
        ResultUnwrapper<Boolean> initOnSubscribe = new ResultUnwrapper<Boolean>(initRunner);
        return Observable.create(initOnSubscribe);
    }

    public void warmUp() {
    }

    /**
     * Synchronized and non-blocking; a value found in prefs is copied into memory so later calls
     * skip prefs, and the result is null when neither source has been filled.
     */
    public synchronized String getOaid() {
        TapADLogger.d("Get oaid from memory begin");
        if (cachedOaid != null && cachedOaid.length() > 0) {
            TapADLogger.d("Get oaid from memory success: (cachedOaId " + cachedOaid + ")");
            return cachedOaid;
        }

        // PrefsStore is initialized lazily with the application context before any instance is
        // requested.
        if (!PrefsStore.isInitialized()) {
            PrefsStore.init(AppContextHolder.appContext);
        }
        PrefsStore oaidSp = PrefsStore.getInstance(oaidModelName);
        TapADLogger.d("Get oaid from sp begin");

        if (oaidSp != null) {
            TapADLogger.d("oaidSp not null");
            String oaidFromSp = oaidSp.getString(spKeyOaid, "");
            if (oaidFromSp != null && oaidFromSp.length() > 0) {
                cachedOaid = oaidFromSp;
                TapADLogger.d("Get oaid from sp success: (cachedOaId " + cachedOaid + ")");
                return cachedOaid;
            }
        }
        return cachedOaid;
    }

    public void saveOaid(String oaid) {
        // Null or empty input is ignored, so an empty value never overwrites a stored one.
        if (oaid == null || oaid.length() <= 0) {
            return;
        }
        this.cachedOaid = oaid;
        if (!PrefsStore.isInitialized()) {
            PrefsStore.init(AppContextHolder.appContext);
        }

        PrefsStore oaidSp = PrefsStore.getInstance(oaidModelName);

        if (oaidSp != null) {
            oaidSp.putString(spKeyOaid, oaid);
        }
    }

    /**
     * 使用异步线程获取OAID,您可以通过注册OAID获取结果回调获取相关数据
     */
    public void fetchOaidAsync(final OaidRequest callback) {
        // When the request already carries an OAID, the callback is never invoked.
        String allOaid = callback.getOaid();
        if (!TextUtils.isEmpty(allOaid)) {
            return;
        }
        // Each call starts its own thread, so the provider's requestOaid may block without
        // affecting the caller.
        Thread oaidThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        runOaidCallback(callback);
                    }
                }
        );
        oaidThread.start();
    }

    /**
     * Fire-and-forget: the result is used only through its side effects on cachedOaid and prefs.
     * The empty error consumer keeps RxJava from reporting an unhandled error.
     */
    public void prefetchOaid() {
        if (!PrefsStore.isInitialized()) {
            PrefsStore.init(AppContextHolder.appContext);
        }

        // May be null; fetchOaidSync checks for that before writing.
        PrefsStore oaidSp = PrefsStore.getInstance(oaidModelName);
        fetchOaid(oaidSp)
                .subscribeOn(scheduler)
                .subscribe(
                        new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Exception {
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                            }
                        });
    }

    static class OaidHolder {

        public static OaidManager instance = new OaidManager();
    }

}
