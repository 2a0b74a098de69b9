/*
 * Fills AbstractAlertDialog with a padded title and message and two buttons. newInstance stores
 * all four texts in the arguments Bundle, and the later callbacks read them back from there.
 * Because the texts live in arguments and not in fields, they are there again when the platform
 * rebuilds the fragment. The ClickStub is a plain field, so after such a rebuild it is back to the
 * default stub. Each button dismisses the alert first and then calls the stub.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The page's alert: a title and a text, with a negative and a positive button.
 */
public class Alert extends AbstractAlertDialog {

    public static final String TAG = "MomentAlert";

    /**
     * Starts as a stub whose methods do nothing, so the click handlers never need a null check.
     */
    private ClickStub clickStub = new ClickStub();
    private View mContentView;

    /**
     * What the buttons do besides closing the alert.
     */
    public static class ClickStub {
        public void onPositive() {
        }

        public void onNegative() {
        }
    }

    /**
     * A null clickStub keeps the default one. cancelable decides whether back or a touch outside
     * can close the alert; closing that way calls neither stub method.
     */
    public static Alert newInstance(String title, String content, String positive, String negative,
                                    boolean cancelable, ClickStub clickStub) {
        Alert alert = new Alert();
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("content", content);
        arguments.putString("positive", positive);
        arguments.putString("negative", negative);
        alert.setArguments(arguments);
        alert.setCancelable(cancelable);
        if (clickStub != null) {
            alert.clickStub = clickStub;
        }
        return alert;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass's root is returned unchanged. The content is only built and kept in
        // mContentView here, and the superclass adds it in onViewCreated.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // 16 dp turned into pixels: on a screen with density 2.0 the padding is 32 px on each
        // side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(inflater.getContext());
        title.setId(android.R.id.title);
        title.setTextColor(Color.BLACK);
        title.setTextSize(18);
        title.setText(getArguments().getString("title"));
        content.addView(title);
        TextView message = new TextView(inflater.getContext());
        message.setId(android.R.id.message);
        message.setTextColor(Color.DKGRAY);
        message.setText(getArguments().getString("content"));
        content.addView(message);
        mContentView = content;
        return view;
    }

    @Override
    public View getContentView() {
        return mContentView;
    }

    @Override
    public Event leftEvent() {
        return new Event(getArguments().getString("negative"), v -> {
            // Dismissed before the stub runs, so the alert is already closing when onNegative is
            // called; the positive button does the same.
            dismiss();
            clickStub.onNegative();
        });
    }

    @Override
    public Event rightEvent() {
        return new Event(getArguments().getString("positive"), v -> {
            dismiss();
            clickStub.onPositive();
        });
    }

    @Override
    public int[] getLayoutParams() {
        // Full window width, and only as tall as the title, message and buttons need.
        return new int[]{ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT};
    }
}
