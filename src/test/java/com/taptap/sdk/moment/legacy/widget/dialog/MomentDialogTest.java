/*
 * Drives MomentDialog in Robolectric as its web page and its host game would. setUp builds an
 * activity, registers a local broadcast receiver that records each action with its params, and
 * signs out so each test starts without an account. show opens the dialog with a client id, a URL
 * suffix and optional data JSON. The page side sends handler messages through the JavaScript
 * bridge and reads replies from the last evaluated script. Tests cover lifecycle events, the
 * offline error dialog, view and data handlers, saving an image on long press from a
 * StandInServer, and the file chooser round trip.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.taptap.sdk.kit.internal.TapTapKit;
import com.taptap.sdk.login.api.LoginService;
import com.taptap.sdk.moment.R;
import com.taptap.sdk.moment.legacy.utils.SimpleLocalBroadcastManager;
import com.taptap.sdk.moment.legacy.widget.JavaScriptBridgeWebView;
import com.taptap.sdk.servicemanager.ServiceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MomentDialogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<Activity> controller;
    private Activity activity;
    private MomentDialog dialog;
    private JavaScriptBridgeWebView web;
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Records the action plus the params map's toString, for example
     * disappear.moment.taptap.action{} when there are no params. Map order is not fixed, which is
     * why one assertion accepts two orders.
     */
    private final SimpleLocalBroadcastManager.Receiver game = new SimpleLocalBroadcastManager.Receiver() {
        @Override
        public void onReceive(String action, Map<String, String> params) {
            broadcasts.add(action + params);
        }
    };

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        TapTapKit.init(activity);
        SimpleLocalBroadcastManager.getInstance().registerReceiver(game);
        ((LoginService) ServiceManager.getService(LoginService.class)).logout();
    }

    @After
    public void tearDown() {
        SimpleLocalBroadcastManager.getInstance().unregisterReceiver(game);
    }

    /**
     * url_extra follows the client id in the loaded URL, as the first test shows; data may be
     * null.
     */
    private void show(String data) {
        dialog = new MomentDialog();
        Bundle arguments = new Bundle();
        arguments.putString("client_id", "demo-client");
        arguments.putString("url_extra", "feed");
        arguments.putString("data", data);
        dialog.setArguments(arguments);
        dialog.show(activity.getFragmentManager(), "moment");
        activity.getFragmentManager().executePendingTransactions();
        idle();
        web = dialog.getView().findViewById(R.id.webview);
    }

    /** Plays the page: calls the handler and gives the message that the page got back last. */
    private JSONObject page(String handler, Object data) throws Exception {
        send(handler, data);
        return lastSent();
    }

    private void send(String handler, Object data) throws Exception {
        // putOpt leaves data out when it is null, so handlers can be called without arguments.
        JSONObject message = new JSONObject().put("handlerName", handler).put("callbackId", "cb").putOpt("data", data);
        ((JavaScriptBridgeWebView.NativeBridge) shadowOf(web).getJavascriptInterface(JavaScriptBridgeWebView.NATIVE_INTERFACE))
                .send(message.toString());
        idle();
    }

    private JSONObject lastSent() throws Exception {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // 25 is the length of "_handleMessageFromNative(". The quoted JSON literal is unquoted by
        // wrapping it as the value of m.
        String quoted = js.substring(js.indexOf("_handleMessageFromNative(") + 25, js.lastIndexOf(");"));
        return new JSONObject(new JSONObject("{\"m\":" + quoted + "}").getString("m"));
    }

    private void setNetwork(boolean online) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // Online means an active, connected Wi-Fi network; offline means no active network at all.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void showsThePageAndTellsItOfTheLifecycle() throws Exception {
        show(null);
        assertTrue(dialog.getDialog().isShowing());
        // The URL is the moment base followed by the client id and url_extra.
        assertEquals("https://moment-cn.example/moment/demo-client/feed", shadowOf(web).getLastLoadedUrl());

        // Stopping the activity tells the page enterBackground, and starting it again sends
        // enterForeground.
        controller.pause().stop();
        assertEquals("enterBackground", lastSent().getString("handlerName"));
        controller.start();
        assertEquals("enterForeground", lastSent().getString("handlerName"));

        shadowOf(web).setCanGoBack(true);
        // When the web view has history, back() goes back in it and reports that it handled the
        // press.
        assertTrue(dialog.back());
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        dialog.dismiss();
        activity.getFragmentManager().executePendingTransactions();
        idle();
        // Dismissal tells the game through a disappear broadcast with no params.
        assertTrue(broadcasts.contains("disappear.moment.taptap.action{}"));
    }

    @Test
    public void offlineTheNetworkErrorDialogRefreshesClosesAndGoesAwayOnceOnline() throws Exception {
        setNetwork(false);
        show(null);
        // If the network is offline when the dialog is shown, it raises a NetworkErrorDialog.
        NetworkErrorDialog error = (NetworkErrorDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        // The positive button reloads the page once; the negative button closes both the error
        // dialog and the moment dialog.
        error.findViewById(android.R.id.button1).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        error.findViewById(android.R.id.button2).performClick();
        idle();
        assertFalse(error.isShowing());
        assertFalse(dialog.isAdded());

        show(null);
        error = (NetworkErrorDialog) ShadowDialog.getLatestDialog();
        setNetwork(true);
        // Coming back online, a connectivity broadcast hides the error and sends
        // networkStateChanged with state 1 to the page.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(error.isShowing());
        assertEquals("networkStateChanged", lastSent().getString("handlerName"));
        assertEquals(1, lastSent().getJSONObject("data").getInt("state"));
    }

    @Test
    public void theViewHandlersActOnTheDialog() throws Exception {
        show(null);
        View loading = dialog.getView().findViewById(R.id.loading);
        View close = dialog.getView().findViewById(R.id.close);
        page("loadComplete", null);
        // loadComplete hides the loading view; INVISIBLE keeps its space in the layout.
        assertEquals(View.INVISIBLE, loading.getVisibility());
        // The close button stays hidden for the given duration. After the main looper is idled for
        // 500 ms it is visible again.
        page("hideCloseButton", new JSONObject().put("duration", 500));
        assertEquals(View.INVISIBLE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, close.getVisibility());
        page("clearCache", null);
        assertTrue(shadowOf(web).wasClearCacheCalled());

        String link = "https://links.example/post/1";
        // The link travels Base64-encoded in the to parameter, and the started activity's data is
        // the link itself.
        page("openBrowser", "tapitk://browser/external?to=" + Base64.encodeToString(link.getBytes(), Base64.NO_WRAP));
        assertEquals(Uri.parse(link), shadowOf(activity).getNextStartedActivity().getData());

        // allowUrls entries are regular expressions. put replaces url on the same object, so both
        // openUrl calls share the allow lists.
        JSONObject open = new JSONObject().put("allowProtocols", new JSONArray().put("https"))
                .put("allowUrls", new JSONArray().put("https://inner\\.example/.*"));
        // A URL matching the allowed protocol and pattern opens InnerBrowserDialog; one that does
        // not goes to SecurityJumpAlert.
        page("openUrl", open.put("url", "https://inner.example/rules"));
        assertTrue(activity.getFragmentManager().findFragmentByTag(InnerBrowserDialog.TAG) instanceof InnerBrowserDialog);
        page("openUrl", open.put("url", "https://elsewhere.example/"));
        assertTrue(activity.getFragmentManager().findFragmentByTag("SecurityJumpAlert") instanceof SecurityJumpAlert);

        page("alert", new JSONObject().put("title", "Delete?").put("content", "Really").put("positive", "Yes").put("negative", "No"));
        Alert alert = (Alert) activity.getFragmentManager().findFragmentByTag(Alert.TAG);
        alert.getView().findViewById(android.R.id.button1).performClick();
        idle();
        // The positive click answers the page's alert call with positive set to onPositive.
        assertEquals("onPositive", lastSent().getJSONObject("responseData").getString("positive"));

        // bindTapAccount and getTapToken both fail with no xdsdk, but under different keys: err
        // and error.
        assertEquals("{\"err\":\"no xdsdk\"}", page("bindTapAccount", null).getString("responseData"));
        assertEquals("no xdsdk", new JSONObject(page("getTapToken", null).getString("responseData")).getString("error"));

        // closeMoment with state 2 broadcasts publish_fail carrying the message, then dismisses
        // the dialog.
        page("closeMoment", new JSONObject().put("state", 2).put("message", "offline"));
        idle();
        assertTrue(broadcasts.contains("publish_fail.moment.taptap.action{message=offline}"));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void theDataHandlersAnswerThePage() throws Exception {
        // Sent sticky so the dialog can read it whenever it asks: level 40 of scale 100, charging.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        File image = folder.newFile("shot.png");
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4, 5, 6});
        show(new JSONObject().put("image_paths", new JSONArray().put(image.getPath())).put("title", "Hi").toString());

        JSONObject device = new JSONObject(page("getDeviceInfo", null).getString("responseData"));
        assertEquals(40, device.getInt("BATTERY_LEVEL"));
        // Charging shows up as BATTERY_STATUS 1.
        assertEquals(1, device.getInt("BATTERY_STATUS"));
        assertEquals("4.5.3", device.getString("VN"));

        // Signed out, getAccessToken gives an error object; after loginByTap it returns the same
        // token JSON that loginByTap answered with.
        assertEquals("failed", new JSONObject(page("getAccessToken", null).getString("responseData")).getString("err"));
        String token = page("loginByTap", null).getString("responseData");
        assertTrue(new JSONObject(token).has("access_token"));
        assertEquals(token, page("getAccessToken", null).getString("responseData"));

        JSONObject config = page("getMomentConfig", null).getJSONObject("responseData");
        assertEquals(Base64.encodeToString("Hi".getBytes(), Base64.NO_WRAP), config.getString("title"));
        // Each picked image gets an id, which is what getFileData takes.
        String id = config.getJSONArray("images").getJSONObject(0).getString("id");
        String chunk = page("getFileData", new JSONObject().put("id", id).put("offset", 4).put("limit", 3))
                .getJSONObject("responseData").getString("data");
        // Offset 4 with limit 3 skips the first four bytes and returns 1, 2 and 3.
        assertEquals(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP), chunk);

        page("reportError", "token expired");
        page("sendSceneEventCallback", "share");
        idle();
        // reportError becomes an auth_denied broadcast with error access_denied and the given
        // message; both map orders are accepted.
        assertTrue(broadcasts.contains("auth_denied.moment.taptap.action{error=access_denied, message=token expired}")
                || broadcasts.contains("auth_denied.moment.taptap.action{message=token expired, error=access_denied}"));
        // sendSceneEventCallback forwards its string as the event param.
        assertTrue(broadcasts.contains("scene_event.moment.taptap.action{event=share}"));
    }

    @Test
    public void aLongPressSavesTheImageAndToastsThePage() throws Exception {
        Files.write(folder.newFile("pic.png").toPath(), new byte[]{1, 2, 3});
        // The server serves files from the temporary folder, so pic.png exists and none.png does
        // not.
        StandInServer server = new StandInServer(0, new File("stubs/standin/data.json"), folder.getRoot());
        try {
            show(null);
            assertEquals("success", longPress(server.baseUrl() + "/files/pic.png").getString("type"));
            // The saved picture lands in the public Pictures directory.
            assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles().length);
            JSONObject failed = longPress(server.baseUrl() + "/files/none.png");
            assertEquals("fail", failed.getString("type"));
            // A missing file gives a fail toast with this message.
            assertEquals("Could not save the picture", failed.getString("message"));
        } finally {
            server.stop();
        }
    }

    private JSONObject longPress(String url) throws Exception {
        // Evaluating an empty script replaces what the shadow last recorded, so the wait below
        // sees only the toast for this press.
        web.evaluateJavascript("", null);
        send("longClick", new JSONObject().put("url", url));
        // The save completes later, so this polls for up to 5 s, sleeping 20 ms and idling the
        // main looper each round, until a toast script appears.
        long end = System.currentTimeMillis() + 5000;
        while (!shadowOf(web).getLastEvaluatedJavascript().contains("toast") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        // The toast's data holds its type and, on failure, a message.
        return lastSent().getJSONObject("data");
    }

    @Test
    public void theFileChooserAnswersThePage() {
        show(null);
        // A one-slot array lets the anonymous callback hand back the chosen URIs.
        final Uri[][] chosen = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/png"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        // The chooser is started for result as an ACTION_CHOOSER intent, and the dialog is hidden
        // while it is open.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertFalse(dialog.isShowing());
        // Returning RESULT_OK with a data URI under FILE_CHOOSER_RESULT_CODE passes that URI to
        // the page's callback as its first element.
        dialog.onActivityResult(MomentDialog.FILE_CHOOSER_RESULT_CODE, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(Uri.parse("content://media/1"), chosen[0][0]);
    }
}
