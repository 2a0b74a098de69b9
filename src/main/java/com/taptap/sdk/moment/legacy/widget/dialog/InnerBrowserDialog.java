/*
 * Decides, for each URL, whether to show it in this full-screen WebView dialog or hand it to
 * SecurityJumpAlert. A URL passes only when its scheme is in allowProtocols and its whole string
 * matches one of allowUrls. Both lists start empty, so nothing passes until the setters are
 * called. loadUrl stores the URI in the arguments before show, and onCreateView reads it back from
 * there.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Opens inside itself a URL whose scheme is allowed and which matches an allowed pattern; any
 * other goes through the external link alert.
 */
public class InnerBrowserDialog extends DialogFragment {

    public static final String TAG = "InnerBrowserDialog";

    private List<String> allowProtocols = new ArrayList<>();
    private List<Pattern> allowUrls = new ArrayList<>();

    public void setAllowProtocols(List<String> allowProtocols) {
        this.allowProtocols = allowProtocols;
    }

    public void setAllowUrls(List<Pattern> allowUrls) {
        this.allowUrls = allowUrls;
    }

    private boolean isAllowed(Uri uri) {
        // List.contains compares with equals, so the scheme must match an allowed entry exactly,
        // case included.
        if (uri.getScheme() == null || !allowProtocols.contains(uri.getScheme())) {
            return false;
        }
        for (Pattern pattern : allowUrls) {
            // matches() needs the pattern to cover the whole URL; a pattern that fits only the
            // host fails against a full URL with a path.
            if (pattern.matcher(uri.toString()).matches()) {
                return true;
            }
        }
        return false;
    }

    public void loadUrl(Activity activity, Uri uri) {
        if (!isAllowed(uri)) {
            // A refused URL never reaches this dialog's arguments; the alert gets the URI instead.
            new SecurityJumpAlert().show(activity.getFragmentManager(), uri);
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putParcelable("uri", uri);
        setArguments(arguments);
        show(activity.getFragmentManager(), TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links that the page opens inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getParcelable("uri").toString());
        return webView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Sized in onStart because the dialog and its window exist by then; this overrides the
            // window's default size.
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }
}
