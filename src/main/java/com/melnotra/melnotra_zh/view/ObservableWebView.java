/*
 * WebView that forwards each scroll change to an optional callback as a change rather than a
 * position, after the superclass has handled it. Scrolling from top 100 to 140 reports dx = 0, dy
 * = 40; scrolling up gives a negative dy.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 可监听页面滚动的 WebView（商城）
 */
public class ObservableWebView extends WebView {

    private OnScrollChangedCallback mCallback;

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mCallback != null) {
            mCallback.onScroll(l - oldl, t - oldt);
        }
    }

    public interface OnScrollChangedCallback {
        void onScroll(int dx, int dy);
    }
}
