/*
 * Adds nothing beyond the androidx constructor, so the divider drawable, insets and orientation
 * handling are the library's own.
 */
package com.melnotra.melnotra_zh.view.decoration;

import android.content.Context;

/**
 * 列表分割线，沿用 androidx 的 DividerItemDecoration（主题 listDivider）
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
