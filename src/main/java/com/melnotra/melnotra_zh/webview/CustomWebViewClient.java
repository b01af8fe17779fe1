/*
 * WebView client that loads http and https links in the same WebView and hands any other scheme to
 * the system as a view intent in a new task.
 */
package com.melnotra.melnotra_zh.webview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melnotra.melnotra_zh.utils.LogUtil;

/**
 * 网页内链接在当前 WebView 打开，其它协议交给系统应用
 */
public class CustomWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogUtil.e("shouldOverrideUrlLoading url:" + url);
        if (url.startsWith("http:") || url.startsWith("https:")) {
            view.loadUrl(url);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returning true in both branches tells the WebView the URL has been handled, so it does
        // not also load the URL itself.
        return true;
    }
}
