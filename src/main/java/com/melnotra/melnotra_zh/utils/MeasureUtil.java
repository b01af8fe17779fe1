/*
 * Converts dp and sp to pixels and reads screen, status-bar and text sizes from the context's
 * resources and a Paint.
 */
package com.melnotra.melnotra_zh.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * 尺寸换算与屏幕、文字测量
 */
public final class MeasureUtil {

    private MeasureUtil() {
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncation rounds to nearest for positive values: 10dp at density 2.75
        // is 27.5, which gives 28.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float sp2px(Context context, float spValue) {
        // Uses the scaled density, so the user's font-size setting changes the result; the value
        // is not rounded.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, context.getResources().getDisplayMetrics());
    }

    /**
     * 屏幕宽高（像素）
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 状态栏高度（像素），取不到时为0
     */
    public static int getStatusBarHeight(Context context) {
        // Reads the platform's "status_bar_height" dimen; an id of 0 means it wasn't found.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static float calcTextWidth(Paint paint, String text) {
        return paint.measureText(text);
    }

    public static int calcTextHeight(Paint paint, String text) {
        Rect rect = new Rect();
        // The height is that of this text's glyph bounds, so it depends on which characters
        // appear, not only on the font size.
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.height();
    }
}
