/*
 * Plain View with only the layout constructor; it adds no drawing, measuring or selection
 * behaviour of its own.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 滚轮选择器：性别弹窗（GenderDialog）布局中的视图，弹窗只查找它，未设置选项
 */
public class WheelView extends View {

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
