/*
 * Robolectric tests for the OAID path. They cover OaidManager's prefetch, save, retry and
 * provider-based fetch, and OaidClient's refusal of unusable ids. The tests set an id through
 * ANDROID_ID and expect it back as the OAID. OaidManager is a singleton kept across tests, and it
 * stores its value in the OaidModel preferences under sp_oaid.
 */
package com.tapsdk.tapad.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.identifier.OaidCallback;
import com.tapsdk.tapad.identifier.OaidProvider;
import com.tapsdk.tapad.identifier.request.OaidRequest;
import com.tapsdk.tapad.internal.prefs.PrefsStore;
import com.tapsdk.tapad.oaid.OaidClient;
import com.tapsdk.tapad.oaid.OaidResult;

import io.reactivex.Observable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OaidManagerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = context;
    }

    private void setAndroidId(String id) {
        // Robolectric keeps Settings.Secure in memory, so each call changes the id that the code
        // under test reads next.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void prefetchKeepsTheDeviceOaidAndSaveOaidReplacesIt() throws Exception {
        setAndroidId("4f1c2a9e-oaid");
        OaidManager manager = OaidManager.getInstance();
        manager.prefetchOaid();
        long end = System.currentTimeMillis() + 5000;
        // prefetchOaid works in the background, so the test polls every 20 ms for up to 5 seconds
        // instead of checking at once.
        while (manager.getOaid() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("4f1c2a9e-oaid", manager.getOaid());
        assertEquals("4f1c2a9e-oaid", PrefsStore.getInstance("OaidModel").getString("sp_oaid", ""));

        // saveOaid replaces the value both in memory and in preferences before it returns.
        manager.saveOaid("saved-oaid");
        assertEquals("saved-oaid", manager.getOaid());
        assertEquals("saved-oaid", PrefsStore.getInstance("OaidModel").getString("sp_oaid", ""));
    }

    @Test
    public void anAllZeroOaidAndAMissingOneAreRefused() {
        setAndroidId("00000000-0000-0000-0000-000000000000");
        final AtomicReference<OaidResult> result = new AtomicReference<>();
        final AtomicReference<String> oaid = new AtomicReference<>();
        OaidClient client = new OaidClient();
        // initOaid must report code 0 before any fetch.
        client.initOaid(r -> assertEquals(0, r.getCode()), context);
        client.fetchOaid(new OaidClient.FetchCallback() {
            @Override
            public void onFetched(OaidResult r, String id) {
                result.set(r);
                oaid.set(id);
            }
        }, context);
        // fetchOaid answers before it returns, since the result is read right after the call; for
        // the id set above the test expects code 2005 and no id.
        assertEquals(2005, result.get().getCode());
        assertEquals("", oaid.get());

        // A device without an id reports no support, and the fetch ends at once.
        setAndroidId("");
        long start = System.currentTimeMillis();
        // The id and the code are joined into one string so one assertion checks both.
        client.fetchOaid((r, id) -> oaid.set(id + r.getCode()), context);
        // The fetch must return well within 5 seconds, so it doesn't wait for an id that isn't
        // there.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals("-1", oaid.get());
    }

    @Test
    public void retriesTwiceInNormalModeAndNotInFastMode() {
        // Each pair holds the retries allowed and the subscriptions expected: 2 retries give 3
        // attempts, and 0 retries give 1.
        int[][] retriesAndAttempts = {{2, 3}, {0, 1}};
        for (int[] pair : retriesAndAttempts) {
            final AtomicInteger attempts = new AtomicInteger();
            // doOnSubscribe counts attempts because retryWhen subscribes again for each retry; the
            // 1 ms delay keeps the test quick.
            Observable.error(new IllegalStateException("no oaid"))
                    .doOnSubscribe(d -> attempts.incrementAndGet())
                    .retryWhen(new OaidManager.RetryWithDelay(pair[0], 1, TimeUnit.MILLISECONDS))
                    .test()
                    .awaitDone(5, TimeUnit.SECONDS)
                    .assertError(IllegalStateException.class);
            assertEquals(pair[1], attempts.get());
        }
    }

    /**
     * Records the first answer, an oaid or an error, and opens its latch. The fields are volatile
     * because the answer may arrive on another thread than the one that waits.
     */
    private static class Request implements OaidRequest {
        final CountDownLatch answered = new CountDownLatch(1);
        final String oaid;
        final OaidProvider provider;
        volatile String got;
        volatile Exception error;

        Request(String oaid, OaidProvider provider) {
            this.oaid = oaid;
            this.provider = provider;
        }

        public OaidProvider getProvider() { return provider; }
        public String getOaid() { return oaid; }
        public void onOaid(String id) { got = id; answered.countDown(); }
        public void onError(Exception e) { error = e; answered.countDown(); }
    }

    @Test
    public void fetchOaidAsyncAsksTheRequestsProvider() throws Exception {
        // With no oaid on the request, the manager asks the provider and passes its answer on to
        // onOaid.
        Request ok = new Request(null, callback -> callback.onOaid("provider-oaid"));
        OaidManager.getInstance().fetchOaidAsync(ok);
        assertTrue(ok.answered.await(5, TimeUnit.SECONDS));
        assertEquals("provider-oaid", ok.got);

        // A provider error reaches onError with its message unchanged.
        Request failing = new Request("", callback -> callback.onError(new IllegalStateException("denied")));
        OaidManager.getInstance().fetchOaidAsync(failing);
        assertTrue(failing.answered.await(5, TimeUnit.SECONDS));
        assertEquals("denied", failing.error.getMessage());

        final AtomicInteger asked = new AtomicInteger();
        // When the request already carries an oaid, the provider is never asked and no answer
        // comes within 200 ms.
        Request known = new Request("known", callback -> asked.incrementAndGet());
        OaidManager.getInstance().fetchOaidAsync(known);
        assertFalse(known.answered.await(200, TimeUnit.MILLISECONDS));
        assertEquals(0, asked.get());
    }
}
