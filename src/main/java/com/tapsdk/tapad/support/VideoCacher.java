/*
 * Downloads an ad's first video into a local cache keyed by a hash of its URL plus the file name,
 * and sets adInfo.cachedVideoUri to the local path, or to "" on any skip or failure. The work runs
 * on the subscribing thread at subscription, and the map step changes and re-emits the same AdInfo
 * object. Each path emits exactly one string.
 */
package com.tapsdk.tapad.support;

import com.tapsdk.tapad.internal.storage.VideoCacheFiles;
import com.tapsdk.tapad.internal.utils.StringHashUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.utils.UrlUtils;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.MaterialInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VideoCacher {

    /**
     * 100 MiB, that is 104,857,600 bytes, compared against the Content-Length header.
     */
    private static final double MAX_VIDEO_BYTES = 100 * 1024 * 1024;

    public Observable<AdInfo> cacheVideo(AdInfo adInfo) {
        Observable<String> cacheResult = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                TapADLogger.d("CacheVideo Begin to cache video");
                MaterialInfo materialInfo = adInfo.materialInfo;
                // Material type 1 and material with no videos are never cached and yield "".
                if (materialInfo != null
                        && materialInfo.materialType != 1
                        && materialInfo.videoInfoList.size() != 0) {
                    String url = adInfo.materialInfo.videoInfoList.get(0).videoUrl;
                    String cacheName = UrlUtils.getFileName(url);
                    TapADLogger.d("CacheVideo  cache file name:" + cacheName);
                    // Any name containing "mp4" passes, e.g. "clip.mp4"; other names yield "".
                    if (cacheName.contains("mp4")) {
                        String hash = StringHashUtils.hash(url);
                        // An empty result means no cached copy; a non-empty one is reused without
                        // any network call.
                        String localCache = VideoCacheFiles.findCachedFile(hash, cacheName);
                        TapADLogger.e("CacheVideo check cache exists result:" + localCache);
                        if (localCache.length() <= 0) {
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .build();

                            Request request = new Request.Builder()
                                    .url(url)
                                    .build();
                            // Try-with-resources closes the response on every path, including the
                            // early return.
                            try (Response response = client.newCall(request).execute()) {
                                if (!response.isSuccessful() || response.body() == null) {
                                    TapADLogger.e("CacheVideo failed to download file:");
                                    emitter.onNext("");
                                } else {
                                    double length = 0;
                                    // A missing header leaves length at 0, which is rejected, so
                                    // responses without Content-Length are never cached.
                                    String fileLengthStr = response.header("Content-Length");
                                    if (fileLengthStr != null) {
                                        length = Double.parseDouble(fileLengthStr);
                                    }
                                    // For example, "104857600" passes while "104857601" is
                                    // refused.
                                    if (length <= 0 || length > MAX_VIDEO_BYTES) {
                                        TapADLogger.e("CacheVideo fail content length is " + (length == 0 ? 0 : "too large"));
                                        emitter.onNext("");
                                        emitter.onComplete();
                                        // The finally block still runs after this return; the
                                        // emitter ignores onComplete after the first, as it does
                                        // for the repeat at the end.
                                        return;
                                    }
                                    try {
                                        // The whole body is read into memory, bounded by the size
                                        // check above, before being written.
                                        String filePath = VideoCacheFiles.save(response.body().bytes(), hash, cacheName);
                                        TapADLogger.e("CacheVideo Cache success");
                                        emitter.onNext(filePath);
                                    } catch (IOException e) {
                                        TapADLogger.e("CacheVideo Cache fail " + e);
                                        emitter.onNext("");
                                    }
                                }
                            } catch (Throwable e) {
                                // Download or parsing failure: report an empty cache path
                                TapADLogger.e("CacheVideo failed to download file:" + e);
                                emitter.onNext("");
                            } finally {
                                emitter.onComplete();
                            }
                        } else {
                            emitter.onNext(localCache);
                        }
                    } else {
                        TapADLogger.e("CacheVideo Cache fail This File doesn't support cache");
                        emitter.onNext("");
                    }
                } else {
                    emitter.onNext("");
                }
                emitter.onComplete();
            }
        });
        return cacheResult.map(new Function<String, AdInfo>() {
                    @Override
                    public AdInfo apply(String s) throws Exception {
                        // An empty string here tells the caller there is no local video to play
                        // from.
                        adInfo.cachedVideoUri = s;
                        return adInfo;
                    }
                }
        );
    }
}
