/*
 * Static helpers that read the display's pixel width and the adaptive_columns boolean resource
 * from a context's resources.
 */
package com.quavebex.djparty;

import android.content.Context;

public class ScreenUtils {

    public static int getScreenWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }
}
