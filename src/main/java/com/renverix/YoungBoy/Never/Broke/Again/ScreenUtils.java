package com.renverix.YoungBoy.Never.Broke.Again;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class ScreenUtils {
    private ScreenUtils() {}

    /**
     * True when the configuration's screen size is large or more.
     */
    static boolean isLargeScreen(Context ctx) {
        int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's shorter side in pixels: its width when held upright.
     */
    static int getReferenceWidth(Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
