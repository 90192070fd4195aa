package com.kevin.o.chriss.offlinee;

import android.content.Context;
import android.util.DisplayMetrics;

final class DisplayUtils {
    private DisplayUtils() {
    }

    // The width that a base column count is made for: the display's width held upright, i.e. its
    // shorter side.
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    // Columns adjust to the actual width where the display is wider than that, e.g. turned on its
    // side.
    static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(context);
    }
}
