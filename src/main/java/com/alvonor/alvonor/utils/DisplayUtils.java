/*
 * Formats millisecond durations, converts dp to pixels, and caches screen width and status bar
 * height in a private preference file. A stored 0 means not yet measured, so each getter measures
 * and saves on first use. After that it returns the cached value even if the real size changes,
 * for example on rotation.
 */
package com.alvonor.alvonor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Window;

public final class DisplayUtils {

    /**
     * For example, 3725000 ms is 3725 s: hours 1, minutes 2, seconds 5, giving "1:02:05". 65000 ms
     * gives "1:05". Minutes are zero-padded only when hours are shown.
     */
    public static String formatDuration(long duration) {
        long seconds = duration / 1000;
        long hours = seconds / 60 / 60;
        long minutes = duration / 1000 / 60 % 60;
        seconds = seconds % 60;
        if (hours <= 0) {
            return String.format("%d:%02d", minutes, seconds);
        } else {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
    }


    /**
     * densityDpi divided by 160 is the scale factor, so at 480 dpi, 10 dp gives 10 * 3 = 30 px.
     * The cast truncates any fraction.
     */
    public static int dpToPx(float dp, Context context) {
        float dpi = context.getResources().getDisplayMetrics().densityDpi;
        float factor = dpi / 160;
        return (int)(dp * factor);
    }

    public static int getScreenWidth(Context context) {
        SharedPreferences pre = context.getSharedPreferences(
                "com.sampleauthor.Dimensions", Context.MODE_PRIVATE);
        int width = pre.getInt("screen_width", 0);
        // On this first measurement the context must be an Activity, or the cast throws
        // ClassCastException.
        if (width == 0) {
            Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            pre.edit().putInt("screen_width", width).apply();
        }
        return pre.getInt("screen_width", 0);
    }

    /**
     * Returns without saving for a null or finishing activity, which leaves the cache at 0 so the
     * next call measures again.
     */
    private static void saveStatusBarHeight(Activity activity) {
        if(activity == null || activity.isFinishing()) {
            return;
        }
        int result = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // prefer the visible frame's top, fall back to the system dimension
        result = rectangle.top != 0 ? rectangle.top : result;
        activity.getSharedPreferences("com.sampleauthor.Dimensions",
                Context.MODE_PRIVATE).edit().putInt("status_bar_height",
                result).apply();
    }

    /**
     * A finishing activity gets 0 without the cache being touched.
     */
    public static int getStatusBarHeight(Activity activity) {
        if(activity.isFinishing()) {
            return 0;
        }
        int res = activity.getSharedPreferences("com.sampleauthor.Dimensions",
                Context.MODE_PRIVATE).getInt("status_bar_height", 0);
        if(res == 0){
            saveStatusBarHeight(activity);
        }
        // apply updates the in-memory preferences at once, so this second read sees the value just
        // saved. It is still 0 if measurement was skipped or found no height.
        return activity.getSharedPreferences("com.sampleauthor.Dimensions",
                Context.MODE_PRIVATE).getInt("status_bar_height", 0);
    }
}
