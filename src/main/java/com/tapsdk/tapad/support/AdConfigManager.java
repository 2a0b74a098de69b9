/*
 * Fetches the SDK's global ad configuration from the network once, keeps it in memory, and serves
 * the default image URLs and splash timeout from that copy. queryAdConfigurationSync does the work
 * under the object's lock: it returns the cached copy when there is one, and otherwise posts the
 * media id and SDK version, stores the response data, copies its feature flags into
 * FeatureFlagStore and refreshes HostWhitelist from the "net_host_whitelist" flag.
 * fetchConfigAsync defers the same call until subscription. After three 5xx responses the manager
 * stops calling the network and keeps answering with whatever it has cached, which may be null.
 */
package com.tapsdk.tapad.support;

import com.tapsdk.tapad.ApiClientFactory;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.flags.FeatureFlagStore;
import com.tapsdk.tapad.internal.network.ApiClient;
import com.tapsdk.tapad.internal.network.ResponseBean;
import com.tapsdk.tapad.internal.network.exception.HttpStatusException;
import com.tapsdk.tapad.internal.network.reflect.TypeReference;
import com.tapsdk.tapad.internal.utils.HostWhitelist;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdConfiguration;
import com.tapsdk.tapad.model.entities.FeatureFlag;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigManager {

    /**
     * Counts 5xx responses since the last request that returned without an HttpStatusException;
     * the third one sets apiAbnormal.
     */
    private final AtomicInteger failureCount = new AtomicInteger(0);

    private volatile boolean apiAbnormal = false;

    /**
     * Volatile so that the unsynchronized getters see a value written inside the synchronized
     * query.
     */
    private volatile AdConfiguration cachedConfig = null;

    private AdConfigManager() {
    }

    public static AdConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Nothing is fetched until subscription, and the query then runs on the subscribing thread;
     * its checked exceptions become onError, and a null result also reaches the subscriber as an
     * error because RxJava 2 emitters reject null.
     */
    public Observable<AdConfiguration> fetchConfigAsync(
            TapAdConfig adConfig
    ) {
        return Observable.create(new ObservableOnSubscribe<AdConfiguration>() {
            @Override
            public void subscribe(ObservableEmitter<AdConfiguration> emitter) throws Exception {
                emitter.onNext(queryAdConfigurationSync(adConfig));
                emitter.onComplete();
            }
        });
    }

    /**
     * Returns null until a fetch has produced data.
     */
    public AdConfiguration getCachedConfig() {
        return cachedConfig;
    }

    public String getHorizontalDefaultImageUrl() {
        if (cachedConfig != null) {
            return cachedConfig.defaultImages.horizontalDefaultImageInfo.imageUrl;
        }
        return "";
    }

    public String getVerticalDefaultImageUrl() {
        if (cachedConfig != null) {
            return cachedConfig.defaultImages.verticalDefaultImageInfo.imageUrl;
        }
        return "";
    }

    /**
     * The value -1 lets callers tell "no configuration yet" apart from any configured timeout.
     */
    public long getSplashTimeoutMillis() {
        if (cachedConfig != null) {
            return cachedConfig.splashTimeoutDurationInMillis;
        }
        return -1;
    }

    /**
     * Synchronized so that concurrent first calls do not both hit the network; a caller that waits
     * here finds the cache filled and returns it. IOException and JSONException are not caught and
     * go straight to the caller.
     */
    public synchronized AdConfiguration queryAdConfigurationSync(
            TapAdConfig adConfig
    ) throws IOException, JSONException, HttpStatusException {
        TapADLogger.d("queryAdConfigurationSync");
        // Nothing clears this flag, so once it is set, every later call skips the network
        // and returns the current cache.
        if (apiAbnormal) {
            TapADLogger.e("configuration api is abnormal");
        } else {
            if (cachedConfig != null) {
                TapADLogger.d("configuration got from memory cache");
                return cachedConfig;
            } else {
                ApiClient networkClient = ApiClientFactory.getInstance().getClient("TapAdSDK");

                Map<String, String> queryParameter = new HashMap<>();
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "text/plain; charset=utf-8");

                JSONObject requestBodyIfNeeded = new JSONObject();
                requestBodyIfNeeded.put("media_id", adConfig.mMediaId);
                requestBodyIfNeeded.put("version", "3.16.3.45");
                requestBodyIfNeeded.put("version_code", 31603045);

                try {
                    ResponseBean<AdConfiguration> response = networkClient
                            .request(
                                    new TypeReference<ResponseBean<AdConfiguration>>() {
                                    },
                                    "/sdk-config/global_config",
                                    queryParameter,
                                    headers,
                                    requestBodyIfNeeded
                            );

                    // When the response or its data is null, the cache stays null so the next call
                    // tries the network again, yet the failure count below is still reset.
                    if (response != null && response.data != null) {
                        cachedConfig = response.data;
                        // Flags are stored before the whitelist is read, so the lookup below sees
                        // the flag from this same response; without that flag the default "[]"
                        // gives an empty whitelist.
                        if (cachedConfig.featureFlags != null && cachedConfig.featureFlags.flags.size() > 0) {
                            applyFeatureFlags(cachedConfig.featureFlags.flags);
                        }
                        String whitelistJson = FeatureFlagStore.getInstance().get("net_host_whitelist", String.class, "[]");
                        // A flag value that is not a JSON array throws JSONException here, after
                        // the cache is already set, so later calls return the cache without
                        // rebuilding the whitelist.
                        JSONArray jsonArray = new JSONArray(whitelistJson);
                        HostWhitelist.getInstance().update(jsonArray);
                        TapADLogger.d("configuration fetched from network success");
                    }
                    failureCount.set(0);
                } catch (HttpStatusException networkError) {
                    TapADLogger.e("configuration fetched from network fail status code:" + networkError.statusCode);
                    // Only 500–599 counts: for example 503, 502 and then 500 on three calls sets
                    // the flag on the third, while a 404 neither counts nor resets.
                    if (networkError.statusCode >= 500 && networkError.statusCode < 600 && failureCount.addAndGet(1) >= 3) {
                        apiAbnormal = true;
                    }
                }

                // After a caught HTTP error this is whatever was cached before, null on a first
                // failure.
                return cachedConfig;
            }
        }
        return cachedConfig;
    }

    /**
     * A value that parses as an int is stored as an Integer and anything else as a String, so "30"
     * becomes 30 while "1.5" stays "1.5"; entries whose name or value is empty are skipped.
     */
    private void applyFeatureFlags(List<FeatureFlag> flags) {
        for (int i = 0; i < flags.size(); i++) {
            FeatureFlag flag = flags.get(i);
            if (flag.name.length() > 0 && flag.value.length() > 0) {
                try {
                    int num = Integer.parseInt(flag.value);
                    FeatureFlagStore.getInstance().put(flag.name, num);
                } catch (Exception e) {
                    FeatureFlagStore.getInstance().put(flag.name, flag.value);
                }
            }
        }
    }

    /**
     * The singleton is created when this holder class is first loaded, on the first getInstance
     * call, and the JVM's class initialization makes that creation thread-safe.
     */
    static class InstanceHolder {

        public static AdConfigManager instance = new AdConfigManager();
    }
}
