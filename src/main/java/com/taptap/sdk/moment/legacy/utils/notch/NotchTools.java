package com.taptap.sdk.moment.legacy.utils.notch;

import android.view.WindowInsets;
import android.view.Window;

public class NotchTools {

    private static final NotchTools fullScreenTools = new NotchTools();

    public static NotchTools getFullScreenTools() {
        return fullScreenTools;
    }

    /**
     * Whether the screen has a cutout where the window is shown.
     */
    public boolean isNotchScreen(Window window) {
        WindowInsets insets = window.getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }
}
