/*
 * Shows the state of a locally connected device as an SVG drawing in a WebView, with speed-mode
 * and vibration-mode icons and a reversal arrow laid over it. onCreateView binds the views, and
 * lazyLoad fills the mode lists from the application's product model, picks the SVG (a cached file
 * or a bundled asset) and sizes the WebView for it. Once the page finishes loading, the colour
 * style and the connected device's current state are pushed into it. Later BLE frames arrive
 * through initBleAAData and initBleCCData as a two-character main type plus a hex subtype, and are
 * turned into Handler messages. The handler then updates the page through JavaScript calls or
 * updates the native icons, while safe-max changes are forwarded straight to the page.
 */
package com.melnotra.melnotra_zh.fragment.webfragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.fragment.SocketPlayFragment;
import com.melnotra.melnotra_zh.model.ProductModel;
import com.melnotra.melnotra_zh.utils.AnimUtil;
import com.melnotra.melnotra_zh.utils.CacheUtil;
import com.melnotra.melnotra_zh.utils.ColorUtil;
import com.melnotra.melnotra_zh.utils.HudongModeLocationUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.view.CustomWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 玩法设备-类型为sm：本地设备
 */
public class PlaySMMyFragment extends SocketPlayFragment {
    /**
     * Set in onCreate from getActivity(); used as the context for BleManager, Glide, ColorUtil and
     * the cached SVG directory, so it must be assigned before lazyLoad runs.
     */
    private BaseActivity baseActivity;

    /**
     * Defaults to 100 unless the one-argument constructor supplies another value.
     */
    private int mSafeMax = 100;

    private Gson mGson;
    /**
     * Speed modes in product order; a device mode index n is shown with the icon of element n-1.
     */
    private List<ProductModel.Mode> mModes;
    /**
     * Vibration modes, indexed the same 1-based way as mModes.
     */
    private List<ProductModel.Mode> mVibrationModes;

    private ImageView img_reversal;
    private ConstraintLayout layout_speed_mode;
    private ImageView img_speed_mode;
    private ConstraintLayout layout_vibrate_mode;
    private ImageView img_vibrate_mode;
    private ConstraintLayout layout_root;
    private CustomWebView web_device;

    public PlaySMMyFragment() {
    }

    public PlaySMMyFragment(int safemax) {
        this.mSafeMax = safemax;
    }

    /**
     * 创建
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = (BaseActivity) getActivity();
    }

    /**
     * 销毁
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 显示View
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_hudong_sm_my, container, false);
        initView(v);
        return v;
    }

    /**
     * 初始化View
     */
    private void initView(View v) {
        layout_root = (ConstraintLayout) v.findViewById(R.id.layout_root);
        web_device = (CustomWebView) v.findViewById(R.id.web_device);
        img_reversal = (ImageView) v.findViewById(R.id.img_reversal);
        layout_speed_mode = (ConstraintLayout) v.findViewById(R.id.layout_speed_mode);
        img_speed_mode = (ImageView) v.findViewById(R.id.img_speed_mode);
        layout_vibrate_mode = (ConstraintLayout) v.findViewById(R.id.layout_vibrate_mode);
        img_vibrate_mode = (ImageView) v.findViewById(R.id.img_vibrate_mode);
    }

    /**
     * 数据加载
     */
    @Override
    protected void lazyLoad() {
        // init must run before setListener and before any message reaches the handler, because it
        // creates the lists and the Gson instance that later code reads.
        init();
        setListener();
    }

    /**
     * 初始化
     */
    private void init() {
        // The lists are created before initProductData, which clears and refills them.
        mGson = new Gson();
        mModes = new ArrayList<>();
        mVibrationModes = new ArrayList<>();
        //产品数据
        initProductData();
        //初始化WebView
        initWebView();
    }

    /**
     * 初始化WebView
     */
    private void initWebView() {
        //设置网页优先使用缓存
        web_device.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //设置WebView背景
        web_device.setBackgroundColor(Color.TRANSPARENT);
        //初始缩放比例为100
        web_device.setInitialScale(100);
        //设置网页加载
        WebSettings webSettings = web_device.getSettings();
        //设置WebView属性，运行执行js脚本
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        String uri = "";
        // Without a product model, the bundled 01device_right.svg is loaded and the WebView keeps
        // the size set in the layout.
        if (MyApplication.getApplication().getmProductModel()!=null) {
            String svgName = MyApplication.getApplication().getmProductModel().getSvgName();
            // Mode icon positions are set from the base SVG name, before any "_right" suffix is
            // added.
            HudongModeLocationUtil.initModePosition(svgName, layout_root, R.id.web_device, R.id.layout_speed_mode, R.id.layout_vibrate_mode, 0);
            //左右版本使用_right的SVG
            if (MyApplication.getApplication().getmProductModel().getSvgLeftRight()==1) {
                // For example, a product SVG name "xdevice" with getSvgLeftRight()==1 is looked up
                // as "xdevice_right.svg" in the cache.
                svgName += "_right";
            }
            //优先使用缓存SVG文件
            if (CacheUtil.playSVGExists(baseActivity,svgName)) {
                File playFilePath = new File(baseActivity.getFilesDir()+"/playSVG",svgName+".svg");
                uri = "file:///"+playFilePath.getPath();
            }else {
                // Falling back to the bundled speed.svg also renames svgName, so the sizing check
                // below picks the narrow tall layout for it.
                svgName = "speed.svg";
                uri = "file:///android_asset/"+svgName;
            }
            // Sizes the WebView to suit the drawing. "H,1:2.75" makes height 2.75 times width; at
            // 15% of a 1000px-wide parent that gives 150px by 412.5px.
            if (svgName.equals("speed.svg")||svgName.contains("02device")||svgName.contains("03device")||svgName.contains("04device")||svgName.contains("05device")||svgName.contains("06device")||svgName.contains("07device")||svgName.contains("09device")) {
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(layout_root);
                constraintSet.constrainPercentWidth(R.id.web_device, 0.15f);
                constraintSet.setDimensionRatio(R.id.web_device,"H,1:2.75");
                constraintSet.applyTo(layout_root);
            } else if (svgName.contains("08device")) {
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(layout_root);
                constraintSet.constrainPercentWidth(R.id.web_device, 0.34f);
                constraintSet.setDimensionRatio(R.id.web_device,"H,1:0.788");
                constraintSet.applyTo(layout_root);
            } else {
                // Any other drawing takes half the width, with height 0.383 times width, e.g.
                // 500px by about 192px.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(layout_root);
                constraintSet.constrainPercentWidth(R.id.web_device, 0.5f);
                constraintSet.setDimensionRatio(R.id.web_device,"H,1:0.383");
                constraintSet.applyTo(layout_root);
            }
        }else {
            uri = "file:///android_asset/01device_right.svg";
        }
        // Each branch above assigns a non-empty uri; the check only decides which log line is
        // written.
        if (!TextUtils.isEmpty(uri)) {
            LogUtil.e("webView uri:"+uri);
            web_device.loadUrl(uri);
        }else {
            LogUtil.e("webView uri:NULL");
        }
        // Styling and state are pushed in onPageFinished so that setColorStyle, setSpeed and the
        // other script functions are called on the loaded SVG page. The two colours go in with
        // index 1 first, then index 0.
        web_device.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //设置预设颜色
                refreshColorStyleUI(R.color.app_style_color10,1);
                refreshColorStyleUI(R.color.app_style_color,0);
                //加载完成后设置初始属性
                initMyBleDataUI();
            }
        });
    }

    /**
     * 设置监听器
     */
    private void setListener() {
        // Returning true consumes every long press, so the WebView's own long-press handling never
        // runs.
        web_device.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * 初始化蓝牙数据的UI
     */
    private void initMyBleDataUI() {
        // Reads the connected device's cached speed, mode, vibration mode and reversal, and posts
        // them to the handler in that order.
        LogUtil.e("initMyBleDataUI:"+BleManager.getInstance(baseActivity).getmConnBleDevice());
        if (BleManager.getInstance(baseActivity).getmConnBleDevice()!=null) {
            //速度
            Message msg = new Message();
            // Speed is posted before the mode because refreshSpeedUI hides the speed-mode icon;
            // the later WHAT_MODE message restores it when the mode index is valid.
            msg.what = WHAT_SPEED;
            msg.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getSpeed();
            mHandler.sendMessage(msg);
            //速度模式
            msg = new Message();
            msg.what = WHAT_MODE;
            msg.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getMode();
            mHandler.sendMessage(msg);
            //震动模式
            msg = new Message();
            msg.what = WHAT_VIBRATION_MODE;
            msg.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getVibrationMode();
            mHandler.sendMessage(msg);
            //正转反转
            msg = new Message();
            msg.what = WHAT_REVERSAL;
            msg.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getReversal();
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 设置Web颜色样式
     */
    private void refreshColorStyleUI(int colorRes, int colorIndex) {
        // ColorUtil turns the colour resource into a hex string, which is placed in single quotes
        // as the first argument of setColorStyle; colorIndex says which colour slot of the page it
        // fills.
        String colorStyle = ColorUtil.toHexEncoding(baseActivity, colorRes);
        String toWebString = "javascript:setColorStyle('"+colorStyle+"', "+colorIndex+")";
        web_device.evaluateJavascript(toWebString, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setColorStyle Receive:"+value);
            }
        });
    }

    /**
     * 设置网页当前速度
     */
    private void refreshSpeedUI(int speed, int scaleOverMax) {
        // Every speed update first hides the speed-mode icon by passing index 0, so a plain speed
        // value and a speed mode are never shown together unless a mode message follows.
        refreshSpeedModeUI(0);
        // Builds a call such as setSpeed(40, 0). The handler always passes 0 as the second
        // argument.
        String toWebString = "javascript:setSpeed("+speed+", "+scaleOverMax+")";
        web_device.evaluateJavascript(toWebString, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setSpeed Receive:"+value);
            }
        });
    }

    /**
     * 刷新速度模式的UI
     */
    private void refreshSpeedModeUI(int modeIndex) {
        // Mode indexes are 1-based, and 0 means no mode. With three modes, index 2 shows
        // mModes.get(1), while 0 or 4 hides the icon.
        if (modeIndex>0&&modeIndex<=mModes.size()) {
            layout_speed_mode.setVisibility(View.VISIBLE);
            // The old drawable is cleared before Glide loads the new icon, so the previous mode's
            // icon doesn't stay visible while the load is pending.
            img_speed_mode.setImageDrawable(null);
            Glide.with(baseActivity).load(mModes.get(modeIndex-1).getmIconUrl()).into(img_speed_mode);
        }else {
            layout_speed_mode.setVisibility(View.GONE);
            img_speed_mode.setImageDrawable(null);
        }
    }

    /**
     * 刷新震动模式的UI
     */
    private void refreshVibrateModeUI(int modeIndex) {
        // Same 1-based rule as refreshSpeedModeUI, applied to mVibrationModes. A vibration index
        // of 0, as sent by the "02" all-off frames, hides the icon.
        if (modeIndex>0&&modeIndex<=mVibrationModes.size()) {
            layout_vibrate_mode.setVisibility(View.VISIBLE);
            img_vibrate_mode.setImageDrawable(null);
            Glide.with(baseActivity).load(mVibrationModes.get(modeIndex-1).getmIconUrl()).into(img_vibrate_mode);
        }else {
            layout_vibrate_mode.setVisibility(View.GONE);
            img_vibrate_mode.setImageDrawable(null);
        }
    }

    /**
     * 刷新正转反转的UI
     */
    private void refreshReversalUI(int reversal) {
        // A value of 1 runs the rotation in direction 1 and mirrors the arrow around the Y axis;
        // any other value runs direction 0 and unmirrors it.
        if (reversal==1) {
            AnimUtil.rotate(img_reversal, 1);
            img_reversal.setRotationY(180);
        }else {
            AnimUtil.rotate(img_reversal, 0);
            img_reversal.setRotationY(0);
        }
    }

    /**
     * 设置滑竿最大值
     */
    @Override
    public void onSetSafeMax(int safeMax) {
        // The null check covers calls made before onCreateView has bound the WebView; such calls
        // are dropped rather than queued.
        if (web_device!=null) {
            String toWebString = "javascript:setMaxSpeed("+safeMax+")";
            web_device.evaluateJavascript(toWebString, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    LogUtil.w("setMaxSpeed Receive:"+value);
                }
            });
        }
    }

    @Override
    public void onSetVibrateSafeMax(int vibrateSafeMax) {
        // Same guard as onSetSafeMax; passes the vibration limit to the page's setMaxVibrate
        // function.
        if (web_device!=null) {
            String toWebString = "javascript:setMaxVibrate("+vibrateSafeMax+")";
            web_device.evaluateJavascript(toWebString, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    LogUtil.w("setMaxVibrate Receive:"+value);
                }
            });
        }
    }

    @Override
    public void onNotify(@Nullable String command) {

    }

    /**
     * Message codes shared by the BLE parsers and mHandler. The callback below acts only on
     * WHAT_SPEED, WHAT_MODE, WHAT_VIBRATION_MODE and WHAT_REVERSAL; other codes fall to default.
     */
    private final int WHAT_SPEED = 1;
    private final int WHAT_MODE = 2;
    private final int WHAT_CLIMAX = 3;
    private final int WHAT_HIDE_HEART = 4;
    private final int WHAT_VIBRATION_MODE = 5;
    private final int WHAT_MUSIC = 6;
    private final int WHAT_SAFE = 7;
    private final int WHAT_REVERSAL = 8;
    /**
     * Created with the no-argument Looper form, so it is bound to the looper of the thread that
     * constructs the fragment. BLE data posted from other threads is applied to the views on that
     * thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case WHAT_SPEED:
                    // msg.obj must hold an Integer; every sender in this class boxes an int.
                    int value = (int) msg.obj;
                    refreshSpeedUI(value, 0);
                    break;
                case WHAT_MODE:
                    int type = (int) msg.obj;
                    refreshSpeedModeUI(type);
                    break;
                case WHAT_VIBRATION_MODE:
                    int vibrate = (int) msg.obj;
                    refreshVibrateModeUI(vibrate);
                    break;
                case WHAT_REVERSAL:
                    int reversal = (int) msg.obj;
                    refreshReversalUI(reversal);
                    break;
                default:
                    break;
            }
            // Returning false lets Handler.handleMessage run as well; that method is not
            // overridden here, so nothing more happens.
            return false;
        }
    });
    /**
     * 解析产品数据
     */
    @Override
    public void initProductData() {
        // With no product model, the lists stay as they were and the reversal arrow's visibility
        // is left unchanged.
        ProductModel productModel = MyApplication.getApplication().getmProductModel();
        if (productModel==null) {
            return;
        }
        mModes.clear();
        if (productModel.getModes()!=null) {
            // The product's arrays are copied into the lists in order, which keeps the 1-based
            // mode indexes lined up with the icons.
            List<ProductModel.Mode> modes = Arrays.asList(productModel.getModes());
            mModes.addAll(modes);
        }
        mVibrationModes.clear();
        if (productModel.getVibrations()!=null) {
            List<ProductModel.Mode> vibrations = Arrays.asList(productModel.getVibrations());
            mVibrationModes.addAll(vibrations);
        }
        // The arrow is shown only when the product reports reversal==1. Any running rotation is
        // cleared first in both cases, so a hidden arrow doesn't keep animating.
        if (productModel.getReversal()==1) {
            img_reversal.clearAnimation();
            img_reversal.setVisibility(View.VISIBLE);
        }else {
            img_reversal.clearAnimation();
            img_reversal.setVisibility(View.GONE);
        }
    }

    @Override
    public void initBleAAData(String mainType, String subType) {
        // mainType picks the meaning of the frame, and subType carries a hex value. Each parse
        // sits in a try block, so a malformed hex string is logged and that message is simply not
        // sent.
        switch (mainType) {
            // An all-off frame resets speed to 0, which also hides the speed-mode icon, and resets
            // vibration mode to 0, which hides the vibration icon. It also posts a music-off
            // message.
            case "02"://心跳，全部关闭
                //隐藏心跳
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    //速度关闭
                    Message msg = new Message();
                    msg.what = WHAT_SPEED;
                    msg.obj = 0;
                    mHandler.sendMessage(msg);
                    //震动模式关闭
                    msg = new Message();
                    msg.what = WHAT_VIBRATION_MODE;
                    msg.obj = 0;
                    mHandler.sendMessage(msg);
                    //听音乐关闭
                    msg = new Message();
                    msg.what = WHAT_MUSIC;
                    msg.obj = 0;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "07"://听音乐
                try {
                    // Music frames are forwarded only when the product model reports music==1. For
                    // example, subType "0A" becomes 10.
                    if (MyApplication.getApplication().getmProductModel()!=null&&MyApplication.getApplication().getmProductModel().getMusic()==1) {
                        Message msg = new Message();
                        msg.what = WHAT_MUSIC;
                        msg.obj = Integer.valueOf(subType, 16);
                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "03"://心跳，速度
            case "04"://心跳，速度
                //隐藏心跳
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    // Hex speed is clamped to 0..100; for example "1E" gives 30, and "FF" gives
                    // 255, which becomes 100.
                    int speed = Integer.valueOf(subType, 16);
                    if (speed>100)speed=100;
                    if (speed<0)speed=0;
                    Message msg = new Message();
                    msg.what = WHAT_SPEED;
                    msg.obj = speed;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "05"://心跳，速度模式
                //隐藏心跳
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    // The hex value is passed as a 1-based speed-mode index without clamping;
                    // refreshSpeedModeUI hides the icon when it is out of range.
                    int mode = Integer.valueOf(subType, 16);
                    Message msg = new Message();
                    msg.what = WHAT_MODE;
                    msg.obj = mode;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // When the product has climax==1, only subType "00" posts a climax message and other
            // subtypes are ignored. Otherwise the frame is read as a vibration mode only for
            // products of type "sm2".
            case "06"://高潮或震动模式
                try {
                    if (MyApplication.getApplication().getmProductModel()!=null) {
                        if (MyApplication.getApplication().getmProductModel().getClimax()==1) {
                            if ("00".equals(subType)) {
                                mHandler.sendEmptyMessage(WHAT_CLIMAX);
                            }
                        } else if ("sm2".equals(MyApplication.getApplication().getmProductModel().getType())) {
                            //震动模式
                            int vibrate = Integer.valueOf(subType, 16);
                            Message msg = new Message();
                            msg.what = WHAT_VIBRATION_MODE;
                            msg.obj = vibrate;
                            mHandler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void initBleCCData(String cmd, String mainType, String subType) {
        // Handles the same kinds of values as initBleAAData, but with different main-type codes,
        // no heart message and no product checks. For example, speed here comes with "03" and
        // speed mode with "04".
        switch (mainType) {
            case "02"://全部关闭
                try {
                    //速度关闭
                    Message msg = new Message();
                    msg.what = WHAT_SPEED;
                    msg.obj = 0;
                    mHandler.sendMessage(msg);
                    //震动模式关闭
                    msg = new Message();
                    msg.what = WHAT_VIBRATION_MODE;
                    msg.obj = 0;
                    mHandler.sendMessage(msg);
                    //听音乐关闭
                    msg = new Message();
                    msg.what = WHAT_MUSIC;
                    msg.obj = 0;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "03"://速度
                try {
                    // Same clamp as the AA speed frame: "64" gives exactly 100, and anything
                    // larger is cut to 100.
                    int speed = Integer.valueOf(subType, 16);
                    if (speed>100)speed=100;
                    if (speed<0)speed=0;
                    Message msg = new Message();
                    msg.what = WHAT_SPEED;
                    msg.obj = speed;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "06"://震动模式
                try {
                    int vibrate = Integer.valueOf(subType, 16);
                    Message msg = new Message();
                    msg.what = WHAT_VIBRATION_MODE;
                    msg.obj = vibrate;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "04"://速度模式
                try {
                    int mode = Integer.valueOf(subType, 16);
                    Message msg = new Message();
                    msg.what = WHAT_MODE;
                    msg.obj = mode;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "01":
                try {
                    //听音乐开关、正转反转
                    Message msg = new Message();
                    if ("B0".equals(subType)) {
                        msg.what = WHAT_MUSIC;
                        msg.obj = 0;
                        mHandler.sendMessage(msg);
                    }else if ("B1".equals(subType)) {
                        msg.what = WHAT_MUSIC;
                        msg.obj = 1;
                        mHandler.sendMessage(msg);
                    }else if ("C0".equals(subType)) {
                        msg.what = WHAT_REVERSAL;
                        // For both C0 and C1, the reversal value is read from the connected BLE
                        // device rather than taken from the subtype itself.
                        msg.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getReversal();
                        mHandler.sendMessage(msg);
                    }else if ("C1".equals(subType)) {
                        msg.what = WHAT_REVERSAL;
                        msg.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getReversal();
                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
