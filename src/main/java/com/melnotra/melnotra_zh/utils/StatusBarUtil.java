/*
 * Pushes a title bar's content below a translucent status bar.
 */
package com.melnotra.melnotra_zh.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 沉浸式状态栏下的标题栏适配
 */
public final class StatusBarUtil {

    private StatusBarUtil() {
    }

    /**
     * 标题栏顶部留出状态栏高度：加上顶部内边距，固定高度时同时加高
     */
    public static void fitTitleBar(Context context, View titleBar) {
        int statusBarHeight = MeasureUtil.getStatusBarHeight(context);
        ViewGroup.LayoutParams lp = titleBar.getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed height grows; wrap-content
        // bars grow through the padding. Calling this twice adds the offset twice.
        if (lp != null && lp.height > 0) {
            lp.height += statusBarHeight;
            titleBar.setLayoutParams(lp);
        }
        titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop() + statusBarHeight,
                titleBar.getPaddingRight(), titleBar.getPaddingBottom());
    }
}
