/*
 * Shows the privacy notice web page below a title bar that has a back image and a progress bar.
 * The page URL carries the current language and passes through Constans.url before loading.
 * GameWebViewClient keeps every link inside the same web view, and the back key steps through the
 * web history before the activity closes. receivedSslErrorDialog builds a localized
 * proceed-or-cancel dialog around an SslErrorHandler.
 */
package com.melnotra.melnotra_zh;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnotra.melnotra_zh.utils.Constans;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.view.CustomWebView;

public class PrivacyNoticeActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mTitleImgBack;
    private TextView mTitleTxtName;
    private ProgressBar mTitleProgress;
    private CustomWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_notice);
        initView();
        init();
        setListener();
    }

    @Override
    public void onBackPressed() {
        // The back key steps through the page history first and closes the activity only when no
        // history is left; the title back image, by contrast, always finishes at once.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void initView() {
        mTitleImgBack = findViewById(R.id.title_img_back);
        mTitleTxtName = findViewById(R.id.title_txt_name);

        mTitleProgress = this.findViewById(R.id.title_progress);
        mWebView = this.findViewById(R.id.privacyNotice_webView);

        LanguageUtil.setText(this, mTitleTxtName, "aboutusPrivacyNotice");//隐私声明
    }

    private void init() {
        initWebView();
    }

    private void setListener() {
        mTitleImgBack.setOnClickListener(this);
    }

    private void initWebView() {
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.setBackgroundColor(Color.TRANSPARENT);// 背景透明

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                // The bar tracks the load: it stays visible below 100 and hides when the page
                // reaches 100.
                mTitleProgress.setProgress(newProgress);
                if (newProgress < 100) {
                    mTitleProgress.setVisibility(View.VISIBLE);
                } else if (newProgress == 100) {
                    mTitleProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onJsAlert(WebView webView, String url,
                                     String message, JsResult result) {
                return super.onJsAlert(webView, url, message, result);
            }
        });
        // Links are handled by GameWebViewClient, so they open in this view and not in an outside
        // browser.
        mWebView.setWebViewClient(new GameWebViewClient());
        // 启用javascript
        mWebView.getSettings().setJavaScriptEnabled(true);

        // The language query value comes from LanguageUtil.getCurrLanguage, and what loads is
        // whatever Constans.url returns for the built string.
        String uri = Constans.url("https://app.company.example/cms/privacy-notice?app&language=" + LanguageUtil.getCurrLanguage(this));
        LogUtil.e("webView uri:" + uri);
        mWebView.loadUrl(uri);
    }

    /**
     * Every button text comes from LanguageUtil keys. Proceed calls handler.proceed(), while the
     * Cancel button and a back-key release both call handler.cancel().
     */
    private void receivedSslErrorDialog(WebView webView, final SslErrorHandler handler, SslError error) {
        String sslVerificationFailed = LanguageUtil.getLanguageByKey(this, "sslVerificationFailed");
        String buttomProceed = LanguageUtil.getLanguageByKey(this, "buttomProceed");
        String cancel = LanguageUtil.getLanguageByKey(this, "cancel");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(sslVerificationFailed);//"SSL认证失败，是否继续访问该网站？"
        builder.setPositiveButton(buttomProceed, new DialogInterface.OnClickListener() {//"继续"
            public void onClick(DialogInterface dialog,
                                int which) {
                handler.proceed();
            }
        });
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {//"取消"
            public void onClick(DialogInterface dialog,
                                int which) {
                handler.cancel();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, KeyEvent event) {
                // 返回键抬起时取消
                if ((event.getAction() == 1) &&
                        (keyCode == 4)) {
                    // Dismisses the dialog as well as cancelling, and returns true so the key
                    // event is consumed and not handled again.
                    handler.cancel();
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        // The title back image is the only view registered with this listener.
        if (v.getId() == R.id.title_img_back) {
            finish();
        }
    }

    /**
     * webview视图
     */
    class GameWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            LogUtil.e("shouldOverrideUrlLoading url:" + url);
            // Loads the link in the same view; returning true tells the WebView that the app has
            // handled the navigation.
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
        }
    }

}
