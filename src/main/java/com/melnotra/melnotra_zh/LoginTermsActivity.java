/*
 * Shows a localized user-terms web page and lets the user accept or decline it before entering the
 * app. onCreate binds the views, reads the token passed in the launching intent, loads the terms
 * URL with the current language appended, and wires the clicks. Tapping agree stores the held
 * token and the intent's account in shared preferences, opens MainActivity and asks the app
 * manager to finish the other activities. Tapping disagree or the back icon just finishes this
 * screen, while the system back key first walks back through the web view's history.
 */
package com.melnotra.melnotra_zh;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.view.CustomWebView;

public class LoginTermsActivity extends BaseActivity implements View.OnClickListener{

    private ImageView mTitleImgBack;
    private TextView mTitleTxtName;
    private ProgressBar mTitleProgress;
    private CustomWebView mWebView;

    private TextView mTxtAgree;
    private TextView mTxtDisagree;

    /**
     * Replaced in init by the "token" intent extra, which is null when that extra is missing; it
     * is written to preferences only when the user agrees.
     */
    private String token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_terms);
        // initView must run before init and setListener, since both use the views it looks up.
        initView();
        init();
        setListener();
    }

    @Override
    public void onBackPressed() {
        // Back moves through the terms page history first, so only a page with no history left
        // closes the activity.
        if (mWebView.canGoBack()){
            mWebView.goBack();
        }else {
            super.onBackPressed();
        }
    }

    private void initView(){
        mTitleImgBack = (ImageView) findViewById(R.id.title_img_back);
        mTitleTxtName = findViewById(R.id.title_txt_name);
        mTitleProgress = (ProgressBar) findViewById(R.id.title_progress);
        mWebView = (CustomWebView) findViewById(R.id.userTerms_webView);
        mTxtAgree = findViewById(R.id.userTerms_txt_agree);
        mTxtDisagree = findViewById(R.id.userTerms_txt_disagree);

        LanguageUtil.setText(this,mTitleTxtName,"userTerms");
        LanguageUtil.setText(this,mTxtAgree,"userTermsAgree");
        LanguageUtil.setText(this,mTxtDisagree,"userTermsDisagree");
    }

    private void init(){
        if (getIntent() != null){
            token = getIntent().getStringExtra("token");
        }
        initWebView();
    }

    private void setListener(){
        mTitleImgBack.setOnClickListener(this);
        mTxtAgree.setOnClickListener(this);
        mTxtDisagree.setOnClickListener(this);
    }

    private void initWebView(){
        // Serves a cached copy whenever one exists, even an expired one, and only goes to the
        // network when nothing is cached.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.setBackgroundColor(0);//Webview background color
        mWebView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress runs from 0 to 100; the title bar progress bar is shown while below 100
                // and hidden at exactly 100.
                mTitleProgress.setProgress(newProgress);
                if (newProgress < 100){
                    mTitleProgress.setVisibility(View.VISIBLE);
                }else if (newProgress == 100){
                    mTitleProgress.setVisibility(ProgressBar.GONE);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        mWebView.setWebViewClient(new GameWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The language query value comes from LanguageUtil, so the requested terms page matches
        // the language the app currently shows.
        String url = "https://app.vendor.example/cms/user-terms?app&language=" + LanguageUtil.getCurrLanguage(this);
        LogUtil.e("webView uri:" + url);
        mWebView.loadUrl(url);
    }

    /**
     * Keeps link navigation inside this web view; the page-start and page-finish hooks are left
     * empty.
     */
    class GameWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.e("shouldOverrideUrlLoading url:" + url);
            // Loading the URL here and returning true means the web view itself handles every link
            // instead of passing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    private void receivedSslErrorDialog(WebView view, SslErrorHandler handler, SslError error){
        String message = LanguageUtil.getLanguageByKey(this,"sslVerificationFailed");
        String ok = LanguageUtil.getLanguageByKey(this,"buttomProceed");
        String cancel = LanguageUtil.getLanguageByKey(this,"cancel");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
            }
        });
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction()==KeyEvent.ACTION_UP && keyCode== KeyEvent.KEYCODE_BACK){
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
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_img_back:
            case R.id.userTerms_txt_disagree:
                finish();
                break;
            case R.id.userTerms_txt_agree:
                // Both stored values come from the intent that opened this screen; the account is
                // read directly from its "account" extra at tap time.
                if (getIntent() != null){
                    SharedPreferencesUtil.put(this,"token",token);
                    SharedPreferencesUtil.put(this,"account",getIntent().getStringExtra("account"));
                }
                startActivity(new Intent(this,MainActivity.class));
                // Runs after MainActivity has been started, with MainActivity passed as the class
                // to keep.
                appManager.finishAllOtherActivity(MainActivity.class);
                break;
        }
    }
}
