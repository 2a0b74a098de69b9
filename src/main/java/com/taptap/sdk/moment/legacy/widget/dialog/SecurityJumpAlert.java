/*
 * Shows a full-screen confirmation before an external link is opened. show stores the Uri in the
 * fragment arguments under "uri" and displays the dialog. onCreateView builds the title and a
 * message containing the link, and the confirm button sends an ACTION_VIEW intent for the same
 * Uri. The close icon, cancel and confirm all dismiss the dialog.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil;
import com.taptap.sdk.moment.R;

/**
 * 外部链接跳转提醒
 */
public class SecurityJumpAlert extends AbstractAlertDialog {
    private View mContentView;
    private ImageView mCloseView;
    private TextView mTitleView;
    private TextView mMessageView;

    @Override
    public View getContentView() {
        return mContentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        mContentView = inflater.inflate(R.layout.ttos_moment_security_jump_alert_content, view, false);
        mCloseView = mContentView.findViewById(R.id.iv_alert_close);
        mTitleView = mContentView.findViewById(R.id.tv_alert_title);
        mMessageView = mContentView.findViewById(R.id.tv_alert_content);

        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mTitleView.setText(TapLocalizeUtil.getLocalizedString(R.string.moment_security_jump_alert_title));
        String content = TapLocalizeUtil.getLocalizedString(R.string.moment_security_jump_alert_message);
        // Depends on show having stored the Uri, because onCreateView has no other source for the
        // link.
        String url = getArguments().getParcelable("uri").toString();
        // 链接过长时截断显示，过短时保留原样
        try {
            // substring throws when the link is shorter than 42 characters, and the catch then
            // keeps it whole. A 30-character link is shown unchanged, while a 60-character link
            // shows its first 42 characters plus "...".
            url = url.substring(0, 42) + "...";
        } catch (Throwable ignore) {
        }
        // The localized message is used as a format string, with the possibly shortened link as
        // its argument.
        mMessageView.setText(String.format(content, url));
        return view;
    }

    @Override
    public Event leftEvent() {
        return new Event(TapLocalizeUtil.getLocalizedString(R.string.moment_dialog_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public Event rightEvent() {
        return new Event(TapLocalizeUtil.getLocalizedString(R.string.moment_dialog_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no activity can handle the intent, the error is swallowed, and finally still
                // closes the dialog.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, (Uri) getArguments().getParcelable("uri"));
                    mActivity.startActivity(intent);
                } catch (Throwable ignore) {

                } finally {
                    dismiss();
                }

            }
        });
    }

    @Override
    public int[] getLayoutParams() {
        // Width and height.
        return new int[]{ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT};
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a visible alert is rebuilt, so a hidden or already closed one is left alone.
        if (getDialog() == null || !getDialog().isShowing()) return;
        dismiss();
        // A fresh instance reloads the layout for the new configuration and carries the same Uri
        // from these arguments.
        new SecurityJumpAlert().show(getFragmentManager(), (Uri) getArguments().getParcelable("uri"));
    }

    public void show(FragmentManager manager, Uri uri) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("uri", uri);
        // The Uri is stored before super.show, because onCreateView and the confirm button read it
        // from the arguments.
        setArguments(arguments);

        if (getDialog() != null && getDialog().isShowing()) {
            return;
        }
        super.show(manager, "SecurityJumpAlert");
    }
}
