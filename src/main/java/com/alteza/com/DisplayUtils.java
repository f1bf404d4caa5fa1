package com.alteza.com;

import android.content.Context;

final class DisplayUtils {

    /**
     * Screens at least this many dp wide count as wide.
     */
    static final int WIDE_SCREEN_DP = 600;

    private DisplayUtils() {
    }

    static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= WIDE_SCREEN_DP;
    }

    /**
     * The window's width in pixels.
     */
    static int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
