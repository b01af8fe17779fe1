/*
 * Hosts the solo play screen, which keeps the display on, shows one of three play fragments picked
 * by the current product type, and reports play time to the server. The handler sends a play-log
 * heartbeat with 0 right away and then once a minute until onDestroy stops it. The connection
 * banner is hidden or shown from the BLE connect-state callbacks. A product-info broadcast re-runs
 * the fragment choice and refreshes the reported product id. The WebView stays hidden until
 * OpenPiuUI finds an SVG for a fixed command and loads it.
 */
package com.melnotra.melnotra_zh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.bluetooth.BleProduct;
import com.melnotra.melnotra_zh.fragment.playui.CC_SMSPlayFragment;
import com.melnotra.melnotra_zh.fragment.playui.CC_SMVPlayFragment;
import com.melnotra.melnotra_zh.fragment.playui.SMPlayFragment;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.utils.AssetsUtil;
import com.melnotra.melnotra_zh.utils.CacheUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.view.CustomWebView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Map;

public class PlaySoloActivity extends BaseActivity implements BleManager.OnConnectStateListener {

    private RetrofitRequest baseRequest;
    private TextView title_txt_status;

    private FrameLayout frame_layout;
    private static final int WHAT_PLAY_HEART = 1;
    private String productId = "";
    /**
     * Heartbeat period in milliseconds: 60 * 1000 = 60000, so one report per minute.
     */
    private final int DELAY_PLAY_HEART = 60 * 1000;
    // 定时上报播放记录（心跳）
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Each heartbeat reports 0 and then queues the next one, so the loop continues until
            // onDestroy clears the queue.
            if (msg.what == WHAT_PLAY_HEART) {
                setPlayLogs(0);
                mHandler.sendEmptyMessageDelayed(WHAT_PLAY_HEART, DELAY_PLAY_HEART);
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing every pending message here ends the heartbeat loop, so no report is sent after
        // the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        // The final report passes 1 and goes through the application object rather than through
        // this activity's setPlayLogs.
        MyApplication.getApplication().setPlayLogs(1);
        unRegisterReceiver();
    }

    /**
     * The body is empty and super is not called, so the back key never closes this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_play_solo);
        // initView must run before init, because initWebView dereferences mWebView, which is only
        // set by findViewById here.
        initView();
        init();
        setListener();
    }

    private void initView() {
        title_txt_status = findViewById(R.id.title_txt_status);
        frame_layout = findViewById(R.id.frame_layout);
        mWebView = findViewById(R.id.play_solo_webView);

        LanguageUtil.setText(this, title_txt_status, "bluetoothDisconnected");//蓝牙已断开
    }

    private void init() {
        baseRequest = new RetrofitRequest();
        initWebView();
        initFragment();
        registerReceiver();
        // Starts the heartbeat. The first message is handled on a later looper pass, after
        // initFragment has set productId.
        mHandler.sendEmptyMessage(WHAT_PLAY_HEART);
    }

    private Fragment mFragment;

    private void setListener() {
        // Registers this activity for BLE connect-state callbacks, which drive the banner in
        // onConnected and onDisconnected.
        BleManager.getInstance(this).setOnConnectStateListener(this);
    }

    private void initFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // CC_SMS and CC_SMV get their own fragments. A null model, a null type or any other type
        // falls through to SMPlayFragment.
        if (MyApplication.getApplication().getmProductModel() != null
                && MyApplication.getApplication().getmProductModel().getType() != null
                && MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")) {
            // The instanceof check keeps the existing fragment when the product type is unchanged,
            // so a repeat broadcast re-commits the same instance instead of building a new one.
            if (!(mFragment instanceof CC_SMSPlayFragment)) {
                mFragment = new CC_SMSPlayFragment();
            }
        } else if (MyApplication.getApplication().getmProductModel() != null
                && MyApplication.getApplication().getmProductModel().getType() != null
                && MyApplication.getApplication().getmProductModel().getType().equals("CC_SMV")) {
            if (!(mFragment instanceof CC_SMVPlayFragment)) {
                mFragment = new CC_SMVPlayFragment();
            }
        } else {
            if (!(mFragment instanceof SMPlayFragment)) {
                mFragment = new SMPlayFragment();
            }
        }

        fragmentTransaction.replace(R.id.frame_layout, mFragment);
        // Committing with state loss allowed lets a broadcast that arrives after the activity's
        // state was saved still swap the fragment without throwing.
        fragmentTransaction.commitAllowingStateLoss();
        // productId is refreshed on every call, so heartbeats sent after a product-info broadcast
        // carry the new device code.
        productId = MyApplication.getApplication().getDeviceCode();
    }

    private CustomWebView mWebView;

    private void initWebView() {
        // LOAD_CACHE_ELSE_NETWORK uses a cached copy when one exists, even if it is stale.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.setBackgroundColor(Color.TRANSPARENT);// 背景透明
        mWebView.setInitialScale(100);// 设置载入的页面缩放百分比是100%
        // WebSettings设置
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);// 设置支持javascript
        settings.setJavaScriptCanOpenWindowsAutomatically(true);// 支持自动打开窗口
        settings.setAllowFileAccess(true);// 允许访问本地文件
        settings.setAllowContentAccess(true);// 允许加载内容提供者的资源
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
            }
        });
    }
    /**
     * Scans the BLE products for a CC_FUN entry whose fun list holds cmd. It returns the first
     * match whose SVG file exists, or null when nothing matches.
     */
    private String getSVGUrl(String cmd) {
        Map<String, BleProduct> FunBleProducts = BleManager
                .getInstance(PlaySoloActivity.this).getFunBleProducts();
        for (Map.Entry<String, BleProduct> entry : FunBleProducts.entrySet()) {
            if ("CC_FUN".equals(entry.getValue().getmProductModel().getType())) {
                if (entry.getValue().getmProductModel().getFun() != null) {
                    for (int i = 0; i < entry.getValue().getmProductModel().getFun().length; i++) {
                        if (cmd.equals(entry.getValue().getmProductModel().getFun()[i].getmCommand())) {
                            String nameSVG = entry.getValue().getmProductModel().getSvgName();
                            // For example, svgName "abc" with svgLeftRight 1 gives "abc_left.svg",
                            // while any other value gives "abc.svg".
                            if (entry.getValue().getmProductModel().getSvgLeftRight() == 1) {
                                nameSVG = nameSVG + "_left";
                            }
                            String nameSVG1 = nameSVG + ".svg";
                            // 优先使用已下载的SVG，否则使用assets中的
                            String webView = "file:///android_asset/" + nameSVG1;
                            boolean exists = CacheUtil.playSVGExists(PlaySoloActivity.this, nameSVG1);
                            if (exists) {
                                // A downloaded copy under filesDir/playSVG takes precedence over
                                // the asset of the same name.
                                webView = "file:///" + new File(getFilesDir() + "/playSVG", nameSVG1).getPath();
                            } else {
                                exists = AssetsUtil.isAssetExists(this, nameSVG1);
                            }
                            // If neither copy exists, the scan continues with the remaining
                            // commands and products instead of returning.
                            if (exists) {
                                return webView;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public void OpenPiuUI()
    {
        String cmd = "CC0B010C";
        String url = getSVGUrl(cmd);
        // A null or empty URL leaves the WebView in its current state and only logs the result.
        if (!TextUtils.isEmpty(url)) {
            LogUtil.e("webView uri:" + url);
            mWebView.loadUrl(url);
            mWebView.setVisibility(View.VISIBLE);
        }else {
            LogUtil.e("webView uri:" + url);
        }
    }

    public void setPlayLogs(int time) {
        // The token is read fresh from shared preferences on every report rather than cached in a
        // field.
        String token = (String) SharedPreferencesUtil.get(MyApplication.getApplication(), "token");

        // The request runs on the io scheduler and is observed on the main thread. The success
        // callback ignores the response.
        baseRequest.getApi()
                .setPlayLogs(token, productId, time)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(this, null, false) {
                    @Override
                    protected void onSuccess(HttpModel model) {
                    }
                });
    }

    @Override
    public void onConnected(int connectState) {
        // Only a positive state hides the banner. runOnUiThread makes sure the view is touched on
        // the main thread, whatever thread the callback arrives on.
        if (connectState > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    title_txt_status.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onDisconnected(int connectState) {
        // Only a state of exactly 0 shows the banner again. Other values leave it as it is.
        if (connectState == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    title_txt_status.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void unRegisterReceiver() {
        // unregisterReceiver throws if the receiver is not registered, so the exception is caught
        // and logged rather than crashing onDestroy.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnotra.melnotra_zh.action.product_info".equals(action)) {
                // Rebuilding the fragment and productId lets the screen follow a product change
                // without restarting the activity.
                initFragment();
            }
        }
    };

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melnotra.melnotra_zh.action.product_info");
        registerReceiver(mReceiver,filter);
    }
}
