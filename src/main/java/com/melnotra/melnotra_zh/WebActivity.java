/*
 * Shows the web page whose address arrives in the EXTRA_WEB_URL intent extra, with a title-bar
 * progress bar fed by the chrome client's load progress. The custom WebViewClient keeps http and
 * https links inside the WebView and hands any other scheme to an ACTION_VIEW intent. Back first
 * walks the WebView's history and closes the screen only when there is none.
 */
package com.melnotra.melnotra_zh;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.view.CustomWebView;

public class WebActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key under which callers put the address to open.
     */
    public static final String EXTRA_WEB_URL = "extra_web_url";

    private ImageView mTitleImgBack;
    private TextView mTitleTxtName;
    private ProgressBar mTitleProgress;
    private CustomWebView mWebView;

    // 链接
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        initView();
        init();
        setListener();
    }

    @Override
    public void onBackPressed() {
        // Back steps through page history before leaving the screen.
        if(mWebView.canGoBack()){
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // 绑定控件
    private void initView(){
        mTitleImgBack = findViewById(R.id.title_img_back);
        mTitleTxtName = findViewById(R.id.title_txt_name);
        mTitleProgress = findViewById(R.id.title_progress);

        mWebView = findViewById(R.id.web_webView);
    }

    private void init(){
        if(getIntent() != null){
            // With no extra, url stays null; initWebView then only logs and loads nothing.
            url = getIntent().getStringExtra(EXTRA_WEB_URL);
        }
        initWebView();
    }

    // 监听事件
    private void setListener(){
        mTitleImgBack.setOnClickListener(this);
    }

    // 初始化 webView
    private void initWebView(){
        WebSettings webViewSettings = mWebView.getSettings();
        // Cached content is used whenever it exists, even if stale; the network is used only when
        // nothing is cached.
        webViewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mTitleProgress.setProgress(newProgress);
                // The bar is visible while loading below 100 and hidden once loading reaches 100.
                if(newProgress < 100){
                    mTitleProgress.setVisibility(View.VISIBLE);
                } else if(newProgress == 100){
                    mTitleProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result){
                // Keeps the default handling of JavaScript alerts.
                return super.onJsAlert(view, url, message, result);
            }
        });

        // Both clients and JavaScript are set before loadUrl, so the first page already runs with
        // them.
        mWebView.setWebViewClient(new GameWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);

        if(!TextUtils.isEmpty(url)) {
            LogUtil.e("webView uri:" + url);
            mWebView.loadUrl(url);
        } else {
            LogUtil.e("webView uri:NULL");
        }
    }

    /**
     * 异常提示框
     */
    private void receivedSslErrorDialog(WebView webView, SslErrorHandler handler, SslError error) {
        // Dialog texts come from language keys. The positive button lets the load proceed, and the
        // negative button cancels it.
        String msg = LanguageUtil.getLanguageByKey(this, "sslVerificationFailed");
        String buttomProceed = LanguageUtil.getLanguageByKey(this, "buttomProceed");
        String cancel = LanguageUtil.getLanguageByKey(this, "cancel");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(buttomProceed, new DialogInterface.OnClickListener() {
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
                // Reacts only on key release so one back press is handled once; it cancels the
                // load and closes the dialog.
                if (event.getAction() == KeyEvent.ACTION_UP &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    handler.cancel();
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.title_img_back){
            finish();
        }
    }

    /**
     * webViewClient
     */
    class GameWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.e("shouldOverrideUrlLoading url:" + url);

            try{
                // Web links load in this same WebView. Other schemes, e.g. tel: or mailto:, go to
                // whatever app handles ACTION_VIEW.
                if(url.startsWith("http:") || url.startsWith("https:") ) {
                    view.loadUrl(url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            }catch(Exception e){}

            // Every path returns true, so the WebView never handles navigation itself. If no app
            // accepts a scheme, the exception is swallowed and nothing happens.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
