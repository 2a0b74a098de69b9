/*
 * Robolectric tests for the ad support code against a local HTTP server. The server answers from a
 * data file and serves files from a temporary folder. Its base address goes into the api.base.url
 * system property, which setUp sets and tearDown clears, so each test talks to a fresh server. The
 * config tests build AdConfigManager through its private constructor, so every instance starts
 * with no cache. The other tests cover VideoCacher's download and reuse of mp4 files, and
 * UninstalledAdStore's save, load and clear.
 */
package com.tapsdk.tapad.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.AdFiles;
import com.tapsdk.tapad.internal.flags.FeatureFlagStore;
import com.tapsdk.tapad.internal.tracker.experiment.parcel.ParcelUtils;
import com.tapsdk.tapad.internal.utils.HostWhitelist;
import com.tapsdk.tapad.model.entities.AdConfiguration;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.MaterialInfo;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;
import com.tapsdk.tapad.model.entities.VideoInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Set before anything under test reads the app context.
        AppContextHolder.appContext = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port. Files the tests write into the temporary folder
        // are what the videos' /files/ URLs fetch.
        server = new StandInServer(0, new File("stubs/standin/data.json"), folder.getRoot());
        System.setProperty("api.base.url", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("api.base.url");
    }

    private static AdConfigManager freshManager() throws Exception {
        // A new instance each time, so one test's cached configuration can't carry into another.
        Constructor<AdConfigManager> constructor = AdConfigManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @Test
    public void fetchesCachesAndAppliesTheConfiguration() throws Exception {
        // Media 2000's configuration carries no flags, so the store has no whitelist.
        Field flags = FeatureFlagStore.class.getDeclaredField("flags");
        // FeatureFlagStore is a shared singleton, so its map is emptied by reflection to drop
        // flags that earlier tests may have stored.
        flags.setAccessible(true);
        ((Map<?, ?>) flags.get(FeatureFlagStore.getInstance())).clear();
        AdConfigManager plain = freshManager();
        // What the fetch emits must equal what the manager then caches, and media 2000's entry
        // gives a 1500 ms splash timeout.
        assertEquals(plain.fetchConfigAsync(new TapAdConfig(2000)).blockingFirst(), plain.getCachedConfig());
        assertEquals(1500, plain.getSplashTimeoutMillis());

        AdConfigManager manager = freshManager();
        // Before any fetch, the getters give their defaults, with -1 as the timeout.
        assertEquals("", manager.getHorizontalDefaultImageUrl());
        assertEquals(-1, manager.getSplashTimeoutMillis());

        AdConfiguration config = manager.fetchConfigAsync(new TapAdConfig(1000)).blockingFirst();
        assertEquals(config, manager.getCachedConfig());
        assertEquals("https://img.example/default-horizontal.png", manager.getHorizontalDefaultImageUrl());
        assertEquals("https://img.example/default-vertical.png", manager.getVerticalDefaultImageUrl());
        assertEquals(3000, manager.getSplashTimeoutMillis());
        // Fetching media 1000 also fills the shared flag store and the host whitelist from that
        // configuration.
        assertEquals(Integer.valueOf(3), FeatureFlagStore.getInstance().get("reward_retry_times", Integer.class, 0));
        assertEquals("full_screen", FeatureFlagStore.getInstance().get("splash_style", String.class, ""));
        assertTrue(HostWhitelist.getInstance().contains("img.example"));
    }

    @Test
    public void anUnknownMediaIdGivesTheError() throws Exception {
        // An id with no entry on the server makes the fetch end with this error instead of
        // emitting.
        freshManager().fetchConfigAsync(new TapAdConfig(42)).test().assertError(NullPointerException.class);
    }

    @Test
    public void threeServerErrorsMarkTheApiAbnormal() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        // A separate server on a free port answers every request with 503, and the length -1 means
        // no body is sent.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        System.setProperty("api.base.url", "http://127.0.0.1:" + failing.getAddress().getPort());
        try {
            AdConfigManager manager = freshManager();
            for (int i = 0; i < 4; i++) {
                // Four fetches but only three requests reach the server: after the third failure
                // the manager stops calling the API.
                manager.fetchConfigAsync(new TapAdConfig(1000)).test().assertError(NullPointerException.class);
            }
            assertEquals(3, requests.get());
        } finally {
            failing.stop(0);
        }
    }

    private AdInfo videoAd(String name) {
        // One video served by the local server from the temporary folder, and a fixed app download
        // URL.
        return new AdInfo(new MaterialInfo(2, Collections.singletonList(
                new VideoInfo(server.baseUrl() + "/files/" + name))), "https://apps.example/game.apk");
    }

    @Test
    public void cachesTheFirstMp4AndReusesIt() throws Exception {
        // The written bytes are compared byte for byte with the cached copy below.
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        Files.write(folder.newFile("clip.mp4").toPath(), video);
        String path = new VideoCacher().cacheVideo(videoAd("clip.mp4")).blockingFirst().cachedVideoUri;
        assertArrayEquals(video, Files.readAllBytes(new File(path).toPath()));

        // With the server stopped, a second cacher must still give the same path, so the file
        // comes from the cache and is not downloaded again.
        server.stop();
        assertEquals(path, new VideoCacher().cacheVideo(videoAd("clip.mp4")).blockingFirst().cachedVideoUri);
    }

    @Test
    public void refusesANonMp4OrAFailedDownload() throws Exception {
        Files.write(folder.newFile("clip.webm").toPath(), new byte[]{1, 2, 3});
        // A file that isn't mp4 and a file the server doesn't have both end the same way, with no
        // error emitted.
        assertEquals("", new VideoCacher().cacheVideo(videoAd("clip.webm")).blockingFirst().cachedVideoUri);
        assertEquals("", new VideoCacher().cacheVideo(videoAd("missing.mp4")).blockingFirst().cachedVideoUri);
    }

    @Test
    public void storesTheUninstalledAdUntilItsAppIsInstalled() throws Exception {
        AdInfo ad = videoAd("clip.mp4");
        // The ad is stored encoded; the array comparison below checks it equals Base64 over
        // ParcelUtils.marshall of the same record.
        UninstalledAdStore.save(new UninstalledAdInfo(ad));
        UninstalledAdInfo loaded = UninstalledAdStore.load();
        assertEquals(ad.appDownloadUrl, loaded.adInfo.appDownloadUrl);
        assertEquals(ad.materialInfo.videoInfoList.get(0).videoUrl, loaded.adInfo.materialInfo.videoInfoList.get(0).videoUrl);
        assertArrayEquals(ParcelUtils.marshall(new UninstalledAdInfo(ad)),
                Base64.decode(UninstalledAdStore.loadEncoded(), Base64.DEFAULT));

        // The downloaded file holds this app's own package, which is installed.
        File apk = AdFiles.getDownloadFile(AppContextHolder.appContext, ad);
        // The parent directory may not exist yet, and Files.copy fails without it.
        apk.getParentFile().mkdirs();
        Files.copy(new File("target/generated-resources/resources.ap_").toPath(), apk.toPath());
        // load checks installation each time it runs, so a saved ad stops being returned once its
        // app counts as installed.
        assertNull(UninstalledAdStore.load());

        // clear removes the stored record itself, so even the raw encoded value is gone
        // afterwards.
        UninstalledAdStore.clear();
        assertNull(UninstalledAdStore.loadEncoded());
    }
}
