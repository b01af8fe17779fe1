/*
 * WebView that hides both scroll bars and turns off the over-scroll edge effect when constructed;
 * otherwise it is a plain WebView.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 应用内 WebView：不显示滚动条、无越界回弹（设备图、动画、协议页）
 */
public class CustomWebView extends WebView {

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }
}
