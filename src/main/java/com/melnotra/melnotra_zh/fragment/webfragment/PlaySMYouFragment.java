/*
 * Shows a device picture as an SVG page inside a WebView next to a touch pad (PlayView_Four) that
 * sets a speed from 0 to 100. Local speed changes go to SocketManager, to the product model held
 * by the host activity's binder, and into the SVG through JavaScript calls such as setSpeed and
 * setColorStyle. Startup runs through lazyLoad: init reads the product model, fills the mode image
 * lists, loads the page and registers a receiver whose broadcast reloads the page. Read-only
 * socket messages reach onNotify and only redraw the UI. Mode changes are also forwarded to a
 * PlaySMSFragment2 parent.
 */
package com.melnotra.melnotra_zh.fragment.webfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.ControlAcceptActivity2;
import com.melnotra.melnotra_zh.ControlSponsorActivity2;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.fragment.PlaySMSFragment2;
import com.melnotra.melnotra_zh.fragment.SocketPlayFragment;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.manager.RecorderVolumeManager;
import com.melnotra.melnotra_zh.model.SocketProductModel;
import com.melnotra.melnotra_zh.model.SocketSpeedModel;
import com.melnotra.melnotra_zh.utils.AnimUtil;
import com.melnotra.melnotra_zh.utils.BleSpeedUtil;
import com.melnotra.melnotra_zh.utils.CacheUtil;
import com.melnotra.melnotra_zh.utils.ColorUtil;
import com.melnotra.melnotra_zh.utils.HudongModeLocationUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.view.CustomWebView;
import com.melnotra.melnotra_zh.view.PlayView_Four;
import com.melnotra.melnotra_zh.view.VerticalProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Overrides the lazyLoad and onNotify hooks of SocketPlayFragment to start up and to receive
 * socket messages.
 */
public class PlaySMYouFragment extends SocketPlayFragment implements View.OnClickListener,SensorEventListener {

    private BaseActivity baseActivity;
    private ConstraintLayout layout_root;
    private CustomWebView web_device;
    private PlayView_Four playView;
    private VerticalProgressBar progress_speed;
    private ImageView img_reversal;
    private ImageView img_speed_mode;
    private ImageView img_vibrate_mode;
    private ConstraintLayout layout_speed_mode;
    private ConstraintLayout layout_vibrate_mode;

    /**
     * Image sources passed to Glide; mode number n shows entry n-1, so mode 0 means no mode image.
     */
    private List<String> mModes;
    private List<String> mVibrateModes;

    /**
     * Read from the fragment arguments under the key "ProductModel"; it can stay null, and then
     * init skips product setup and the page keeps its default asset.
     */
    private SocketProductModel mProductModel;

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private BleSpeedUtil mBleSpeedUtil;

    /**
     * Created in init; onDestroy cancels its recording only when it exists.
     */
    private RecorderVolumeManager recorderVolumeManager;

    private Gson mGson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hudong_sm_you, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BaseActivity or this cast throws ClassCastException; system services,
        // the receiver, colours and Glide all go through this reference.
        baseActivity = (BaseActivity) getActivity();
    }

    private void initView(View view) {
        this.layout_root = view.findViewById(R.id.layout_root);
        this.web_device = view.findViewById(R.id.web_device);
        this.playView = view.findViewById(R.id.playView);
        this.progress_speed = view.findViewById(R.id.progress_speed);
        this.img_reversal = view.findViewById(R.id.img_reversal);

        this.layout_speed_mode = view.findViewById(R.id.layout_speed_mode);
        this.img_speed_mode = view.findViewById(R.id.img_speed_mode);

        this.layout_vibrate_mode = view.findViewById(R.id.layout_vibrate_mode);
        this.img_vibrate_mode = view.findViewById(R.id.img_vibrate_mode);

        // Links the touch pad to the vertical bar, so refreshSpeedUI and onLineChange can compare
        // against the bar's current progress.
        playView.setProgressBar(progress_speed);
    }

    @Override
    protected void lazyLoad() {
        init();
        setListener();
    }

    private void init(){
        this.mGson = new Gson();
        // The lists must exist before initProduct, which appends the product's mode images to
        // them.
        mModes = new ArrayList<>();
        mVibrateModes = new ArrayList<>();
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.mProductModel = (SocketProductModel) bundle.getSerializable("ProductModel");
        }
        if (this.mProductModel != null) {
            // Runs before initWebView so that the mode lists are filled when onPageFinished calls
            // initBleDataUI.
            initProduct(this.mProductModel);
        }
        this.recorderVolumeManager = new RecorderVolumeManager();
        this.initWebView();
        this.initSensor();
        registerReceiver();
    }

    private void initWebView(){

        web_device.getSettings()
                .setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Transparent background so the SVG draws over the fragment's layout.
        web_device.setBackgroundColor(0); // 设置背景色

        web_device.setInitialScale(100);

        WebSettings webSettings = web_device.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // Used only when there is no product model; with a product model the uri is always
        // replaced below.
        String uri = "file:///android_asset/01device_left.svg";
        String svgName;
        if (mProductModel != null) {
            svgName = mProductModel.getSvgName();
            // Positions the mode badges from the SVG name before any "_left" suffix is added.
            HudongModeLocationUtil.initModePosition(svgName, layout_root,
                    R.id.web_device,
                    R.id.layout_speed_mode,
                    R.id.layout_vibrate_mode,
                    1);
            // For a product whose name is "02device", a value of 1 here makes it look for
            // "02device_left.svg" instead.
            if (mProductModel.getSvgLeftRight() == 1) {
                svgName = svgName + "_left";
            }
            // Uses the downloaded SVG under filesDir/playSVG when present; otherwise it falls back
            // to the bundled speed.svg and renames svgName so the narrow layout branch below is
            // chosen.
            if(CacheUtil.playSVGExists(baseActivity, svgName)) {
                File svgFile = new File(baseActivity.getFilesDir() + "/playSVG", svgName + ".svg");
                uri = "file:///" + svgFile.getPath();
            }else {
                uri = "file:///android_asset/speed.svg";
                svgName = "speed.svg";
            }
            // With "H," the height is derived from the width: at 15% of a 1000px root the view is
            // 150px wide and 150 × 2.75 = 412.5px tall.
            if (svgName.equals("speed.svg") || svgName.contains("02device")
                    || svgName.contains("03device") || svgName.contains("04device")
                    || svgName.contains("05device") || svgName.contains("06device")
                    || svgName.contains("07device") || svgName.contains("09device")) {
                ConstraintSet cs = new ConstraintSet();
                cs.clone(layout_root);
                cs.constrainPercentWidth(R.id.web_device, 0.15f);
                cs.setDimensionRatio(R.id.web_device, "H,1:2.75");
                cs.applyTo(layout_root);
            } else if (svgName.contains("08device")){
                ConstraintSet cs = new ConstraintSet();
                cs.clone(layout_root);
                cs.constrainPercentWidth(R.id.web_device, 0.34f);
                cs.setDimensionRatio(R.id.web_device, "H,1:0.788");
                cs.applyTo(layout_root);
            } else {
                ConstraintSet cs = new ConstraintSet();
                cs.clone(layout_root);
                cs.constrainPercentWidth(R.id.web_device, 0.5f);
                cs.setDimensionRatio(R.id.web_device, "H,1:0.383");
                cs.applyTo(layout_root);
            }
        }
        if (!TextUtils.isEmpty(uri)) {
            LogUtil.e("webView uri:" + uri);
            web_device.loadUrl(uri);
        } else {
            LogUtil.e("webView uri:NULL");
        }
        // The JavaScript setters are called only after the page has loaded, since the SVG
        // functions must exist first; a new client is set each time the receiver reloads the page.
        web_device.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Sets the level 1 colour first and the level 0 colour second; the same pair is
                // sent again on every local speed change.
                refreshColorStyleUI(R.color.app_style_color10, 1);
                refreshColorStyleUI(R.color.app_style_color, 0);
                refreshPositionStatus(0);
                initBleDataUI(mProductModel);
            }
        });
    }

    private void setListener(){
        // Returning true consumes the long press, so the WebView's own long-press handling does
        // not run.
        web_device.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        playView.setOnLineChangeListener(new PlayView_Four.OnLineChangeListener() {
            @Override
            public void onLineChange(int progress, JsonObject angle) {
                LogUtil.e("onLineChange speed:" + progress);
                // Clamps to 0..100: a reading of 130 becomes 100 and -5 becomes 0.
                if (progress < 0) {
                    progress = 0;
                } else if (progress > 100) {
                    progress = 100;
                }
                // Skips a value equal to what the bar already shows, except 0, which is always
                // sent so stopping is never filtered out.
                if (progress != progress_speed.getProgress() || progress == 0) {
                    SocketManager.getInstance().setSpeed(progress, angle);
                    refreshColorStyleUI(R.color.app_style_color10, 1);
                    refreshColorStyleUI(R.color.app_style_color, 0);
                    refreshSpeedUI(progress,1);
                    // A manual speed also sets the mode to 0 in the binder's product model,
                    // matching refreshSpeedUI hiding the mode badge.
                    getBinderProduct().setSpeed(progress);
                    getBinderProduct().setMode(0);
                }
            }
        });

        img_reversal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Pressing sends reversal 1 and flips the icon; releasing sends 0 and turns it
                // back.
                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        LogUtil.e("ACTION_DOWN");
                        AnimUtil.rotate(view, 1);
                        view.setRotationY(180);
                        SocketManager.getInstance().setReversal(1);
                        break;
                    case MotionEvent.ACTION_UP:
                        LogUtil.e("ACTION_UP");
                        AnimUtil.rotate(view, 0);
                        view.setRotationY(0);
                        SocketManager.getInstance().setReversal(0);
                        break;
                }
                // Consuming ACTION_DOWN is what makes this view receive the matching ACTION_UP.
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Returns the live product model from whichever control activity hosts the fragment; with any
     * other host it returns a fresh model, so setSpeed and setMode calls on it change nothing
     * shared.
     */
    private SocketProductModel getBinderProduct(){
        if (baseActivity instanceof ControlSponsorActivity2) {
            return ((ControlSponsorActivity2)baseActivity).getBinder().getSocketProductModel();
        }else if (baseActivity instanceof ControlAcceptActivity2) {
            return ((ControlAcceptActivity2)baseActivity).getBinder().getSocketProductModel();
        }
        return new SocketProductModel();
    }

    private void initBleDataUI(SocketProductModel productModel) {
        if (productModel != null) {
            // Level 0 updates only the SVG, not the bar, when showing the initial state.
            refreshSpeedUI(productModel.getSpeed(), 0);
            refreshSpeedModeUI(productModel.getMode());
            refreshVibrateModeUI(productModel.getVibration());
        }
    }

    private void initSensor(){
        // mSensor stays null on devices without an accelerometer, and onResume and onPause then
        // skip listener handling.
        mSensorManager = (SensorManager)baseActivity.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mBleSpeedUtil = new BleSpeedUtil(baseActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens only when init has already run and found a sensor, so a resume
        // before lazyLoad does nothing here.
        if (mSensor != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSensor != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The try/catch in unregisterReceiver absorbs the exception Android throws when the
        // receiver was never registered, as happens if lazyLoad did not run.
        unregisterReceiver();
        if (recorderVolumeManager != null) {
            recorderVolumeManager.cancelRecording();
        }
    }

    private void refreshPositionStatus(int s ) {
        if (this.web_device != null) {
            // Builds a call such as "javascript:setPositionStatus(0)"; the callback only logs what
            // the script returns.
            String pre = "javascript:setPositionStatus"; //调用的JS中的函数
            String arg = "(" + s + ")"; // 传过去的参数
            String call = pre + arg;
            this.web_device.evaluateJavascript(call, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    LogUtil.w("setPositionStatus Receive:" + value);
                }
            });
        }
    }

    private void refreshColorStyleUI(int colorId, int progressColorLevel) {
        // The colour resource becomes a hex string quoted inside the call, for example
        // setColorStyle('<hex>', 1).
        String color = ColorUtil.toHexEncoding(baseActivity, colorId);
        String pre = "javascript:setColorStyle"; //调用的JS中的函数
        String arg = "('" + color + "', " + progressColorLevel + ")"; // 传过去的参数
        String call = pre + arg;
        this.web_device.evaluateJavascript(call, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setColorStyle Receive:" + value);
            }
        });
    }

    private void refreshSpeedUI(int s, int progressColorLevel) {
        LogUtil.e("refreshSpeedUI:" + s);
        // Only level 1, the local touch path, moves the bar; level 0 from remote or initial data
        // updates the SVG alone.
        if (progressColorLevel == 1) {
            progress_speed.setProgress(s);
        }
        String pre = "javascript:setSpeed"; //调用的JS中的函数
        String arg = "(" + s + ", " + progressColorLevel + ")"; // 传过去的参数
        String call = pre + arg;
        this.web_device.evaluateJavascript(call, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setSpeed Receive:" + value);
            }
        });
        // Every speed update clears the speed mode display and tells the parent the mode is 0.
        refreshSpeedModeUI(0);
    }

    private void refreshSpeedModeUI(int s){
        // With three mode images, s = 2 loads mModes.get(1); s = 0 or s = 4 hides the badge. The
        // image is cleared first so the previous mode does not show while Glide loads.
        if (s > 0 && s <= mModes.size()) {
            layout_speed_mode.setVisibility(View.VISIBLE);
            img_speed_mode.setImageDrawable(null);
            Glide.with(baseActivity)
                    .load(mModes.get(s -1))
                    .into(img_speed_mode);
        } else {
            layout_speed_mode.setVisibility(View.GONE);
            img_speed_mode.setImageDrawable(null);
        }
        // The parent is told of every value, including 0 or an out-of-range value that was hidden
        // here.
        if (getParentFragment() instanceof PlaySMSFragment2) {
            ((PlaySMSFragment2)getParentFragment()).refreshSpeedModeUI(s);
        }
    }

    private void refreshVibrateModeUI(int v){
        // Same rule as the speed modes: v runs from 1 to mVibrateModes.size(), and any other value
        // hides the badge.
        if (v > 0 && v <= mVibrateModes.size()) {
            layout_vibrate_mode.setVisibility(View.VISIBLE);
            img_vibrate_mode.setImageDrawable(null);
            Glide.with(baseActivity)
                    .load(mVibrateModes.get(v -1))
                    .into(img_vibrate_mode);
        } else {
            layout_vibrate_mode.setVisibility(View.GONE);
            img_vibrate_mode.setImageDrawable(null);
        }
        if (getParentFragment() instanceof PlaySMSFragment2) {
            ((PlaySMSFragment2)getParentFragment()).refreshVibrateModeUI(v);
        }
    }

    @Override
    public void onNotify(String json) {
        // Parse errors and any exception during the UI updates are caught and only printed, so a
        // bad message leaves the screen unchanged.
        try {
            SocketSpeedModel speedModel = mGson.fromJson(json, SocketSpeedModel.class);
            if (speedModel != null) {
                // Only messages flagged onlyRead == 1 are handled; they update the display without
                // sending anything back to the socket.
                if (speedModel.getOnlyRead() == 1) {
                    String action = speedModel.getAction();
                    if ("setSpeed".equals(action)) {
                        if ("S".equals(speedModel.getType())) {
                            refreshSpeedUI(speedModel.getSpeed(), 0);
                        } else if ("V".equals(speedModel.getType())) {
                            // A vibration speed message hides the vibrate mode badge instead of
                            // showing a speed.
                            refreshVibrateModeUI(0);
                        }
                    } else if ("setMode".equals(action)) {
                        if ("modes".equals(speedModel.getType())) {
                            refreshSpeedModeUI(speedModel.getMode());
                        } else if ("vibrations".equals(speedModel.getType())) {
                            refreshVibrateModeUI(speedModel.getMode());
                        }
                    } else if ("setReversal".equals(action)) {

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    private void initProduct(SocketProductModel productModel) {
        if (productModel != null) {
            if (playView != null) {
                // The product's slide value sets the pad's screen speed before any touch input.
                playView.setmScreenSpeed(productModel.getSlide());
            }
            // Mode images are appended, so the index order of the product's arrays decides which
            // image each mode number shows.
            if (productModel.getModesUrl() != null) {
                if (productModel.getModesUrl().getModes() != null) {
                    mModes.addAll(Arrays.asList(productModel.getModesUrl().getModes()));
                }
                if (productModel.getModesUrl().getVibrations() != null) {
                    mVibrateModes.addAll(Arrays.asList(productModel.getModesUrl().getVibrations()));
                }
            }
            // The reversal button is shown only when the product supports reversal; its starting
            // rotation follows the stored reversal state, and any running animation is cleared
            // first.
            if (productModel.getReversalFun() == 1) {
                img_reversal.clearAnimation();
                img_reversal.setVisibility(View.VISIBLE);
                if (productModel.getReversal() == 1) {
                    AnimUtil.rotate(img_reversal, 1);
                    img_reversal.setRotationY(180);
                }else {
                    AnimUtil.rotate(img_reversal, 0);
                    img_reversal.setRotationY(0);
                }
            } else {
                img_reversal.clearAnimation();
                img_reversal.setVisibility(View.GONE);
            }
        }
    }

    private void unregisterReceiver(){
        try {
            // Runs in onDestroy; if registerReceiver never ran, the platform throws here and the
            // catch keeps destruction going.
            baseActivity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        // Listens for the broadcast sent when an SVG download finishes.
        intentFilter.addAction("com.melnotra.melnotra_zh.action.svg_download");
        baseActivity.registerReceiver(mReceiver, intentFilter);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the page so a newly downloaded SVG replaces the bundled fallback;
            // initWebView also recomputes the layout ratio and sets a new page client.
            if ("com.melnotra.melnotra_zh.action.svg_download".equals(intent.getAction())) {
                initWebView();
            }
        }
    };
}
