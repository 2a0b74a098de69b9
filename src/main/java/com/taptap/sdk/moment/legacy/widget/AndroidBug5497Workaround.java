package com.taptap.sdk.moment.legacy.widget;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * In a full-screen window the soft keyboard does not resize the content: this keeps the view's
 * height to the part of the window that the keyboard leaves visible.
 */
public class AndroidBug5497Workaround {

    private final View view;
    private final ViewGroup.LayoutParams params;
    private final int originalHeight;
    private int usableHeightPrevious;

    public static void assistActivity(View view) {
        new AndroidBug5497Workaround(view);
    }

    private AndroidBug5497Workaround(View view) {
        this.view = view;
        this.params = view.getLayoutParams();
        this.originalHeight = params == null ? ViewGroup.LayoutParams.MATCH_PARENT : params.height;
        view.getViewTreeObserver().addOnGlobalLayoutListener(this::possiblyResize);
    }

    private void possiblyResize() {
        Rect visible = new Rect();
        view.getWindowVisibleDisplayFrame(visible);
        int usableHeight = visible.bottom - visible.top;
        if (params == null || usableHeight == usableHeightPrevious) {
            return;
        }
        int fullHeight = view.getRootView().getHeight();
        // The keyboard takes more than a quarter of the window: fit above it; else fill again.
        params.height = fullHeight - usableHeight > fullHeight / 4 ? usableHeight : originalHeight;
        view.requestLayout();
        usableHeightPrevious = usableHeight;
    }
}
