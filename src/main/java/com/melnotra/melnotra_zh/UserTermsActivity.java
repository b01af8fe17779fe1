/*
 * Shows the user terms page in a WebView, with a title bar back button and a progress bar. The
 * page address is built from the app's current language and passed through Constans.url, so the
 * terms match the chosen language. The chrome client mirrors load progress in the title bar, and
 * GameWebViewClient keeps followed links inside the same WebView. The system back key walks the
 * web history first and only closes the screen when there is no earlier page.
 */
package com.melnotra.melnotra_zh;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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

/**
 * @Description: 用户协议
 */
public class UserTermsActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mTitleImgBack;
    private TextView mTitleTxtName;
    private ProgressBar mTitleProgress;
    private CustomWebView mWebView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_terms);
        initView();
        init();
        setListener();
    }

    @Override
    public void onBackPressed() {
        // Goes back one web page while history exists; the screen only closes once no earlier page
        // is left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void initView() {
        mTitleImgBack = (ImageView) findViewById(R.id.title_img_back);
        mTitleTxtName = (TextView) findViewById(R.id.title_txt_name);
        mTitleProgress = (ProgressBar) findViewById(R.id.title_progress);
        mWebView = (CustomWebView) findViewById(R.id.userTerms_webView);

       // The title text comes from the language table, so it follows the app language rather than
       // the layout.
       LanguageUtil.setText(this,mTitleTxtName,"aboutusUserTerm");
    }

    private void init() {
         initWebView();
    }

    private void setListener() {
        mTitleImgBack.setOnClickListener(this);



    }

    private void initWebView() {
        // Uses a cached copy whenever one exists, even an expired one, and only goes to the
        // network when there is none.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //优先使用缓存
        // A colour value of 0 is fully transparent, so the layout behind the WebView shows
        // through.
        mWebView.setBackgroundColor(0); // 设置背景色
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mTitleProgress.setProgress(newProgress);
                // The bar stays visible while the page loads and is hidden when progress reaches
                // 100.
                if (newProgress < 100) {
                    mTitleProgress.setVisibility(View.VISIBLE);
                } else if (newProgress == 100) {
                    mTitleProgress.setVisibility(View.GONE);
                }

            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        mWebView.setWebViewClient(new GameWebViewClient());
        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(true);
        //设置H5（访问文件数据）
        ws.setAllowContentAccess(true);
       // The current language is appended as a query parameter, so each language gets its own
       // version of the terms page.
       String uri = Constans.url("https://app.vendor.example/cms/user-terms?app"+"&language="+ LanguageUtil.getCurrLanguage(this));
        LogUtil.e("webView uri:" + uri);
        mWebView.loadUrl(uri);
    }


    class GameWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String s, Bitmap bitmap) {
        }

        /**
         * Loads every followed link in this same WebView and returns true, so the link is not
         * handed to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.e("shouldOverrideUrlLoading url:" + url);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView webView, String s) {

        }
    }

    /**
     * Builds a dialog for an SSL error: the positive button lets the load proceed, while the
     * negative button or the back key cancels it.
     */
    private void receivedSslErrorDialog(WebView webView, final SslErrorHandler handler, SslError error) {
        String message = LanguageUtil.getLanguageByKey(UserTermsActivity.this, "sslVerificationFailed");
        String bottomProceed = LanguageUtil.getLanguageByKey(UserTermsActivity.this,"buttomProceed");
        String cancel = LanguageUtil.getLanguageByKey(UserTermsActivity.this,"cancel");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(bottomProceed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
            }
        });
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on the key-up event, so a single back press cancels the handler and
                // closes the dialog once, not on both down and up.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    handler.cancel();
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_img_back:
                finish();
                break;
        }

    }
}
