/*
 * Shows a cached HTML advert as a splash screen for a fixed time, then routes to the login screen
 * or the main screen depending on whether a token is stored. onCreate loads the ad from the cache
 * directory and schedules the route message after animTime. It also starts a once-per-second
 * countdown on the skip label. All timing and navigation go through one Handler, and the skip
 * label sends the same route message at once. onStop prunes cached ads by comparing the stored
 * adsVersion with the version that was shown. onDestroy drops any pending messages.
 */
package com.melnotra.melnotra_zh;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melnotra.melnotra_zh.utils.CacheUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.view.CustomWebView;

import java.io.File;

public class AdsActivity extends BaseActivity implements View.OnClickListener {

    private TextView txt_skip;
    private CustomWebView web_ads;
    /**
     * Message 0 opens login, message 1 opens the main screen with the incoming extras forwarded,
     * and message 2 ticks the countdown. Both route messages finish this screen so it is not left
     * on the back stack.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    Intent loginIntent = new Intent(AdsActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                    finish();
                    break;
                case 1:
                    Intent mainIntent = new Intent(AdsActivity.this,MainActivity.class);
                    if (getIntent() != null && getIntent().getExtras() != null){
                        mainIntent.putExtras(getIntent().getExtras());
                    }
                    startActivity(mainIntent);
                    finish();
                    break;
                case 2:
                    // With skipTime 5, the label shows 5 at once, then 4, 3, 2 and 1 one second
                    // apart. The tick posted at five seconds finds skipTime 0 and stops
                    // rescheduling.
                    if (skipTime > 0){
                        String skip = LanguageUtil.getLanguageByKey(AdsActivity.this, "skip");
                        txt_skip.setText(skipTime+" "+ skip);
                        skipTime--;
                        mHandler.sendEmptyMessageDelayed(2, 1000);
                    }
                    break;
            }
            // Returning false lets the Handler fall through to its own handleMessage, which does
            // nothing here.
            return false;
        }
    });

    /**
     * Stays empty unless a cached ad folder was found in onCreate; onStop compares it against the
     * stored version.
     */
    private String showAdsVersion = "";
    private int skipTime = 5;
    /**
     * Equals skipTime seconds, so the route message fires as the countdown runs out.
     */
    private int animTime = 5*1000;

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.e("ads onStop()");
        String adsVersion = (String) SharedPreferencesUtil.get(this, "adsVersion");
        // With no stored version, every cached ad is deleted. Otherwise, when the shown version
        // differs from the stored one, deleteAdsVersionOther is called with the stored version.
        if (TextUtils.isEmpty(adsVersion)){
            CacheUtil.deleteAds(this);
        } else {
            if (!showAdsVersion.equals(adsVersion)){
                CacheUtil.deleteAdsVersionOther(this, adsVersion);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the queue stops a delayed route message from launching a screen after this
        // activity is gone, and ends the countdown loop.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads);

        txt_skip = (TextView) findViewById(R.id.txt_skip);
        txt_skip.setOnClickListener(this);
        web_ads = (CustomWebView) findViewById(R.id.web_ads);
        web_ads.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        web_ads.setBackgroundColor(0);
        web_ads.setWebViewClient(new GameWebViewClient());
        web_ads.setInitialScale(100);
        WebSettings settings = web_ads.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        // File access stays on so the local image can load, but pages loaded from files cannot
        // reach other file or cross-origin content.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
        //读取缓存的广告页面并加载
        String path = getCacheDir().getPath() + "/melnotra_zh_ads/";
        File file = new File(path);
        if (file.exists()){
            //文件夹名即为广告版本号
            File[] fs = file.listFiles();
            if (fs != null && fs.length > 0){
                showAdsVersion = fs[0].getName();
                LogUtil.e("广告版本号：" + showAdsVersion);
                String adsImg = "MELNOTRA_ZH_ADS_IMAGE";
                File imgFile = new File(fs[0], adsImg + ".jpg");
                Uri uri = Uri.fromFile(imgFile);
                LogUtil.e("图片：" + uri.toString());
                String html = CacheUtil.readAds(this);
                if (!TextUtils.isEmpty(html)){
                    //将html中的图片占位符"MELNOTRA_ADS_IMAGE"替换为本地图片地址
                    html = html.replace("MELNOTRA_ADS_IMAGE", uri.toString());
                    LogUtil.e("Html:" + html);
                    // The image URI serves as the base URL, so relative references in the HTML
                    // resolve against the ad folder.
                    web_ads.loadDataWithBaseURL(uri.toString(), html, "text/html", "utf-8",null);
                }
            }
        }

        // The default of "" means a missing token is treated the same as being logged out.
        String uid = (String) SharedPreferencesUtil.get(this, "token", "");
        if (TextUtils.isEmpty(uid)) {
            //未登录
            mHandler.sendEmptyMessageDelayed(0, animTime);
        } else {
            //已登录
            mHandler.sendEmptyMessageDelayed(1, animTime);
        }

        // Sent without delay so the first countdown number appears immediately.
        mHandler.sendEmptyMessage(2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_skip:
                String uid = (String) SharedPreferencesUtil.get(this, "token", "");
                if (TextUtils.isEmpty(uid)) {
                    //未登录
                    mHandler.removeMessages(0);
                    mHandler.sendEmptyMessage(0);
                } else {
                    //已登录
                    mHandler.removeMessages(1);
                    mHandler.sendEmptyMessage(1);
                }
                break;
        }
    }

    /**
     * Every link the ad navigates to is handed to an external app through an ACTION_VIEW intent
     * limited to browsable activities. Clearing the component and selector leaves only the URL to
     * choose the handler. Because true is returned on every path, the web view never loads the
     * link itself, and a failed launch is silently ignored.
     */
    class GameWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.e("shouldOverrideUrlLoading url:" + url);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);
            } catch (Exception e) {
                return true;
            }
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
