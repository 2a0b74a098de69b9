/*
 * Loads an MSA OAID SDK by reflection and fetches the device OAID through it, reporting each
 * outcome as an OaidResult code. initOaid has to succeed first: it resolves the helper, listener
 * and supplier classes and sets up the certificate, and fetchOaid reads those fields. Both methods
 * submit a callable to one single-thread executor, so init and fetch work runs one at a time. Each
 * then blocks the calling thread on the Future with a timeout and calls the callback on that same
 * thread.
 */
package com.tapsdk.tapad.oaid;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.device.oaid.client.logging.OaidLogger;
import com.tapsdk.tapad.internal.tracker.experiment.entities.ExperimentResult;
import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class OaidClient {

    private static final String TAG = "ExpOAIDClient";

    /**
     * initialized is set only after class loading and certificate setup both pass, while
     * initAttempted is also set on failure; because the early return needs both, a failed init is
     * retried on the next call.
     */
    private boolean initialized = false;
    private boolean initAttempted = false;

    /**
     * Filled in by loadSdkClasses and read by fetchOaid; while helperClass is still null,
     * fetchOaid's reflective call throws and ends in code 2002.
     */
    private Class<?> helperClass;
    private Class<?> supplierClass;
    private Class<?> listenerClass;
    private Class<?> libraryClass;
    /**
     * Resolved only when the helper exposes InitCert(Context, String); null makes initCertificate
     * skip setup and report success.
     */
    private Method certInitMethod = null;

    /**
     * One worker thread runs all init and fetch callables in submission order, so fields written
     * by init are seen by a later fetch on that thread.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * OAID strings treated as invalid; a match is recorded as code 2005 and is not returned.
     */
    private List<String> invalidOaids = Arrays.asList("00000000-0000-0000-0000-000000000000", "0000000000000000000000000000000000000000000000000000000000000000", "00000-00000-00000-00000");

    /**
     * Shared instance returned by every successful or already-completed init.
     */
    public OaidResult noErrorResult = new OaidResult.Builder().withCode(0).withMessage("NO ERROR").build();

    /**
     * Reads ${packageName}.cert.pem from assets and hands it to the SDK's InitCert. An empty or
     * unreadable file returns false. A null return from InitCert counts as success, and only an
     * explicit false fails. Any exception, including a ClassCastException from a non-Boolean
     * return, also returns false.
     */
    private boolean initCertificate(Context context) {
        if (certInitMethod == null) {
            OaidLogger.info(TAG + " The currentVersion does not require configuration of certificates");
            return true;
        }

        try {
            OaidLogger.info(TAG + " Certificate configuration starts");

            String pemCert = loadPemFromAssets(context);

            if (TextUtils.isEmpty(pemCert)) {
                OaidLogger.error(TAG + " The certificate configuration is abnormal; Pls check certificate file name is ${packageName}.cert.pem and file is placed in the src/main/assets");
                return false;
            }
            Object ret = certInitMethod.invoke(null, context, pemCert);
            if (ret != null && !(Boolean) ret) {
                OaidLogger.error(TAG + " Failed to initialize the certificate, Pls check whether certificate information is corrected");
                return false;
            }
            OaidLogger.info(TAG + " certificate configuration successful");
            return true;
        } catch (Throwable t) {
            OaidLogger.error(TAG + " certificate configuration failed:unknown error");
            return false;
        }
    }

    /**
     * Maps an SDK return code to the text used as the 2001 message in fetchOaid; any unlisted code
     * gives an empty message.
     */
    private static String describeError(int code) {
        /*
         * 获取 oaid 出错后的描述信息
         *
         * 1008611：不支持的设备厂商
         * 1008612：不支持的设备，设备类型不匹配
         * 1008613：加载配置文件出错
         * 1008615：msa sdk 内部错误
         */

        switch (code) {
            case 1008612:
                return "UnSupported devices";
            case 1008611:
                return "Unsupported manufactures";
            case 1008613:
                return "Load certificate error.Pls confirm msa certificate";
            case 1008615:
                return "Call msa sdk error";
            default:
                return "";
        }
    }


    /**
     * Appends a newline after every line read, so a file without a trailing newline gains one. Any
     * failure, such as a missing asset, yields an empty string, which initCertificate treats as a
     * configuration error.
     */
    public static String loadPemFromAssets(Context context) {
        try {
            String fileName = context.getPackageName() + ".cert.pem";
            try (InputStream is = context.getAssets().open(fileName);
                 BufferedReader in = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    builder.append(line).append('\n');
                }
                return builder.toString();
            }
        } catch (Exception e) {
            TapADLogger.e("loadPemFromAssetFile failed");
            return "";
        }
    }


    /**
     * Tries three package layouts of the SDK's listener and supplier interfaces in turn and stops
     * at the first that fully resolves. It returns false when the helper class is missing, or when
     * every layout fails and the fallback below cannot complete.
     */
    private boolean loadSdkClasses(Context context) {
        OaidLogger.info(TAG + " prepare invoke");

        try {
            helperClass = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
        } catch (Throwable ignore) {
            OaidLogger.error("OAID Lack of Core Method");
            return false;
        }

        try { //加载证书方法,不需要加载证书则跳过
            certInitMethod = helperClass.getMethod("InitCert",
                    Context.class,
                    String.class
            );
        } catch (NoSuchMethodException e) {
            // don't need load cert
            OaidLogger.debug("don't need load cert");
        }

        try {
            // First layout: both interfaces come from com.bun.miitmdid.interfaces, and no JLibrary
            // entry call is made.
            listenerClass = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
            supplierClass = Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
            return true;
        } catch (Exception e1) {
            try {
                listenerClass = Class.forName("com.bun.supplier.IIdentifierListener");
                supplierClass = Class.forName("com.bun.supplier.IdSupplier");
                // JLibrary is resolved after the interface pair, so if that pair exists but
                // JLibrary does not, the search falls through to the next layout. Its entry init
                // runs before the OAID is fetched; a failing one falls through as well.
                libraryClass = Class.forName("com.bun.miitmdid.core.JLibrary");
                libraryClass.getDeclaredMethod("InitEntry", Context.class).invoke(null, context);
                return true;
            } catch (Exception e2) {
                try {
                    listenerClass = Class.forName("com.bun.miitmdid.core.IIdentifierListener");
                    supplierClass = Class.forName("com.bun.miitmdid.supplier.IdSupplier");
                    libraryClass = Class.forName("com.bun.miitmdid.core.JLibrary");
                    libraryClass.getDeclaredMethod("InitEntry", Context.class).invoke(null, context);
                    return true;
                } catch (Exception e3) {
                    // Reached only after all three layouts fail. The fields keep whatever earlier
                    // attempts assigned, so a JLibrary found by the second or third layout gets
                    // one more InitEntry call here. If that call throws, the load ends with false.
                    if (libraryClass != null) {// 获取 OAID 前的 JLibrary 初始化
                        try {
                            OaidLogger.info(TAG + "jLibrary 初始化");
                            Method jlibraryMethod = libraryClass.getDeclaredMethod("InitEntry", Context.class);
                            jlibraryMethod.invoke(null, context);
                        } catch (Throwable e) {
                            OaidLogger.error(TAG + "jLibrary 异常，当前版本暂时不支持获取 OAID");
                            return false;
                        }
                    }

                    // Uses the fields as earlier attempts left them, so classes resolved under
                    // different layouts can be combined and still pass this check.
                    boolean classNonExist = helperClass == null || listenerClass == null || supplierClass == null;

                    if (classNonExist) {
                        OaidLogger.error(TAG + " 请检查是否正确引入 MSA OAID SDK");
                    }

                    return !classNonExist;
                }
            }
        }
    }



    /**
     * Runs class loading and certificate setup on the executor and waits up to 300 ms. Results are
     * 0 for success, 1001 for missing classes, 1002 for a certificate problem, and 1003 for a
     * timeout. Code 1004 means the callable threw, for example because context was null.
     */
    public void initOaid(final InitCallback listener, final Context context) {
        Callable<OaidResult> callable = new Callable<OaidResult>() {
            @Override
            public OaidResult call() throws Exception {
                // These exceptions are thrown inside the callable, so they reach the waiting
                // caller wrapped in an ExecutionException.
                if (listener == null || context == null) {
                    String logMessage;
                    String reason;
                    if (listener == null) {
                        logMessage = TAG + " 请检查初始化的监听回调是否正确设置";
                        reason = "initListener is null";
                    } else {
                        logMessage = TAG + " 请检查 context 是否正确设置";
                        reason = "context is null";
                    }

                    OaidLogger.error(logMessage);
                    throw new RuntimeException(reason);
                }

                // Only a fully successful earlier init returns here; after a failure only
                // initAttempted is true, and loading runs again.
                if (initAttempted && initialized) {
                    OaidLogger.info(TAG + " no need to re-initialize");
                    return OaidClient.this.noErrorResult;
                }

                boolean loadClassOk = loadSdkClasses(context);

                // initialized stays false on both failure paths below, so the next call retries
                // from the start.
                if (!loadClassOk) {
                    initAttempted = true;
                    OaidLogger.error("ExpOAIDClient The MSA OAID SDK is Not imported into the project / UnSupported MSA OAID SDK version");
                    return new OaidResult.Builder().withCode(1001).withMessage("The MSA OAID SDK is Not imported into the project / UnSupported MSA OAID SDK version").build();
                }

                if (!initCertificate(context)) {
                    initAttempted = true;
                    return new OaidResult.Builder().withCode(1002).withMessage("The certificate configuration is abnormal; Pls check certificate file name is ${packageName}.cert.pem and file is placed in the src/main/assets").build();
                }

                initialized = true;
                initAttempted = true;
                return OaidClient.this.noErrorResult;
            }
        };

        Future<OaidResult> initTaskFuture = executor.submit(callable);
        try {
            // The 300 ms budget starts here and covers any time the callable spends queued behind
            // earlier work on the single worker, not only its own run.
            OaidResult oaidResult = initTaskFuture.get(300, TimeUnit.MILLISECONDS);
            listener.onInitialized(oaidResult);
        } catch (TimeoutException e) {
            OaidLogger.error("ExpOAIDClient initTask timed out");
            // cancel(true) interrupts the worker if the callable is running, or keeps it from
            // starting if it is still queued.
            initTaskFuture.cancel(true);
            listener.onInitialized(new OaidResult.Builder().withCode(1003).withMessage("OAID client init timeout").build());
        } catch (InterruptedException | ExecutionException e) {
            OaidLogger.error("ExpOAIDClient initTask failed " + e.getMessage());
            listener.onInitialized(new OaidResult.Builder().withCode(1004).withMessage("OAID client init interrupted").build());
        }
    }

    /**
     * Asks the SDK for the OAID through a dynamic proxy of its listener interface. The worker
     * waits up to 9000 ms for the callback, and the caller waits up to 9100 ms for the worker.
     * Results are 0 with the OAID, 2001 for a rejected SDK return code, 2002 for a reflection
     * failure or null return, and 2003 for a callback exception or outer timeout. 2004 means the
     * callable failed, 2005 means the OAID was invalid, and -1 means no callback came or it
     * carried no OAID.
     */
    public void fetchOaid(final FetchCallback listener, final Context context) {
        Callable<ExperimentResult<OaidResult, String>> callable = new Callable<ExperimentResult<OaidResult, String>>() {
            @Override
            public ExperimentResult<OaidResult, String> call() throws Exception {
                OaidLogger.info(TAG + " Fetch start");

                if (listener == null) {
                    String reason = "请检查获取 OAID 监听回调是否正确设置";
                    OaidLogger.error(TAG + ' ' + reason);
                    throw new RuntimeException("fetchOAIDListener is null");
                }

                // The latch passes completion from whichever thread the SDK calls back on to this
                // worker; oaidBuilder and result carry the callback's data across.
                final CountDownLatch latch = new CountDownLatch(1);
                final StringBuilder oaidBuilder = new StringBuilder();
                final OaidResult.Builder result = new OaidResult.Builder();
                // 初始化监听回调
                InvocationHandler invocationHandler = new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        OaidLogger.info(TAG + "MSA Fetch Callback " + method.getName() + " invoked");
                        try {
                            String oaid = "";
                            if ("OnSupport".equals(method.getName())) {
                                // When the device reports no support, oaid stays empty, but the
                                // latch is still released below.
                                boolean supported = (Boolean) args[0];
                                if (supported) {
                                    Method getOAID = supplierClass.getDeclaredMethod("getOAID");
                                    oaid = (String) getOAID.invoke(args[1]);
                                    OaidLogger.info(TAG + " MSA Fetch OAID Result_1:" + oaid);
                                }
                            } else if ("onSupport".equals(method.getName())) {
                                Method getOAID = supplierClass.getDeclaredMethod("getOAID");
                                oaid = (String) getOAID.invoke(args[0]);
                                OaidLogger.info(TAG + " MSA Fetch OAID Result_2:" + oaid);
                            }
                            // Either support callback releases the latch. A null or empty OAID (or
                            // no support) leaves oaidBuilder empty, so the task ends with code -1.
                            if (oaid != null && oaid.length() > 0) {
                                if (!invalidOaids.contains(oaid)) {
                                    oaidBuilder.append(oaid);
                                } else {
                                    result.withCode(2005).withMessage("OAID client fetch result is invalid");
                                }
                            }
                            // equalsIgnoreCase matches both OnSupport and onSupport, so either
                            // callback shape releases the latch.
                            if ("OnSupport".equalsIgnoreCase(method.getName())) {
                                latch.countDown();
                            }
                        } catch (Throwable e) {
                            result.withCode(2003).withMessage("OAID client fetch timeout");
                            latch.countDown();
                        }
                        return null;
                    }
                };

                try {
                    OaidLogger.info(TAG + " Call MSA Interface(InitSdk) to Fetch OAID");

                    // InitSdk takes the context, a boolean flag and the listener proxy, and
                    // returns a status code; the OAID itself comes back through the proxy, which
                    // is built with the context's class loader.
                    Method initSdk = helperClass.getDeclaredMethod("InitSdk",
                            Context.class,
                            boolean.class,
                            listenerClass);
                    Object nativeRet = initSdk.invoke(null,
                            context,
                            true,
                            Proxy.newProxyInstance(context.getClassLoader(),
                                    new Class<?>[]{listenerClass},
                                    invocationHandler));
                    if (nativeRet == null) {
                        OaidLogger.error(TAG + " 获取 OAID 接口返回值出错:无返回值");
                        result.withCode(2002).withMessage("MSA interface error");
                        return ExperimentResult.create(result.build(), "");
                    }
                    // A non-Integer return throws ClassCastException here, which the catch below
                    // turns into code 2002.
                    int ret = (int) nativeRet;
                    // Only these two return codes go on to the wait; any other value ends with
                    // 2001 and the describeError text as message.
                    if (1008614 != ret && 1008610 != ret) {
                        OaidLogger.error(TAG + " 获取 OAID 接口返回值出错:错误的返回值:" + ret);
                        latch.countDown();
                        result.withCode(2001).withMessage(describeError(ret));
                        return ExperimentResult.create(result.build(), "");
                    }
                } catch (Throwable e) {
                    OaidLogger.error(TAG + " 获取 OAID 接口反射方法报错:" + e);
                    latch.countDown();
                    result.withCode(2002).withMessage("MSA interface error");
                    return ExperimentResult.create(result.build(), "");
                }
                // released is false on timeout. Code 0 is set only when the latch was released and
                // a valid OAID was collected; a rejected OAID keeps code 2005.
                boolean released = latch.await(9000, TimeUnit.MILLISECONDS);
                if (released && oaidBuilder.length() > 0) {
                    result.withCode(0).withMessage("NO ERROR");
                }
                return ExperimentResult.create(result.build(), oaidBuilder.toString());
            }
        };

        Future<ExperimentResult<OaidResult, String>> fetchFuture = executor.submit(callable);
        try {
            // Like init's wait, the 9100 ms counts from this call and includes any time queued
            // behind earlier work. first carries the status and second the OAID string.
            ExperimentResult<OaidResult, String> result = fetchFuture.get(9100, TimeUnit.MILLISECONDS);
            listener.onFetched(result.first, result.second);
        } catch (TimeoutException e) {
            OaidLogger.error(TAG + " fetchTask timed out");
            fetchFuture.cancel(true);
            listener.onFetched(new OaidResult.Builder().withCode(2003).withMessage("OAID client fetch timeout").build(), "");
        } catch (InterruptedException | ExecutionException e) {
            OaidLogger.error(TAG + " fetchTask failed " + e.getMessage());
            listener.onFetched(new OaidResult.Builder().withCode(2004).withMessage("OAID client fetch interrupted").build(), "");
        }
    }

    public interface InitCallback {
        void onInitialized(OaidResult result);
    }

    public interface FetchCallback {
        void onFetched(OaidResult result, String oaid);
    }

    public boolean isInitialized() {
        return initialized;
    }
}
