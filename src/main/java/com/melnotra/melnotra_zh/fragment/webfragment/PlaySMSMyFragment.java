/*
 * Shows a connected device's live state in a WebView-hosted SVG and lets the user switch between
 * automatic and manual running and drag start and end stroke markers. Incoming BLE CC data arrives
 * in initBleCCData as hex command and value strings, which become Handler messages; each message
 * code drives a refresh method that updates native views and calls a JavaScript function in the
 * loaded page. Setup is staged: onCreateView binds views, lazyLoad loads product modes and the SVG
 * page, and only after the page finishes loading are the theme colours, the position status and
 * the connected device's current values pushed into it. The slider touch handlers and the BLE
 * refreshes share mPositionStart and mPositionEnd, which keep the two markers a fixed minimum gap
 * apart.
 */
package com.melnotra.melnotra_zh.fragment.webfragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.fragment.SocketPlayFragment;
import com.melnotra.melnotra_zh.manager.RecorderVolumeManager;
import com.melnotra.melnotra_zh.model.ProductModel;
import com.melnotra.melnotra_zh.utils.CacheUtil;
import com.melnotra.melnotra_zh.utils.ColorUtil;
import com.melnotra.melnotra_zh.utils.Constans;
import com.melnotra.melnotra_zh.utils.HudongModeLocationUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.view.CustomWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlaySMSMyFragment extends SocketPlayFragment {

    private ConstraintLayout layout_root;
    private CustomWebView web_device;
    private ConstraintLayout layout_speed_mode;
    private ImageView img_speed_mode;
    private ImageView img_auto;
    private ConstraintLayout layout_position_box;
    private ConstraintLayout layout_position_min;
    private ConstraintLayout layout_position_max;
    private TextView txt_position_min;
    private TextView txt_position_max;
    private ProgressBar progress_position;
    private BaseActivity baseActivity;
    private Gson mGson;
    private List<String> mModes;
    /**
     * 1 shows the position slider box and the auto toggle once the page loads; initWebView sets it
     * to 0 for the narrower device layouts.
     */
    private int mPositionStatus = 1;
    private int mSafeMax = 100;

    private RecorderVolumeManager recorderVolumeManager;

    /**
     * The Handler is built without a Looper argument, so it binds to the thread that constructs
     * the fragment, and messages run in the order they were sent. msg.what is a command code and
     * msg.obj must be a boxed Integer, because the cast unboxes it. Returning false lets the
     * Handler's own handleMessage run afterwards.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int value = (int)msg.obj;
            switch (msg.what){
                case 1:
                    //0自动1手动
                    refreshStrokeType(value == 161 ? 1 : 0);
                    break;
                case 4:
                    refreshSpeedModeUI(value);
                    break;
                case 3:
                    refreshSpeedUI(value, 0);
                    break;
                case 2:
                    // Only a value of 0 is acted on. It resets the stroke type to automatic and
                    // sets speed and position to 0. Any other value under this code is ignored.
                    if (value == 0 ) {
                        refreshStrokeType(0);
                        refreshSpeedUI(0, 0);
                        refreshPositionUI(0);
                    }
                    break;
                case 9:
                    refreshSmoothUI(value);
                    break;
                case 10:
                    //位置上报
                    refreshPositionUI(value);
                    break;

                case 7:
                    //设置行程区段起始位置
                    refreshStartBitUI(value);
                    break;
                case 8:
                    //设置行程区段结束位置
                    refreshEndBitUI(value);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    public PlaySMSMyFragment() {
    }

    public PlaySMSMyFragment(int safe_max) {
        this.mSafeMax = safe_max;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds views here; the WebView is configured later in lazyLoad, so none of the
        // refresh methods can run before this inflate.
        View view = inflater.inflate(R.layout.fragment_hudong_sms_my, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host activity is a BaseActivity. This reference serves as the
        // Context for BleManager, Glide, CacheUtil and colour and language lookups.
        baseActivity = (BaseActivity)getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // recorderVolumeManager is only created in init, so it stays null if lazyLoad never ran.
        if (null != recorderVolumeManager){
            recorderVolumeManager.cancelRecording();
        }
    }

    /**
     * 初始化View
     */
    private void initView(View view) {
        layout_root = view.findViewById(R.id.layout_root);
        web_device = view.findViewById(R.id.web_device);
        layout_speed_mode = view.findViewById(R.id.layout_speed_mode);
        img_speed_mode = view.findViewById(R.id.img_speed_mode);
        img_auto = view.findViewById(R.id.img_auto);
        layout_position_box = view.findViewById(R.id.layout_position_box);
        layout_position_min = view.findViewById(R.id.layout_position_min);
        layout_position_max = view.findViewById(R.id.layout_position_max);
        txt_position_min = view.findViewById(R.id.txt_position_min);
        txt_position_max = view.findViewById(R.id.txt_position_max);
        progress_position = view.findViewById(R.id.progress_position);
    }

    /**
     * 初始化WebView，并按设备类型设置宽度比例和宽高比
     */
    private void initWebView() {
        // Cache-first loading combined with a transparent background lets the SVG draw over the
        // fragment's own layout.
        web_device.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //缓存优先
        web_device.setBackgroundColor(0);
        web_device.setInitialScale(100);
        // 支持js
        WebSettings settings = web_device.getSettings();
        // JavaScript must be enabled, because every refresh method drives the page through
        // evaluateJavascript.
        settings.setJavaScriptEnabled(true);
        // 允许通过js打开新窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 设置是否允许访问文件数据
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // 目标设备SVG文件
        String uri = null;
        // With no product model, the fallback asset is loaded, no width or ratio change is
        // applied, and mPositionStatus keeps its current value.
        if (null != MyApplication.getApplication().getmProductModel()){
            String deviceName = MyApplication.getApplication().getmProductModel().getSvgName();
            HudongModeLocationUtil.initModePosition(deviceName, layout_root, R.id.web_device, R.id.layout_speed_mode, -1, 0);
            String svg_name = deviceName;
            // A value of 1 selects the right-hand variant. For example, "05device" becomes
            // "05device_right" both for the cache lookup and for the file name.
            if (MyApplication.getApplication().getmProductModel().getSvgLeftRight() == 1){
                svg_name += "_right";
            }
            // A cached SVG under filesDir/playSVG takes priority. Otherwise the bundled speed.svg
            // is used, and deviceName is rewritten so that the first layout branch below is taken.
            if (CacheUtil.playSVGExists(baseActivity, svg_name)) {
                File svgFile = new File(baseActivity.getFilesDir() + "/playSVG", svg_name + ".svg");
                uri = "file:///" + svgFile.getPath();
            } else {
                uri = "file:///android_asset/speed.svg";
                deviceName = "speed.svg";
            }

            // These device layouts get a narrow WebView at 15% of the parent width, with height
            // derived from width at 1:2.75. For a width of 160 px, that gives about 440 px of
            // height. They also hide the position controls by setting mPositionStatus to 0.
            if (deviceName.equals("speed.svg") || deviceName.contains("02device") || deviceName.contains("03device") || deviceName.contains("04device") ||
                    deviceName.contains("05device") || deviceName.contains("06device") || deviceName.contains("07device") || deviceName.contains("09device")
                    ) {
                ConstraintSet set = new ConstraintSet();
                set.clone(layout_root);
                set.constrainPercentWidth(R.id.web_device, 0.15f);
                set.setDimensionRatio(R.id.web_device, "H,1:2.75");
                set.applyTo(layout_root);
                mPositionStatus = 0;
            } else if (deviceName.contains("08device")){
                ConstraintSet set = new ConstraintSet();
                set.clone(layout_root);
                set.constrainPercentWidth(R.id.web_device, 0.34f);
                set.setDimensionRatio(R.id.web_device, "H,1:0.788");
                set.applyTo(layout_root);
                mPositionStatus = 0;
            } else {
                // All other devices use half the parent width at 1:0.383 and keep mPositionStatus
                // at 1, so the slider box and auto toggle stay visible.
                ConstraintSet set = new ConstraintSet();
                set.clone(layout_root);
                set.constrainPercentWidth(R.id.web_device, 0.5f);
                set.setDimensionRatio(R.id.web_device, "H,1:0.383");
                set.applyTo(layout_root);
            }
        } else {
            uri = "file:///android_asset/01device_right.svg";
        }

        if (!TextUtils.isEmpty(uri)) {
            LogUtil.e("webView uri:" + uri);
            web_device.loadUrl(uri);
        } else {
            LogUtil.e("webView uri:NULL");
        }
        web_device.setWebViewClient(new WebViewClient() {
            // The page's JavaScript functions only exist once loading has finished, which is why
            // colours, the position status and the device snapshot are all pushed from here
            // instead of from init.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mPositionStatus == 1) {
                    layout_position_box.setVisibility(View.VISIBLE);
                    img_auto.setVisibility(View.VISIBLE);
                }else {
                    layout_position_box.setVisibility(View.GONE);
                    img_auto.setVisibility(View.GONE);
                }
                //初始化主题色
                refreshColorStyleUI(R.color.app_style_color10, 1);
                refreshColorStyleUI(R.color.app_style_color, 0);
                refreshPositionStatus(mPositionStatus);
                //初始化蓝牙数据
                initMyBleDataUI();
            }
        });
    }

    @Override
    protected void lazyLoad() {
        // Both steps use the view fields bound in onCreateView. init must come first, because it
        // loads the WebView before setListener attaches handlers.
        init();
        setListener();
    }

    /**
     * @Description : 初始化方法
     * @Param : []
     */
    private void init() {
        mGson = new Gson();
        // mModes must exist before initProductData fills it, and initWebView needs it filled
        // because the page load ends in refreshSpeedModeUI lookups.
        mModes = new ArrayList<>();
        initProductData();
        initWebView();

        recorderVolumeManager = new RecorderVolumeManager();
    }

    /**
     * @Description : 设置监听
     * @Param : []
     */
    private void setListener() {
        //禁用长按事件
        web_device.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes long presses, so the WebView shows no text selection or
                // context menu.
                return true;
            }
        });

        img_auto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 当前自动模式
                if (BleManager.getInstance(baseActivity).getmConnBleDevice() != null && BleManager.getInstance(baseActivity).getmConnBleDevice().getRunMode() == 0) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = 161;//161 手动
                    mHandler.sendMessage(message);
                    BleManager.getInstance(baseActivity).writeRunManual();
                } else {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = 160;//160 自动
                    mHandler.sendMessage(message);
                    BleManager.getInstance(baseActivity).writeRunAuto();
                }
            }
        });
        // 滑块拖动事件
        layout_position_min.setOnTouchListener(minOnTouch);
        layout_position_max.setOnTouchListener(maxOnTouch);
    }

    @Override
    public void onSetSafeMax(int progress){
        // web_device is null until onCreateView has bound it, so safe-max updates arriving earlier
        // are dropped.
        if (null != web_device){
            web_device.evaluateJavascript("javascript:setMaxSpeed(" + progress + ")", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    LogUtil.w("setMaxSpeed Receive:" + value);
                }
            });
        }
    }

    @Override
    public void onSetVibrateSafeMax(int progress){
        if (null != web_device){
            web_device.evaluateJavascript("javascript:setMaxVibrate(" + progress + ")", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    LogUtil.w("setMaxVibrate Receive:" + value);
                }
            });
        }
    }

    /**
     * 初始化蓝牙数据到UI
     */
    private void initMyBleDataUI() {
        LogUtil.e("initMyBleDataUI:" + BleManager.getInstance(baseActivity).getmConnBleDevice());
        // Without a connected device nothing is pushed, and the page keeps whatever its SVG shows
        // by default.
        if (BleManager.getInstance(baseActivity).getmConnBleDevice() == null) {
            return;
        }
        //0自动1手动
        Message message = new Message();
        message.what = 1;
        // The device's run mode is translated back into the 161 and 160 codes so it passes through
        // the same handler path as live BLE data.
        message.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getRunMode() == 1 ? 161 : 160;
        mHandler.sendMessage(message);

        message = new Message();
        // Speed (3) is deliberately queued before mode (4). refreshSpeedUI always hides the mode
        // icon, so the mode message that follows can show it again.
        message.what = 3;
        message.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getSpeed();
        mHandler.sendMessage(message);

        message = new Message();
        message.what = 4;
        message.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getMode();
        mHandler.sendMessage(message);

        // 设置行程区段起始位置
        message = new Message();
        message.what = 7;
        message.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getStartPosition();
        mHandler.sendMessage(message);

        // 设置行程区段结束位置
        message = new Message();
        message.what = 8;
        message.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getStopPosition();
        mHandler.sendMessage(message);

        message = new Message();
        message.what = 9;
        message.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getSmoothness();
        mHandler.sendMessage(message);

        message = new Message();
        message.what = 10;
        message.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getPosition();
        mHandler.sendMessage(message);

    }

    private void refreshSmoothUI(int value){

    }

    /**
     * 刷新主题色
     */
    private void refreshColorStyleUI(int colorId, int auto) {
        // The colour resource is turned into a hex string and embedded in quotes as the first
        // argument to the page's setColorStyle.
        String color = ColorUtil.toHexEncoding(baseActivity, colorId);
        web_device.evaluateJavascript("javascript:setColorStyle('"+ color + "', " + auto +")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setColorStyle Receive:" + value);
            }
        });
    }

    /**
     * @Description : 更新位置显示状态
     * @Param : [status]
     */
    private void refreshPositionStatus(int status) {
        if (null != web_device){
            // status follows mPositionStatus: 1 when the position controls are shown, 0 for the
            // narrow layouts.
            web_device.evaluateJavascript("javascript:setPositionStatus(" + status + ")", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    LogUtil.w("setPositionStatus Receive:" + value);
                }
            });
        }
    }

    /**
     * @Description : 刷新速度
     * @Param : [speed, status]
     */
    private void refreshSpeedUI(int speed, int status) {
        LogUtil.e("refreshSpeedUI:" + speed);
        web_device.evaluateJavascript("javascript:setSpeed("+ speed +", " + status + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setSpeed Receive:" + value);
            }
        });
        // Passing 0 always hides the speed-mode icon. Any later code-4 message decides whether it
        // shows again.
        refreshSpeedModeUI(0);
    }

    /**
     * @Description : 刷新速度模式图标
     * @Param : [speed]  模式序号，从1开始
     */
    private void refreshSpeedModeUI(int speed) {
        // speed is a 1-based mode number mapped onto mModes. For example, with three icons, speed
        // 2 loads mModes.get(1), while 0 or 4 hide the icon and clear the image.
        if (speed > 0 && speed <= mModes.size()) {
            layout_speed_mode.setVisibility(View.VISIBLE);
            // The drawable is cleared before Glide loads, so the previous mode's icon does not
            // linger while the new one is fetched.
            img_speed_mode.setImageDrawable(null);
            Glide.with(baseActivity).load(mModes.get(speed - 1)).into(img_speed_mode);
        } else {
            layout_speed_mode.setVisibility(View.GONE);
            img_speed_mode.setImageDrawable(null);
        }
    }

    /**
     * 刷新 自动/手动
     *
     * @param runMode
     */
    private void refreshStrokeType(int runMode) {
        // runMode 1 (manual) shows the switch-off icon and 0 (automatic) shows the switch-on icon.
        // The same value is then passed to the page.
        if (runMode == 1) {
            img_auto.setImageResource(R.mipmap.ic_auto_switch_off);
        } else {
            img_auto.setImageResource(R.mipmap.ic_auto_switch_on);
        }
        LogUtil.e("refreshStrokeType:" + runMode);
        web_device.evaluateJavascript("javascript:setStrokeType(" + runMode + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setStrokeType Receive:" + value);
            }
        });
    }


    /**
     * Upper bound for the end marker. The start slider keeps itself at least
     * Constans.start_stop_position_diff below this value.
     */
    private int mPositionEnd = 100;//结束位置默认100

    /**
     * @param stopPosition
     * @Description :设置结束位置
     * @Param : [stopPosition]
     * @return : void
     */
    private void refreshEndBitUI(int stopPosition) {
        LogUtil.e("refreshEndBitUI:" + stopPosition);
        mPositionEnd = stopPosition;
        txt_position_max.setText("" + mPositionEnd);
        //设置UI位置
        int total = progress_position.getWidth();
        // The end marker is placed with a left margin measured from the full bar width. For a 400
        // px bar and a stopPosition of 75, the margin is 400 - 300 = 100 px. Before the bar is
        // measured, getWidth is 0 and so is the margin.
        int xMargin = (int) (total - total / 100.0 * stopPosition);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) layout_position_max.getLayoutParams();
        layoutParams.setMargins(xMargin, 0, 0, 0);
        layout_position_max.setLayoutParams(layoutParams);

        web_device.evaluateJavascript("javascript:setPositionEnd(" + stopPosition + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setPositionEnd Receive:" + value);
            }
        });
    }

    /**
     * The finger's x position within the touched marker at ACTION_DOWN. MOVE events measure drag
     * distance from it.
     */
    private float startDownX, endDownX;
    /**
     * Lower bound for the end marker. The end slider keeps itself at least
     * Constans.start_stop_position_diff above this value.
     */
    private int mPositionStart = 0;// 默认
    private View.OnTouchListener minOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Bringing the touched marker to the front keeps it on top when the two
                    // markers overlap.
                    v.bringToFront();
                    startDownX = event.getX();
                    LogUtil.e("onTouch 按下X:" + event.getX());
                    LogUtil.e("onTouch right:" + v.getRight());
                    break;
                case MotionEvent.ACTION_MOVE://因为移动  所以 X跟Y的值会变
                    float moveX = event.getX() - startDownX;//移动x
                    int totalWidth = progress_position.getWidth();
                    //注意点不是放在最中间位置能绘制的
                    int xMargin = (int) ((progress_position.getRight() + layout_position_min.getWidth() / 2) - (layout_position_min.getRight() + moveX));
                    LogUtil.e("onTouch moveX:" + moveX + ", right():" + xMargin);
                    if (xMargin < 0) {
                        //小于进度那条线
                        xMargin = 0;
                    } else if (xMargin > totalWidth) {
                        //大于进度那条线
                        xMargin = totalWidth;
                    }
                    // Converts the margin into a percentage of the bar. For a 400 px bar, a 100 px
                    // margin gives a start of 25.
                    int progressMin = (int) (xMargin * 100.0 / totalWidth);

                    // The start is pinned to no more than mPositionEnd minus the gap, and never
                    // below 0, with the margin recomputed so the marker stops visually too. For
                    // example, with an end of 80 and a gap of 10, the start caps at 70.
                    if (progressMin >= (mPositionEnd - Constans.start_stop_position_diff)) {
                        progressMin = (mPositionEnd - Constans.start_stop_position_diff);
                        if (progressMin < 0) {
                            progressMin = 0;
                        }
                        xMargin = (int) (totalWidth / 100.0 * progressMin);
                    }
                    if (progressMin > 100) {
                        progressMin = 100;
                    } else if(progressMin < 0){
                        progressMin = 0;
                    }
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) layout_position_min.getLayoutParams();
                    layoutParams.setMargins(0, 0, xMargin, 0);
                    layout_position_min.setLayoutParams(layoutParams);
                    mPositionStart = progressMin;
                    LogUtil.e("开始位置：" + mPositionStart + ", right:" + xMargin);
                    txt_position_min.setText(mPositionStart + "");
                    // 设置开始位置
                    BleManager.getInstance(baseActivity).writeStartPosition(mPositionStart);
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }
            // Returning true claims the whole gesture, so this view keeps receiving the MOVE
            // events of the drag.
            return true;
        }
    };

    private View.OnTouchListener maxOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.bringToFront();
                    endDownX = event.getX();
                    break;

                case MotionEvent.ACTION_MOVE:
                    float moveX = event.getX() - endDownX;//移动x
                    int totalWidth = progress_position.getWidth();
                    //注意点不是放在最中间位置能绘制的
                    int xMargin = (int) ((layout_position_max.getLeft() + moveX) - (progress_position.getLeft() - layout_position_max.getWidth() / 2));
                    LogUtil.e("onTouch moveX:" + moveX + ", left():" + xMargin);
                    if (xMargin < 0) {
                        xMargin = 0;
                    } else if (xMargin > totalWidth) {
                        xMargin = totalWidth;
                    }
                    // The percentage counts down from the right end. For a 400 px bar, a left
                    // margin of 100 px gives 100 - 25 = 75.
                    int progressMax = (int) (100.0 - xMargin * 100.0 / progress_position.getWidth());
                    // The end is pinned to at least mPositionStart plus the gap, capped at 100,
                    // and the margin is recomputed to match. For example, with a start of 20 and a
                    // gap of 10, the end cannot drop below 30.
                    if (progressMax <= (mPositionStart + Constans.start_stop_position_diff)) {
                        progressMax = (mPositionStart + Constans.start_stop_position_diff);
                        if (progressMax > 100) {
                            progressMax = 100;
                        }
                        xMargin = (int) (totalWidth - totalWidth / 100.0 * progressMax);
                    }
                    if (progressMax > 100) {
                        progressMax = 100;
                    } else if (progressMax < 0) {
                        progressMax = 0;
                    }
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) layout_position_max.getLayoutParams();
                    layoutParams.setMargins(xMargin, 0, 0, 0);
                    layout_position_max.setLayoutParams(layoutParams);
                    mPositionEnd = progressMax;
                    LogUtil.e("结束位置：" + mPositionEnd + ", left:" + xMargin);
                    txt_position_max.setText(mPositionEnd + "");
                    // As with the start marker, each MOVE event sends the end position to the
                    // device immediately.
                    BleManager.getInstance(baseActivity).writeStopPosition(mPositionEnd);
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }
            return true;
        }
    };

    /**
     * @param startBit
     * @Description :设置开始位置
     * @Param : [startBit]
     */
    private void refreshStartBitUI(int startBit) {
        LogUtil.e("refreshStartBitUI:" + startBit);
        mPositionStart = startBit;
        txt_position_min.setText("" + mPositionStart);
        //设置UI位置
        int total = progress_position.getWidth();
        // The start marker uses a right margin proportional to the start value. For a 400 px bar
        // and a startBit of 25, the margin is 100 px.
        int xMargin = (int) (total / 100.0 * startBit);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) layout_position_min.getLayoutParams();
        layoutParams.setMargins(0, 0, xMargin, 0);
        layout_position_min.setLayoutParams(layoutParams);

        web_device.evaluateJavascript("javascript:setPositionStart(" + startBit + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setPositionStart Receive:" + value);
            }
        });
    }

    /**
     * 刷新电机位置上报
     * @param position
     */
    private void refreshPositionUI(int position) {
        // The label is looked up by the "position" key in the current language and passed in
        // single quotes alongside the numeric position.
        String position_str = LanguageUtil.getLanguageByKey(baseActivity, "position");
        web_device.evaluateJavascript("javascript:setPosition('" + position_str + "' , " + position + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setPosition Receive:" + value);
            }
        });
    }

    @Override
    public void onNotify(String s) {
    }

    /**
     * @return void
     * @Description 解析CC数据：CmdType为消息类型，data为数值，均为十六进制字符串
     */
    @Override
    public void initBleCCData(String rxCmd, String CmdType, String data) {
        // Both strings are parsed as hex. For example, CmdType "0A" and data "32" become what 10
        // and obj 50, which leads to refreshPositionUI(50). Unparsable input throws, is caught and
        // printed, and no message is sent.
        try {
            LogUtil.e("data0:" + CmdType + ", data1:" + data);
            Message message = new Message();
            message.what = Integer.valueOf(CmdType, 16);
            message.obj = Integer.valueOf(data, 16);
            mHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @return void
     * @Description 加载产品数据
     * @Param []
     */
    @Override
    public void initProductData() {
        // Without a product model, mModes keeps its previous contents, and refreshSpeedModeUI
        // hides the icon for every mode number it has no entry for.
        ProductModel productModel = MyApplication.getApplication().getmProductModel();
        if (productModel == null) {
            return;
        }
        // 加载Modes
        mModes.clear();
        if (productModel.getModes() != null) {
            // Icon URLs are stored in the product's mode order, so the mode at list index i is
            // shown for mode number i + 1.
            for (ProductModel.Mode mode : productModel.getModes()) {
                mModes.add(mode.getmIconUrl());
            }
        }
    }
}
