/*
 * Shows a connected device's speed and vibration on an SVG drawn in a WebView, with icons for the
 * current speed mode and vibration mode beside it. lazyLoad runs init, which copies the product's
 * mode lists, sizes the WebView for the chosen SVG and loads it; once the page finishes, colours
 * and the connected device's current state are pushed into it. BLE packets reaching initBleAAData
 * or initBleCCData are parsed from hex into Messages posted to mHandler. mHandler dispatches each
 * Message to a refresh method that calls a JavaScript function in the page or shows or hides a
 * mode icon. Views are bound in onCreateView, and init must run before any mode message is
 * handled, since the mode lists are created there.
 */
package com.melnotra.melnotra_zh.fragment.webfragment;

import android.annotation.SuppressLint;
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
import com.melnotra.melnotra_zh.utils.CacheUtil;
import com.melnotra.melnotra_zh.utils.ColorUtil;
import com.melnotra.melnotra_zh.utils.HudongModeLocationUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.view.CustomWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaySMVMyFragment extends SocketPlayFragment {
    /**
     * Cast host activity, used as the Context for BLE lookups, Glide, the files directory and
     * colour resolution.
     */
    private BaseActivity baseActivity;

    private ConstraintLayout layout_root;
    private CustomWebView web_device;
    private ConstraintLayout layout_speed_mode;
    private ConstraintLayout layout_vibrate_mode;
    private ImageView img_speed_mode;
    private ImageView img_vibrate_mode;

    /**
     * Speed and vibration caps, 100 unless set through the two-argument constructor.
     */
    private int mSafeMax = 100;
    private int mVibrateSafeMax = 100;

    private Gson mGson;
    /**
     * Speed modes in product order; a device mode number n maps to element n - 1.
     */
    private List<ProductModel.Mode> mModes;
    private List<ProductModel.Mode> mVibrationModes;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BaseActivity or this cast throws ClassCastException.
        baseActivity = (BaseActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment hands the view back for the framework to
        // attach.
        View view = inflater.inflate(R.layout.fragment_hudong_smv_my, container, false);
        // Views must be bound here, before lazyLoad, because init and the refresh methods use
        // these fields.
        initView(view);
        return view;
    }

    private void initView(View view) {
        layout_root = view.findViewById(R.id.layout_root);
        web_device = view.findViewById(R.id.web_device);
        layout_speed_mode = view.findViewById(R.id.layout_speed_mode);
        layout_vibrate_mode = view.findViewById(R.id.layout_vibrate_mode);
        img_speed_mode = view.findViewById(R.id.img_speed_mode);
        img_vibrate_mode = view.findViewById(R.id.img_vibrate_mode);
    }

    @Override
    protected void lazyLoad() {
        init();
        setListener();
    }

    private void init() {
        mGson = new Gson();

        // The lists are created before initProductData, which clears and refills them and would
        // fail on null.
        mModes = new ArrayList<>();
        mVibrationModes = new ArrayList<>();

        initProductData();

        initWebView();
    }

    private void initWebView() {
        // Cached copies are used whenever present, even if stale, and the network is tried only on
        // a cache miss.
        web_device.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//优先使用缓存
        // A colour of 0 has alpha 0 in ARGB, so the page is drawn over the layout behind it.
        web_device.setBackgroundColor(0);//透明背景
        web_device.setInitialScale(100);//初始缩放100%
        // 设置WebView属性，能够执行Javascript脚本
        WebSettings webSettings = web_device.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        // 允许访问content资源
        webSettings.setAllowContentAccess(true);

        // Bundled default, kept only when no product model is set.
        String uri = "file:///android_asset/01device_right.svg";
        String svgName;
        if (MyApplication.getApplication().getmProductModel() != null) {
            svgName = MyApplication.getApplication().getmProductModel().getSvgName();

            // Places the two mode icon layouts relative to the WebView for this SVG before any
            // size change below.
            HudongModeLocationUtil.initModePosition(svgName, layout_root, R.id.web_device, R.id.layout_speed_mode,
                    R.id.layout_vibrate_mode, 0);

            // For example, a product SVG named abc with svgLeftRight 1 is looked up as abc_right,
            // i.e. filesDir/playSVG/abc_right.svg.
            if (MyApplication.getApplication().getmProductModel().getSvgLeftRight() == 1) { // 具备左右侧的product分别读不同资源文件
                svgName = svgName + "_right";
            }
            if (CacheUtil.playSVGExists(baseActivity, svgName)) {
                uri = "file:///" + new File(baseActivity.getFilesDir() + "/playSVG", svgName + ".svg").getPath();
            } else {
                // Falling back resets svgName to speed.svg as well, so the size check below picks
                // the narrow tall shape.
                svgName = "speed.svg";
                uri = "file:///android_asset/" + svgName;
            }

            // Narrow tall SVGs: width is 15% of the parent and "H,1:2.75" derives height from
            // width, so a 1000 px wide parent gives 150 x 412.5 px.
            if (svgName.equals("speed.svg") || svgName.contains("02device") || svgName.contains("03device") ||
                    svgName.contains("04device") || svgName.contains("05device") || svgName.contains("06device") ||
                    svgName.contains("07device") || svgName.contains("09device")) {
                ConstraintSet constraintSet = new ConstraintSet();
                // Cloning copies the current constraints first so applyTo changes only the
                // WebView's width and ratio and keeps the rest of the layout.
                constraintSet.clone(layout_root);
                constraintSet.constrainPercentWidth(R.id.web_device, 0.15f);
                constraintSet.setDimensionRatio(R.id.web_device, "H,1:2.75");
                constraintSet.applyTo(layout_root);
            } else if (svgName.contains("08device")) {
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(layout_root);
                // For a 1000 px parent this gives 340 px wide and 340 x 0.788 ≈ 268 px tall.
                constraintSet.constrainPercentWidth(R.id.web_device, 0.34f);
                constraintSet.setDimensionRatio(R.id.web_device, "H,1:0.788");
                constraintSet.applyTo(layout_root);
            } else {
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(layout_root);
                // Any other SVG: 500 x 191.5 px for a 1000 px parent.
                constraintSet.constrainPercentWidth(R.id.web_device, 0.5f);
                constraintSet.setDimensionRatio(R.id.web_device, "H,1:0.383");
                constraintSet.applyTo(layout_root);
            }
        }

        if (!TextUtils.isEmpty(uri)) {
            LogUtil.e("webView uri:" + uri);
            web_device.loadUrl(uri);
        } else {
            LogUtil.e("webView uri:NULL");
        }
        // 设置Web视图
        web_device.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                refreshColorStyleUI(R.color.app_style_color10, 1); // 更新斜线颜色
                refreshColorStyleUI(R.color.app_style_color, 0);   // 更新填充颜色

                // Runs after the colour calls so the state values are drawn on an already-styled
                // page.
                initMyBleDataUI();
            }
        });
    }

    private void setListener() {
        // 设置长按不显示复制/分享菜单
        web_device.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView never starts its own text
                // selection handling.
                return true;
            }
        });
    }

    private void initMyBleDataUI() {
        // With no connected device nothing is sent and the page keeps whatever state it loaded
        // with.
        if (BleManager.getInstance(baseActivity).getmConnBleDevice() != null) {
            // 刷新UI显示速度
            Message message = new Message();
            message.what = WHAT_SPEED;
            message.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getSpeed();
            mHandler.sendMessage(message);

            // 刷新UI显示模式
            Message message1 = new Message();
            message1.what = WHAT_MODE;
            message1.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getMode();
            mHandler.sendMessage(message1);

            // 刷新UI显示震动值
            Message message2 = new Message();
            message2.what = WHAT_VIBRATE;
            message2.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getVibration();
            mHandler.sendMessage(message2);

            // 刷新UI显示震动模式
            Message message3 = new Message();
            message3.what = WHAT_VIBRATION_MODE;
            message3.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getVibrationMode();
            mHandler.sendMessage(message3);
        }
    }

    /**
     * 更新颜色UI
     * 0: 填充颜色
     * 1: 斜线颜色
     */
    private void refreshColorStyleUI(int colorId, int type) {
        // The hex string is quoted in the script and type is not, giving setColorStyle('<hex>', 1)
        // for stripes and ..., 0) for fill; evaluation is asynchronous and only the result is
        // logged.
        String color = ColorUtil.toHexEncoding(baseActivity, colorId);
        web_device.evaluateJavascript("javascript:setColorStyle('" + color + "', " + type + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setColorStyle Receive:" + value + ", type:" + type);
            }
        });
    }

    /**
     * 刷新速度计UI及速度模式UI
     */
    private void refreshSpeedUI(int speed, int isFromUI) {
        // All current callers pass isFromUI as 0; the value is passed through to the page
        // unchanged.
        web_device.evaluateJavascript("javascript:setSpeed(" + speed + ", " + isFromUI + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setSpeed Receive:" + value);
            }
        });
        // Every speed update hides the speed mode icon until a later mode message shows it again.
        refreshSpeedModeUI(0);
    }

    /**
     * 刷新速度模式
     *
     * @param mode 当前模式: (0不显示)
     */
    private void refreshSpeedModeUI(int mode) {
        // Mode numbers are 1-based: mode 3 with five modes loads element 2's icon, while 0,
        // negatives or numbers past the list size hide the layout.
        if (mode > 0 && mode <= mModes.size()) {
            layout_speed_mode.setVisibility(View.VISIBLE);
            // The old image is cleared first so the previous icon is not shown while Glide loads
            // the new URL.
            img_speed_mode.setImageDrawable(null);
            Glide.with(baseActivity).load(mModes.get(mode - 1).getmIconUrl()).into(img_speed_mode);
        } else {
            layout_speed_mode.setVisibility(View.GONE);
            img_speed_mode.setImageDrawable(null);
        }
    }

    private void refreshVibrateUI(int vibrate, int isFromUI) {
        web_device.evaluateJavascript("javascript:setVibrate(" + vibrate + ", " + isFromUI + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setVibrate Receive:" + value);
            }
        });
        // As with speed, a vibration update hides the vibration mode icon.
        refreshVibrateModeUI(0);
    }

    /**
     * 刷新震动模式
     *
     * @param mode: (0不显示)
     */
    private void refreshVibrateModeUI(int mode) {
        // Same 1-based rule against the vibration mode list.
        if (mode > 0 && mode <= mVibrationModes.size()) {
            layout_vibrate_mode.setVisibility(View.VISIBLE);
            img_vibrate_mode.setImageDrawable(null);
            Glide.with(baseActivity).load(mVibrationModes.get(mode - 1).getmIconUrl()).into(img_vibrate_mode);
        } else {
            layout_vibrate_mode.setVisibility(View.GONE);
            img_vibrate_mode.setImageDrawable(null);
        }
    }

    @Override
    public void onSetSafeMax(int value) {
        // May be called before onCreateView has bound the WebView, in which case the value is
        // dropped.
        if (web_device != null) {
            // The value is passed to the page as given, without clamping.
            web_device.evaluateJavascript("javascript:setMaxSpeed(" + value + ")", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    LogUtil.w("setMaxSpeed Receive:" + value);
                }
            });
        }
    }

    @Override
    public void onSetVibrateSafeMax(int value) {
        if (web_device != null) {
            // Same guard; the vibration cap is forwarded unchanged.
            web_device.evaluateJavascript("javascript:setMaxVibrate(" + value + ")", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    LogUtil.w("setMaxVibrate Receive:" + value);
                }
            });
        }
    }

    @Override
    public void onNotify(String result) {
    }

    private final int WHAT_SPEED = 1;
    private final int WHAT_MODE = 2;
    private final int WHAT_VIBRATION_MODE = 5;
    private final int WHAT_MUSIC = 6;
    private final int WHAT_VIBRATE = 7;

    @Override
    public void initBleAAData(final String cmd, final String data) {
        // AA packets: "02" zeroes speed, vibration and music, "03"/"04" carry speed, "05" speed
        // mode, "06" vibration mode and "07" music; other commands are ignored.
        switch (cmd) {
            case "02":
                try {
                    Message message = new Message();
                    message.what = WHAT_SPEED;
                    message.obj = 0;
                    mHandler.sendMessage(message);

                    Message message3 = new Message();
                    message3.what = WHAT_VIBRATE;
                    message3.obj = 0;
                    mHandler.sendMessage(message3);

                    Message message4 = new Message();
                    message4.what = WHAT_MUSIC;
                    message4.obj = 0;
                    mHandler.sendMessage(message4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "03":
            case "04":
                try {
                    // data is hex, so "3C" gives 60 and "FF" gives 255, clamped to 100; the lower
                    // bound applies only to a signed string such as "-5". Unparseable data throws
                    // NumberFormatException, which the catch logs, and nothing is sent.
                    int speed = Integer.valueOf(data, 16);
                    if (speed > 100) {
                        speed = 100;
                    } else if (speed < 0) {
                        speed = 0;
                    }
                    Message message = new Message();
                    message.what = WHAT_SPEED;
                    message.obj = speed;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "05":
                try {
                    // No range check here; an out-of-range mode just hides the icon in
                    // refreshSpeedModeUI.
                    int mode = Integer.valueOf(data, 16);
                    Message message = new Message();
                    message.what = WHAT_MODE;
                    message.obj = mode;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "06":
                try {
                    // Vibration mode is forwarded only when a product is set, its climax flag is
                    // not 1 and its type is exactly "sm2"; otherwise the packet is dropped.
                    if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getClimax() != 1 &&
                            "sm2".equals(MyApplication.getApplication().getmProductModel().getType())) {
                        int vibrationMode = Integer.valueOf(data, 16);
                        Message message = new Message();
                        message.what = WHAT_VIBRATION_MODE;
                        message.obj = vibrationMode;
                        mHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "07":
                try {
                    // Music state is forwarded only for products whose music flag is 1.
                    if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getMusic() == 1) {
                        int music = Integer.valueOf(data, 16);
                        Message message = new Message();
                        message.what = WHAT_MUSIC;
                        message.obj = music;
                        mHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void initBleCCData(String deviceMac, final String cmd, final String value) {
        // CC packets number their commands differently from AA: "03" speed, "04" speed mode, "05"
        // vibration, "06" vibration mode, "01" music; deviceMac is not used.
        switch (cmd) {
            case "02":
                try {
                    Message message = new Message();
                    message.what = WHAT_SPEED;
                    message.obj = 0;
                    mHandler.sendMessage(message);

                    Message message2 = new Message();
                    message2.what = WHAT_VIBRATE;
                    message2.obj = 0;
                    mHandler.sendMessage(message2);

                    Message message3 = new Message();
                    message3.what = WHAT_MUSIC;
                    message3.obj = 0;
                    mHandler.sendMessage(message3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "03":
                try {
                    int speed = Integer.valueOf(value, 16);
                    if (speed > 100) {
                        speed = 100;
                    } else if (speed < 0) {
                        speed = 0;
                    }
                    Message message = new Message();
                    message.what = WHAT_SPEED;
                    message.obj = speed;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "04":
                try {
                    int mode = Integer.valueOf(value, 16);
                    Message message = new Message();
                    message.what = WHAT_MODE;
                    message.obj = mode;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "05":
                try {
                    // Same hex parse and 0..100 clamp as speed, e.g. "64" gives 100 and "C8" gives
                    // 200, clamped to 100.
                    int vibration = Integer.valueOf(value, 16);
                    if (vibration > 100) {
                        vibration = 100;
                    } else if (vibration < 0) {
                        vibration = 0;
                    }
                    Message message = new Message();
                    message.what = WHAT_VIBRATE;
                    message.obj = vibration;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "06":
                try {
                    // Unlike the AA path, vibration mode is forwarded here without checking the
                    // product model.
                    int vibrationMode = Integer.valueOf(value, 16);
                    Message message = new Message();
                    message.what = WHAT_VIBRATION_MODE;
                    message.obj = vibrationMode;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "01":
                try {
                    // Only "B0" (off, 0) and "B1" (on, 1) send anything; any other value leaves
                    // the message unsent.
                    Message message = new Message();
                    if ("B0".equals(value)) {
                        message.what = WHAT_MUSIC;
                        message.obj = 0;
                        mHandler.sendMessage(message);
                    } else if ("B1".equals(value)) {
                        message.what = WHAT_MUSIC;
                        message.obj = 1;
                        mHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case WHAT_SPEED:
                    // obj is unboxed, so every sender must put an Integer in it; the hex parses
                    // and literals above are autoboxed to Integer.
                    int speed = (int) msg.obj;

                    refreshSpeedUI(speed, 0);
                    break;
                case WHAT_MODE:
                    int mode = (int) msg.obj;

                    refreshSpeedModeUI(mode);
                    break;
                case WHAT_VIBRATE:
                    int vibrate = (int) msg.obj;

                    refreshVibrateUI(vibrate, 0);
                    break;
                case WHAT_VIBRATION_MODE:
                    int vibrationMode = (int) msg.obj;

                    refreshVibrateModeUI(vibrationMode);
                    break;
            }
            // Returning false leaves the message unconsumed, so Handler.handleMessage also runs.
            return false;
        }
    });

    /**
     * The no-argument constructor lets the framework recreate the fragment; both caps then stay at
     * 100.
     */
    public PlaySMVMyFragment() {
    }

    public PlaySMVMyFragment(int safeMax, int vibrationSafeMax) {
        mSafeMax = safeMax;
        mVibrateSafeMax = vibrationSafeMax;
    }

    @Override
    public void initProductData() {
        // With no product model the method returns early and both lists keep their previous
        // contents.
        ProductModel productModel = MyApplication.getApplication().getmProductModel();
        if (productModel == null) {
            return;
        }
        mModes.clear();
        if (MyApplication.getApplication().getmProductModel().getModes() != null) {
            // Arrays.asList only wraps the array; addAll copies its elements into the fragment's
            // own list, and a null array leaves the list empty so every speed mode is hidden.
            List<ProductModel.Mode> modes = Arrays.asList(productModel.getModes());
            mModes.addAll(modes);
        }
        // Cleared and refilled independently of the speed modes, so a product without vibrations
        // ends with an empty list.
        mVibrationModes.clear();
        if (productModel.getVibrations() != null) {
            List<ProductModel.Mode> vibrations = Arrays.asList(productModel.getVibrations());
            mVibrationModes.addAll(vibrations);
        }
    }
}
