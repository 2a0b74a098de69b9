/*
 * Shows a full-screen dialog fragment whose JavaScript-bridge WebView loads a page built from the
 * moment host URL, the client id and an extra path taken from the fragment arguments. The bridge
 * handlers registered in initWebView turn page calls into native work: close-button and loading
 * changes, external or inner browsers, local file data, device info, broadcasts and token
 * requests. Changes to views are posted as messages to ForumHandler. Two receivers push network
 * and battery changes into the page; they are registered during view creation and unregistered in
 * onDestroyView. File chooser requests go out through startActivityForResult and end in
 * onActivityResult, which completes whichever WebView callback was stored.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil;
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil;
import com.taptap.sdk.moment.R;
import com.taptap.sdk.moment.TapMomentInternal;
import com.taptap.sdk.moment.legacy.utils.ActivityUtils;
import com.taptap.sdk.moment.legacy.utils.DeviceUtils;
import com.taptap.sdk.moment.legacy.utils.LongClickHandler;
import com.taptap.sdk.moment.legacy.utils.ScreenHelper;
import com.taptap.sdk.moment.legacy.utils.SimpleLocalBroadcastManager;
import com.taptap.sdk.moment.legacy.utils.Utils;
import com.taptap.sdk.moment.legacy.utils.notch.NotchTools;
import com.taptap.sdk.moment.legacy.widget.AndroidBug5497Workaround;
import com.taptap.sdk.moment.legacy.widget.FilePicker;
import com.taptap.sdk.moment.legacy.widget.JavaScriptBridgeWebView;
import com.taptap.sdk.moment.legacy.widget.JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler;
import com.taptap.sdk.moment.legacy.widget.JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback;
import com.taptap.sdk.moment.legacy.widget.TTMGifView;
import com.taptap.sdk.moment.wrapper.AccessTokenUtils;
import com.taptap.sdk.moment.wrapper.MomentHostUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MomentDialog extends DialogFragment {

  /**
   * Request code for the file chooser; onActivityResult uses it to route the result to the stored
   * WebView upload callback.
   */
  public static final int FILE_CHOOSER_RESULT_CODE = 10000;
  /**
   * Message codes for ForumHandler; each one toggles the close button or loading view, or clears
   * WebView cache and cookies, on the handler's thread.
   */
  private static final int HIDE_CLOSE = 16;
  private static final int SHOW_CLOSE = 17;
  private static final int HIDE_LOADING = 20;
  private static final int SHOW_LOADING = 21;
  //清除webview缓存
  private static final int CLEAR_CACHE = 32;
  // 长按保存图片到本地
  private static final int ON_LONG_CLICK_SAVE_IMAGE = 1;
  // 请求打开WebView代码
  private static final int OPEN_WEB_VIEW_FRAGMENT_REQUEST_CODE = 10001;
  /**
   * Created in onViewCreated, so bridge handlers check it for null before posting; onDestroy
   * clears its pending messages.
   */
  private ForumHandler handler;
  private String clientId = "";
  private JavaScriptBridgeWebView mWebView;
  private ImageButton close;
  private String baseUrl;
  private TTMGifView loading;
  private NetworkErrorDialog networkErrorDialog;
  private boolean isNotch = false;
  private FrameLayout root;
  /**
   * Appended verbatim after the client id segment of the loaded URL; it may be null when the
   * arguments omit it.
   */
  String urlExtra;
  private Locale locale;
  private NetworkReceiver networkReceiver;
  private DeviceInfoReceiver deviceInfoReceiver;
  private WebViewJavascriptBridgeResponseCallback callback;
  private FilePicker filePicker;
  /**
   * One-shot task set by setResultCallback and posted to the WebView on the next onActivityResult,
   * then cleared.
   */
  private Runnable afterResultRunnable;

  //判断是否选择文件
  private boolean isRequestFile = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Arguments supply the client id, an optional Locale used for the LANG device field, the URL
    // suffix and optional JSON that enables the FilePicker-backed handlers.
    Bundle bundle = getArguments();
    if (bundle != null) {
      clientId = bundle.getString("client_id");
      if (bundle.getSerializable("locale") != null) {
        locale = (Locale) bundle.getSerializable("locale");
      }
      baseUrl = MomentHostUtils.getMomentUrl();
      urlExtra = bundle.getString("url_extra");
      String json = bundle.getString("data");
      if (null != json)
        filePicker = new FilePicker(json);
    }
    Activity context = getActivity();
    // The connectivity receiver is registered here and unregistered in onDestroyView; with no
    // activity, nothing is registered and no view is returned.
    if (context != null) {
      if (networkReceiver == null) {
        networkReceiver = new NetworkReceiver();
      }
      context.registerReceiver(networkReceiver,
          new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      return inflater.inflate(Utils.getLayoutId(getActivity(),"ttos_moment_fragment_moment"), container, false);
    }
    return null;
  }


  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    final Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    // The handler holds only a weak reference, so queued messages such as a delayed SHOW_CLOSE do
    // not keep a destroyed fragment alive.
    handler = new ForumHandler(this);
    mWebView = view.findViewById(Utils.getViewId(getActivity(),"webview"));
    root = view.findViewById(Utils.getViewId(getActivity(),"root"));
    close = view.findViewById(Utils.getViewId(getActivity(),"close"));
    loading = view.findViewById(Utils.getViewId(getActivity(),"loading"));
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    AndroidBug5497Workaround.assistActivity(root);
    initWebView();
    // Battery broadcasts trigger onDeviceInfoDidChange, so the page gets fresh device info
    // whenever charge or charging state changes.
    deviceInfoReceiver = new DeviceInfoReceiver(this);
    activity.registerReceiver(deviceInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    // Prepends a fixed SDK tag and version to the WebView's default user agent, letting the page
    // detect that it runs inside this dialog.
    mWebView.getSettings().setUserAgentString(
        "TapMomentAndroid" + "/" + "4.5.3" + mWebView.getSettings().getUserAgentString());
    final View decorView = activity.getWindow().getDecorView();
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    // Deferred until the activity window has laid out, so the dialog window exists for the notch
    // check; the isAdded guard covers a fragment removed before the post runs.
    decorView.post(new Runnable() {
      @Override
      public void run() {
        if (!MomentDialog.this.isAdded()) {
          return;
        }
        // Defaults to true when the dialog has no window, so the portrait layout then reserves the
        // notch margin for the close button.
        isNotch = true;
        if (getDialog() != null && getDialog().getWindow() != null) {
          isNotch = NotchTools.getFullScreenTools().isNotchScreen(getDialog().getWindow());
        }
        handleLayout(getOrientation());
        mWebView.loadUrl(String.format(baseUrl + "/%s/", clientId) + urlExtra);
        final Activity context = getActivity();
        int networkState = Utils.getNetworkState(context);
        // A state of zero or less is treated as offline; the error dialog's refresh reloads the
        // page and its close action dismisses this dialog.
        if (networkState <= 0) {
          networkErrorDialog = new NetworkErrorDialog(context, isNotch, new NetworkErrorDialog.RefreshCallback() {
            @Override
            public void onRefresh() {
              if (mWebView != null) {
                mWebView.reload();
              }
            }

            @Override
            public void onClose() {
              dismiss();
            }
          });
          networkErrorDialog.show();
        }
      }
    });

    loading.setMovieResource(Utils.getDrawable(activity, "ttos_moment_loading"));
  }

  @Override
  public void onStart() {
    // Runs before super.onStart, which shows the dialog, so the window flags and size are in place
    // before the first frame.
    setFullScreen();
    super.onStart();
    if (getDialog() != null) {
      getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
                             android.view.KeyEvent event) {
          // Only ACTION_UP is handled; down events return false. Back walks the WebView history
          // first and lets the dialog close once there is none.
          if ((keyCode == KeyEvent.KEYCODE_BACK)
              && (event.getAction() == KeyEvent.ACTION_UP)) {
            // Returns true when the WebView went back a page, consuming the key; false lets the
            // default back handling dismiss the dialog.
            return back();
          }
          return false;
        }
      });
    }
    if (mWebView != null) {
      // WebView 恢复
      mWebView.callHandler("enterForeground");
    }
  }

  /**
   * 从保存的状态恢复时直接关闭
   */
  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    Log.d("moment", "onViewStateRestored data=" + savedInstanceState);
    // A non-null bundle means the fragment was recreated by the system; it is closed rather than
    // rebuilt, since its WebView state and callbacks are gone.
    if (savedInstanceState != null)
      dismiss();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (mWebView != null) {
      // WebView暂停
      mWebView.callHandler("enterBackground");
    }
  }

  public boolean back() {
    if (mWebView != null && mWebView.canGoBack()) {
      mWebView.goBack();
      return true;
    }
    return false;
  }

  private void initWebView() {
    WebSettings settings = mWebView.getSettings();
    // 允许无需用户手势播放媒体
    settings.setMediaPlaybackRequiresUserGesture(false);
    // 注册 js 调用 android 的方法
    mWebView.registerHandler("supportHandlers", new WebViewJavascriptBridgeHandler() {

      @Override
      public void handler(Object data, WebViewJavascriptBridgeResponseCallback responseCallback) {
        // Replies with {"name": [...]} listing every registered handler name; if the list cannot
        // be built, an empty object is still sent so the page always gets an answer.
        JSONObject result = new JSONObject();
        try {
          JSONArray jsonArray = new JSONArray();
          List<String> handlerNames = mWebView.getRegisteredHandlerNameList();
          for (String handlerName : handlerNames) {
            jsonArray.put(handlerName);
          }
          result.put("name", jsonArray);
        } catch (Exception e) {
          e.printStackTrace();
        }
        responseCallback.onResult(result);
      }
    });
    mWebView.registerHandler("loadComplete", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, WebViewJavascriptBridgeResponseCallback responseCallback) {
        if (handler != null) {
          handler.sendMessage(handler.obtainMessage(HIDE_LOADING));
        }
      }
    });
    // 显示关闭按钮
    mWebView.registerHandler("showCloseButton", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, WebViewJavascriptBridgeResponseCallback responseCallback) {
        if (handler != null) {
          handler.sendMessage(handler.obtainMessage(SHOW_CLOSE));
        }
      }
    });
    // 隐藏关闭按钮
    mWebView.registerHandler("hideCloseButton", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, WebViewJavascriptBridgeResponseCallback responseCallback) {
        if (data instanceof JSONObject) {
          if (handler != null) {
            try {
              // Hides the close button now and shows it again after "duration" ms. Earlier pending
              // SHOW_CLOSE messages are removed first, so a second call restarts the timer; for
              // example duration 3000 shows it 3 s after the latest call.
              final int dur = ((JSONObject) data).getInt("duration");
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  handler.removeMessages(SHOW_CLOSE);
                  handler.sendMessage(handler.obtainMessage(HIDE_CLOSE));
                  handler.sendMessageDelayed(handler.obtainMessage(SHOW_CLOSE), dur);
                }
              }, 0);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }
      }
    });
    mWebView.registerHandler("openBrowser", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, WebViewJavascriptBridgeResponseCallback responseCallback) {
        try {
          // Data must be a string holding the external-browser scheme; the "to" value is
          // Base64-decoded by Utils and opened with ACTION_VIEW. A cast failure, bad encoding or
          // missing browser is caught and printed.
          String url = (String) data;
          if (url.length() > 0 && url.contains("tapitk://browser/external")) {
            String clickUrl = url.replace("tapitk://browser/external?to=", "");
            String openUrl = Utils.decodeFromBase64(clickUrl);
            if (openUrl.length() > 0) {
              Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
              startActivity(i);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    // js 有规则的打开 url
    mWebView.registerHandler("openUrl", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, WebViewJavascriptBridgeResponseCallback responseCallback) {
        try {
          // Expects {"url", "allowProtocols", "allowUrls"}; the lists are optional and become the
          // protocol and regex allow-lists of an InnerBrowserDialog that then loads the URL.
          JSONObject options = (JSONObject) data;
          Uri openUri = Uri.parse(options.getString("url"));

          List<String> allowProtocols = new LinkedList<>();
          final JSONArray jsonAllowProtocols = options.optJSONArray("allowProtocols");
          if (null != jsonAllowProtocols) {
            for (int i = 0; i < jsonAllowProtocols.length(); i++) {
              allowProtocols.add(jsonAllowProtocols.optString(i));
            }
          }

          List<Pattern> allowUrlPatterns = new LinkedList<>();
          final JSONArray jsonAllowUrls = options.optJSONArray("allowUrls");
          if (null != jsonAllowUrls) {
            for (int i = 0; i < jsonAllowUrls.length(); i++) {
              // Each pattern compiles on its own, so one malformed regex is skipped while the rest
              // still apply.
              try {
                allowUrlPatterns.add(Pattern.compile(jsonAllowUrls.optString(i)));
              } catch (Throwable throwable) {
                throwable.printStackTrace();
              }
            }
          }

          InnerBrowserDialog browser = new InnerBrowserDialog();
          browser.setAllowProtocols(allowProtocols);
          browser.setAllowUrls(allowUrlPatterns);

          browser.loadUrl(getActivity(), openUri);
        } catch (Throwable throwable) {
          throwable.printStackTrace();
        }
      }
    });

    //获取设备信息
    mWebView.registerHandler("getDeviceInfo", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, WebViewJavascriptBridgeResponseCallback responseCallback) {
        // Sends the JSON text from deviceInfo2Json, which is "{}" if gathering any field throws.
        responseCallback.onResult(deviceInfo2Json());
      }
    });
    //清理缓存
    mWebView.registerHandler("clearCache", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data,
                          WebViewJavascriptBridgeResponseCallback responseCallback) {
        if (handler != null) {
          handler.sendMessage(handler.obtainMessage(CLEAR_CACHE));
        }
      }
    });
    //获取AccessToken
    mWebView.registerHandler("getAccessToken", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data,
                          WebViewJavascriptBridgeResponseCallback responseCallback) {
        AccessTokenUtils.getAccessToken(responseCallback);
      }
    });

    //绑定Tap账号
    mWebView.registerHandler("bindTapAccount", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data,
                          WebViewJavascriptBridgeResponseCallback responseCallback) {
        // Answers with an error only while the handler exists; with no handler the page gets no
        // reply at all.
        if (handler != null) {
          responseCallback.onResult(errResponse2Json("no xdsdk"));
        }
      }
    });
    //获取用户个人信息
    mWebView.registerHandler("getPrivateUserInfo", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data,
                          WebViewJavascriptBridgeResponseCallback responseCallback) {
        if (handler != null) {
          responseCallback.onResult(errResponse2Json("no xdsdk"));
        }
      }
    });
    //注册发帖配置信息
    mWebView.registerHandler("getMomentConfig", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data,
                          WebViewJavascriptBridgeResponseCallback responseCallback) {
        // No reply is sent when no FilePicker was built from the "data" argument.
        if (null != filePicker)
          responseCallback.onResult(filePicker.getData());
      }
    });
    //获取发帖文件
    mWebView.registerHandler("getFileData", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object json, WebViewJavascriptBridgeResponseCallback responseCallback) {
        if (null != filePicker) {
          JSONObject jsonObject = (JSONObject) json;
          try {
            String id = jsonObject.getString("id");
            // Reads a slice of the file identified by "id": offset defaults to 0 and limit to
            // 10000. A null slice is sent as an empty string so the reply always has a "data"
            // field.
            int offset = jsonObject.optInt("offset", 0);
            int limit = jsonObject.optInt("limit", 10000);
            String data = filePicker.getFileData(id, offset, limit);
            if (data == null)
              data = "";

            JSONObject jsonResponse = new JSONObject();
            jsonResponse.put("data", data);
            responseCallback.onResult(jsonResponse);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    });
    //js发帖完成 发通知刷新
    mWebView.registerHandler("closeMoment", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data,
                          WebViewJavascriptBridgeResponseCallback responseCallback) {
        JSONObject json = (JSONObject) data;
        // State 0 maps to the cancel action, 2 to the fail action and any other value, such as 1,
        // to success; the message travels as an extra.
        int state = json.optInt("state", 0);
        String message = json.optString("message", "");

        final String action;
        if (state == 0)
          action = "publish_cancel.moment.taptap.action";
        else if (state == 2)
          action = "publish_fail.moment.taptap.action";
        else
          action = "publish_success.moment.taptap.action";

        // The broadcast needs an attached activity, but the dialog is dismissed either way.
        if (getActivity() != null) {
          Intent intent = new Intent(action);
          intent.putExtra("message", message);
          SimpleLocalBroadcastManager.getInstance().sendBroadcast(intent);
        }

        MomentDialog.this.dismiss();
      }
    });
    // 空实现
    mWebView.registerHandler("sendCertification", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data,
                          WebViewJavascriptBridgeResponseCallback responseCallback) {
      }
    });
    // 长按操作
    mWebView.registerHandler("longClick", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data,
                          WebViewJavascriptBridgeResponseCallback responseCallback) {
        if (data instanceof JSONObject) {
          // LongClickHandler does the save; its result comes back as a 2000 ms toast in the page,
          // with text and type chosen by success or failure.
          LongClickHandler.newInstance(((JSONObject) data),
              new LongClickHandler.ClickEventLifecycleCallback() {
                @Override
                public void onFinally(boolean result) {
                  JSONObject json = new JSONObject();
                  try {
                    json.put("message", result ? TapLocalizeUtil.getLocalizedString(R.string.moment_save_success) :TapLocalizeUtil.getLocalizedString(R.string.moment_save_fail));
                    json.put("duration", 2000);
                    json.put("type", result ? "success" : "fail");
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                  if (null != mWebView) {
                    mWebView.callHandler("toast", json);
                  }
                }
              }).handler(getActivity());
        }
      }
    });
    // 弹窗
    mWebView.registerHandler("alert", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data,
                          final WebViewJavascriptBridgeResponseCallback responseCallback) {
        if (data instanceof JSONObject) {
          final JSONObject json = (JSONObject) data;
          // Shows a native Alert built from the page's fields and replies with {"negative": ...}
          // or {"positive": ...} depending on the button pressed.
          Alert.newInstance(
              json.optString("title"),
              json.optString("content"),
              json.optString("positive"),
              json.optString("negative"),
              json.optBoolean("cancelable"),
              new Alert.ClickStub() {
                @Override
                public void onNegative() {
                  super.onNegative();
                  try {
                    responseCallback.onResult(new JSONObject().put("negative", "onNegative"));
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }

                @Override
                public void onPositive() {
                  super.onPositive();
                  try {
                    responseCallback.onResult(new JSONObject().put("positive", "onPositive"));

                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }
              }).show(getActivity().getFragmentManager(), Alert.TAG);
        }
      }
    });
    // tap 方式登录
    mWebView.registerHandler("loginByTap", new WebViewJavascriptBridgeHandler() {
      private long lastClickTime;
      private final long DELAY_TIME = 500;

      // Example: calls at 1000 ms and 1300 ms give a gap of 300 < 500, so the second is dropped.
      // The time is stored even for dropped calls, so taps every 300 ms keep being dropped; a zero
      // gap is not treated as a double call.
      private boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        lastClickTime = time;
        return (DELAY_TIME > timeD && timeD > 0);
      }

      @Override
      public void handler(Object data,
                          WebViewJavascriptBridgeResponseCallback responseCallback) {
        if (isFastDoubleClick()) return;
        AccessTokenUtils.loginByTap(MomentDialog.this.getActivity(), responseCallback);
      }

    });
    // 获取 Tap token
    mWebView.registerHandler("getTapToken", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data,
                          WebViewJavascriptBridgeResponseCallback responseCallback) {
        if (handler != null) {
          // These replies use the "error"/"error_description" keys from customErrResponse, unlike
          // the "err"/"msg" shape of errResponse2Json.
          responseCallback.onResult(customErrResponse("no xdsdk", "no xdsdk"));
        } else {
          responseCallback.onResult(customErrResponse("failed", "handler empty"));
        }
      }
    });
    // 检查是否绑定 Tap
    mWebView.registerHandler("checkBindTap", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data,
                          WebViewJavascriptBridgeResponseCallback responseCallback) {
        // Exactly one reply is sent: checkHandlerNotNull replies "no handler" when the handler is
        // missing, otherwise the fixed error below is sent.
        if (checkHandlerNotNull(responseCallback)) {
          responseCallback.onResult(customErrResponse("failed", "accessToken format error"));
        }
      }
    });
    // 绑定 TapTap
    mWebView.registerHandler("bindTapTap", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data,
                          WebViewJavascriptBridgeResponseCallback responseCallback) {
        if (checkHandlerNotNull(responseCallback)) {
          responseCallback.onResult(customErrResponse("failed", "accessToken format error"));
        }
      }
    });
    // 上报错误
    mWebView.registerHandler("reportError", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data,
                          WebViewJavascriptBridgeResponseCallback responseCallback) {
        // Forwards the page's payload as text together with a fixed access-denied code.
        AccessTokenUtils.authDenied(data.toString(), "access_denied");
      }
    });
    // 场景事件回调
    mWebView.registerHandler("sendSceneEventCallback", new WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data,
                          WebViewJavascriptBridgeResponseCallback responseCallback) {
        Map<String, String> params = new HashMap<>();
        // Rebroadcasts the page's event, as text under the "event" key, to local listeners.
        params.put("event", data.toString());
        SimpleLocalBroadcastManager.getInstance().sendBroadcast("scene_event.moment.taptap.action", params);
      }
    });
    mWebView.setWebViewClient(new WebViewClient() {
      @Override
      public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The default implementation of this overload calls the String overload below with the
        // request URL, so FilePicker interception still applies on newer WebView versions.
        return super.shouldInterceptRequest(view, request);
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (null != filePicker) {
          // 发帖文件由本地数据响应
          WebResourceResponse response = filePicker.generateWebResponse(url);
          if (null != response)
            return response;
        }
        return super.shouldInterceptRequest(view, url);
      }
    });
    mWebView.setWebChromeClient(new WebChromeClient() {
      private View mCustomView;
      private WebChromeClient.CustomViewCallback mCustomViewCallback;

      @Override
      public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // 新窗口中的链接交给外部浏览器打开
        WebView newWebView = new WebView(view.getContext());
        newWebView.setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
            return true;
          }
        });
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
      }

      // These overloads carry no @Override; they store the single-Uri callback, which
      // onActivityResult completes when no array callback is pending.
      public void openFileChooser(ValueCallback<Uri> valueCallback) {
        uploadMessage = valueCallback;
        openImageChooserActivity(null);
      }

      public void openFileChooser(ValueCallback valueCallback, String acceptType) {
        uploadMessage = valueCallback;
        openImageChooserActivity(new String[]{acceptType});
      }

      public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        uploadMessage = valueCallback;
        openImageChooserActivity(new String[]{acceptType});
      }

      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                       WebChromeClient.FileChooserParams fileChooserParams) {
        // Returning true means the chooser result must be delivered; onActivityResultAboveL always
        // calls onReceiveValue, with null for a cancelled pick.
        uploadMessageAboveL = filePathCallback;
        openImageChooserActivity(fileChooserParams.getAcceptTypes());
        return true;
      }

      @Override
      public void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        super.onShowCustomView(view, customViewCallback);
        // Only one custom (full-screen) view is shown at a time; a second request is declined at
        // once through its own callback.
        if (mCustomView != null) {
          customViewCallback.onCustomViewHidden();
          return;
        }
        mCustomView = view;
        root.addView(mCustomView);
        // The WebView is hidden while the custom view covers root, and onHideCustomView swaps them
        // back before notifying the callback.
        mWebView.setVisibility(View.GONE);
        mCustomView.setVisibility(View.VISIBLE);
        mCustomView.bringToFront();
        mCustomViewCallback = customViewCallback;
      }

      @Override
      public void onHideCustomView() {
        if (mCustomView == null) {
          return;
        }
        root.removeView(mCustomView);
        mWebView.setVisibility(View.VISIBLE);
        mCustomViewCallback.onCustomViewHidden();
        mCustomView = null;
        super.onHideCustomView();
      }
    });
    mWebView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returns false for every key, so keys go on to the WebView's default handling.
        return false;
      }
    });
  }

  /**
   * 检查 handler 是否为空，为空时回执错误
   *
   * @param responseCallback callback, 回调
   * @return handler 不为空时返回 true
   */
  private boolean checkHandlerNotNull(WebViewJavascriptBridgeResponseCallback responseCallback) {
    if (handler == null) {
      responseCallback.onResult(errResponse2Json("no handler"));
      return false;
    }
    return true;
  }

  /**
   * Upload callbacks waiting on the chooser; each is set to null after delivery so a result is
   * never reported twice.
   */
  ValueCallback<Uri> uploadMessage;
  ValueCallback<Uri[]> uploadMessageAboveL;

  private void openImageChooserActivity(String[] types) {
    sendChooseFileIntent(types);
  }

  final void sendChooseFileIntent(String[] types) {
    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    // Only the first accept type is used; with no type, or an empty list, the chooser defaults to
    // images.
    if (types != null && types.length > 0) {
      i.setType(types[0]);
    } else {
      i.setType("image/*");
    }
    startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    // Makes isShowing report false while the external chooser is in front.
    isRequestFile = true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    isRequestFile = false;
    if (null != afterResultRunnable) {
      // The stored runnable is posted on the WebView's thread queue, then cleared so it runs for
      // only one result.
      mWebView.post(afterResultRunnable);//相当于handler.post()
      afterResultRunnable = null;
    }
    if (requestCode == FILE_CHOOSER_RESULT_CODE) {
      if (uploadMessage == null && uploadMessageAboveL == null)
        return;
      // A cancelled pick or missing intent yields null, which tells the WebView no file was
      // chosen.
      Uri result = data == null || resultCode != Activity.RESULT_OK ? null
          : data.getData();
      // The Uri[] callback takes priority; the single-Uri callback is used only when no array
      // callback is pending.
      if (uploadMessageAboveL != null) {
        onActivityResultAboveL(requestCode, resultCode, data);
      } else if (uploadMessage != null) {
        uploadMessage.onReceiveValue(result);
        uploadMessage = null;
      }
    } else if (requestCode == OPEN_WEB_VIEW_FRAGMENT_REQUEST_CODE && callback != null) {
      try {
        // Reads the "content" extra; a missing intent or extras throws and is answered with an
        // empty string instead.
        String result = data.getExtras().getString("content");
        callback.onResult(result);
      } catch (Exception e) {
        callback.onResult("");
      }
    }
  }

  private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
    if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
      return;
    Uri[] results = null;

    if (resultCode == Activity.RESULT_OK && data != null) {
      String dataString = data.getDataString();
      ClipData clipData = data.getClipData();

      // Multi-select results arrive as ClipData with one Uri per item.
      if (clipData != null) {
        results = new Uri[clipData.getItemCount()];
        for (int i = 0; i < clipData.getItemCount(); i++) {
          ClipData.Item item = clipData.getItemAt(i);
          results[i] = item.getUri();
        }
      }

      // When the intent also carries a data string, it replaces the ClipData list with a single
      // Uri.
      if (dataString != null)
        results = new Uri[]{Uri.parse(dataString)};
    }
    uploadMessageAboveL.onReceiveValue(results);
    uploadMessageAboveL = null;
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Re-applies margins for the new orientation and pushes the updated ORIENTATION field to the
    // page.
    handleLayout(newConfig.orientation);
    onDeviceInfoDidChange();
  }

  private void setFullScreen() {
    if (getDialog() == null)
      return;
    Window window = getDialog().getWindow();
    if (window != null) {
      window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // Removes the decor padding and uses a transparent background so the match-parent size
      // really fills the screen.
      window.getDecorView().setPadding(0, 0, 0, 0);
      window.setBackgroundDrawableResource(android.R.color.transparent);
      WindowManager.LayoutParams attributes = window.getAttributes();
      attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
      attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
      // On API 28 and above, content is allowed under a display cutout on the short edges and laid
      // out as if the status bar were hidden.
      if (Build.VERSION.SDK_INT >= 28) {
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      }
      window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
      window.setAttributes(attributes);
      ScreenHelper.fullScreenImmersive(window);
    }
  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Mirrors the registrations in onCreateView and onViewCreated; each receiver is unregistered
    // only if it was created.
    if (getActivity() != null && networkReceiver != null) {
      getActivity().unregisterReceiver(networkReceiver);
    }
    if (getActivity() != null && deviceInfoReceiver != null) {
      getActivity().unregisterReceiver(deviceInfoReceiver);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    callback = null;
    // Drops queued messages and runnables, including a delayed SHOW_CLOSE, before the views they
    // touch are released.
    handler.removeCallbacksAndMessages(null);
    if (mWebView != null) {
      mWebView.removeAllViews();
      ((ViewGroup) mWebView.getParent()).removeView(mWebView);
      mWebView.setTag(null);
      mWebView.clearHistory();
      mWebView.destroy();
      mWebView = null;
    }
    // Tells local listeners the dialog has gone away, after the WebView is released.
    SimpleLocalBroadcastManager.getInstance().sendBroadcast("disappear.moment.taptap.action");
  }

  private void handleLayout(int orientation) {
    try {
      // Margins are given in dp and scaled by density; for example, at density 2.0 the 30 dp notch
      // margin is 60 px and the 29 dp landscape margin is 58 px.
      float density = getActivity().getResources().getDisplayMetrics().density;
      if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) close.getLayoutParams();
        // In portrait, the close button drops below the notch only on notched screens; otherwise
        // it keeps zero margins.
        if (isNotch) {
          marginLayoutParams.setMargins(0,
              (int) (30 * density),
              (int) (0 * density), 0);
        } else {
          marginLayoutParams.setMargins(0,
              (int) (0 * density),
              (int) (0 * density), 0);
        }
        marginLayoutParams.setMarginEnd((int) (0 * density));
        close.setLayoutParams(marginLayoutParams);
        // The WebView's top margin is reset to 0 in both orientations.
        ViewGroup.MarginLayoutParams rootLayoutParams = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
        rootLayoutParams.topMargin = 0;
        mWebView.setLayoutParams(rootLayoutParams);
      } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) close.getLayoutParams();
        marginLayoutParams.setMargins(0,
            (int) (0 * density),
            (int) (29 * density), 0);
        marginLayoutParams.setMarginEnd((int) (29 * density));
        close.setLayoutParams(marginLayoutParams);

        ViewGroup.MarginLayoutParams rootLayoutParams = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
        rootLayoutParams.topMargin = 0;
        mWebView.setLayoutParams(rootLayoutParams);
      }
      Log.d("moment", "config changed");
      // Full screen is re-applied a second later, after the rotation has settled, since system
      // bars can reappear on configuration change.
      mWebView.postDelayed(new Runnable() {
        @Override
        public void run() {
          setFullScreen();
        }
      }, 1000);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onDeviceInfoDidChange() {
    Log.d("Moment", "deviceStatusDidChange = " + deviceInfo2Json());
    // Builds the device JSON twice, once for the log and once for the page.
    mWebView.callHandler("deviceStatusDidChange", deviceInfo2Json());
  }

  private String deviceInfo2Json() {
    String str = "{}";
    try {
      JSONObject obj = new JSONObject();
      obj.put("SV", Build.VERSION.RELEASE);
      // Every field goes into one JSONObject; any exception aborts the whole build and the method
      // returns "{}".
      obj.put("ANDROID_ID", TapIdentifierUtil.getAndroidID(getActivity()));
      obj.put("UUID", TapIdentifierUtil.INSTANCE.getInstallUUID());
      obj.put("MOBILE_TYPE", Utils.getNetworkStateString(getActivity()));
      obj.put("HARDWARE", Utils.getHardware());
      obj.put("RAM", DeviceUtils.getDeviceTotalRam(getActivity()));
      obj.put("ROM", DeviceUtils.getDeviceTotalRom(getActivity()));
      obj.put("SR", Utils.getScreenResolution(getActivity()));
      obj.put("PN", "TapTap");
      obj.put("VN", "4.5.3");
      // LANG uses the locale passed in the arguments and falls back to the system default; LOC is
      // always the system default country.
      obj.put("LANG", (locale == null ? Locale.getDefault() : locale).toString());
      obj.put("LOC", Locale.getDefault().getCountry());
      obj.put("PLT", "Android");
      obj.put("MANUFACTURER", Build.MANUFACTURER);
      obj.put("MODEL", Build.MODEL);
      obj.put("VERSION_RELEASE", String.format(Locale.getDefault(), "%d", Build.VERSION.SDK_INT));
      obj.put("CPU_ARCHITECTURE", getCpuArchitecture());
      obj.put("ORIENTATION", getOrientation());
      obj.put("NOTCH", isNotch);
      obj.put("VERSION_CODE", 405030000);
      obj.put("TAPDB_DEVICE_ID", TapIdentifierUtil.INSTANCE.getDeviceId(getActivity()));

      // The installed-app check runs only while the activity is alive; the package name to look up
      // depends on whether the region type is 0.
      if (ActivityUtils.isActivityAlive(getActivity()))
        obj.put("HAS_TAPTAP_CLIENT", DeviceUtils.isAppExist(getActivity(), TapMomentInternal.INSTANCE.getRegionType() == 0 ? "com.taptap" : "com.taptap.global"));

      Context context = getActivity().getApplicationContext();
      // Registering a null receiver for the sticky battery intent returns the latest battery
      // broadcast without subscribing to it.
      Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      // Example: level 45 and scale 100 give 45.0, stored as 45. Status maps to 1 when charging, 2
      // when full and 0 otherwise.
      float batteryPct = level / (float) scale * 100;
      int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      int battery_status = (status == BatteryManager.BATTERY_STATUS_CHARGING) ? 1 : (status == BatteryManager.BATTERY_STATUS_FULL ? 2 : 0);
      obj.put("BATTERY_STATUS", battery_status);
      obj.put("BATTERY_LEVEL", (int) batteryPct);
      obj.put("NETWORK_TYPE", Utils.getNetworkState(getActivity()));
      obj.put("SDK_LANG", TapLocalizeUtil.getPreferredLanguage().getLanguage());

      str = obj.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return str;
  }

  private int getOrientation() {
    return getResources().getConfiguration().orientation;
  }

  public static String getCpuArchitecture() {
    // Only the first non-null ABI decides the result: "arm64-v8a" gives "arm", "x86_64" gives
    // "x86", and any other name is returned as is. An empty list gives the fallback.
    for (String abi : Build.SUPPORTED_ABIS) {
      if (abi == null) continue;
      if (abi.contains("arm")) return "arm";
      if (abi.contains("x86")) return "x86";
      return abi;
    }

    return "unKnow";
  }

  /**
   * 自定义 code 和，msg 的错误时回执
   *
   * @param code code
   * @param msg  msg
   * @return String
   */
  private String customErrResponse(String code, String msg) {
    String str = "{}";
    try {
      JSONObject obj = new JSONObject();
      obj.put("error", code);
      obj.put("error_description", msg);
      str = obj.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return str;
  }

  /*
  * 带 err 和 msg 的错误回执
  *
  * @param code
  * @param msg
  * @return
  */
  private String errResponse2Json(String code, String msg) {
    String str = "{}";
    try {
      JSONObject obj = new JSONObject();
      obj.put("err", code);
      obj.put("msg", msg);
      str = obj.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return str;
  }

  /*
   * 只带 err 的错误回执
   *
   * @param code
   * @return
   */
  private String errResponse2Json(String code) {
    String str = "{}";
    try {
      JSONObject obj = new JSONObject();
      obj.put("err", code);
      str = obj.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return str;
  }

  /**
   * Runs UI changes posted by bridge handlers on the thread whose Looper it was created on; a
   * collected fragment makes every message a no-op.
   */
  private static class ForumHandler extends Handler {
    private final WeakReference<MomentDialog> mFragmentWeRef;

    ForumHandler(MomentDialog forumFragment) {
      mFragmentWeRef = new WeakReference<>(forumFragment);
    }

    @Override
    public void handleMessage(Message msg) {
      MomentDialog instance = mFragmentWeRef.get();
      switch (msg.what) {
        case HIDE_CLOSE:
          if (instance != null) {
            instance.close.setVisibility(View.INVISIBLE);
          }
          break;
        case SHOW_CLOSE:
          if (instance != null) {
            instance.close.setVisibility(View.VISIBLE);
          }
          break;
        case HIDE_LOADING:
          if (instance != null) {
            instance.loading.setVisibility(View.INVISIBLE);
          }
          break;
        case SHOW_LOADING:
          if (instance != null) {
            instance.loading.setVisibility(View.VISIBLE);
          }
          break;
        case CLEAR_CACHE:
          if (instance != null) {
            // Clears the WebView cache including disk files, then removes all cookies
            // asynchronously and ignores the result.
            instance.mWebView.clearCache(true);
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
              @Override
              public void onReceiveValue(Boolean value) {

              }
            });
          }
          break;
        default:
          break;
      }
    }

  }

  /**
   * Inner class that reads the fragment's WebView and error dialog directly. When connectivity
   * returns while the error dialog is up, the page is reloaded and the dialog closed; the new
   * state is always sent to the page.
   */
  class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      int networkState = Utils.getNetworkState(context);
      if (networkState > 0) {
        if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
          if (mWebView != null) {
            mWebView.reload();
          }
          networkErrorDialog.dismiss();
        }
      }
      if (mWebView != null) {
        JSONObject json = new JSONObject();
        try {
          json.put("state", networkState);
          Log.d("Moment", " networkStateChanged =" + json);
          mWebView.callHandler("networkStateChanged", json);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Holds the fragment weakly, so a broadcast arriving after the fragment is collected does
   * nothing.
   */
  private static class DeviceInfoReceiver extends BroadcastReceiver {
    private final WeakReference<MomentDialog> mFragmentWeRef;


    public DeviceInfoReceiver(MomentDialog instance) {
      mFragmentWeRef = new WeakReference<>(instance);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final MomentDialog instance = mFragmentWeRef.get();
      if (instance == null) {
        return;
      }
      instance.onDeviceInfoDidChange();
    }
  }

  /**
   * Stores a task to run once when the next activity result arrives; a later call before then
   * replaces it.
   */
  public void setResultCallback(Runnable runnable) {
    afterResultRunnable = runnable;
  }

  /**
   * 对外提供是否正在显示的方法。
   *
   * @return 是否正在显示
   */
  public boolean isShowing() {
    // False while the dialog is hidden, while an external file chooser is in front, before the
    // WebView exists, or while a custom full-screen view has hidden the WebView.
    return getDialog() != null && getDialog().isShowing() && !isRequestFile && mWebView != null && mWebView.getVisibility() == View.VISIBLE;
  }
}
