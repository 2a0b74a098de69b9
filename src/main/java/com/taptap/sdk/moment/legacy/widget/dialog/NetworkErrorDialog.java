/*
 * A plain Dialog built entirely in its constructor: a white, centered column holding a localized
 * message, a refresh button and a close button. Refresh only calls back and leaves the dialog
 * showing. Close dismisses first and then calls back. The isNotch flag only moves the content
 * down.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil;
import com.taptap.sdk.moment.R;

/**
 * Tells that the network is down, with a button that reloads and one that closes.
 */
public class NetworkErrorDialog extends Dialog {

    public interface RefreshCallback {
        void onRefresh();

        void onClose();
    }

    public NetworkErrorDialog(Context context, boolean isNotch, final RefreshCallback callback) {
        super(context);
        // Must come before setContentView below, since window features can't be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);
        float density = context.getResources().getDisplayMetrics().density;
        // Below a notch the content starts lower, out of the cutout.
        root.setPadding(0, (int) ((isNotch ? 30 : 0) * density), 0, 0);

        TextView message = new TextView(context);
        message.setText(TapLocalizeUtil.getLocalizedString(R.string.moment_network_error));
        message.setTextColor(Color.BLACK);
        root.addView(message);

        Button refresh = new Button(context);
        // Platform button ids, button1 for refresh and button2 for close, the same pair
        // AbstractAlertDialog gives its positive and negative buttons.
        refresh.setId(android.R.id.button1);
        refresh.setText(TapLocalizeUtil.getLocalizedString(R.string.moment_network_refresh));
        // callback is not checked here; a null one fails only at the first click.
        refresh.setOnClickListener(v -> callback.onRefresh());
        root.addView(refresh);

        Button close = new Button(context);
        close.setId(android.R.id.button2);
        close.setText(TapLocalizeUtil.getLocalizedString(R.string.moment_network_close));
        close.setOnClickListener(v -> {
            dismiss();
            callback.onClose();
        });
        root.addView(close);

        // The content is asked to fill the dialog, but the window's own size is left as the
        // platform sets it.
        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
