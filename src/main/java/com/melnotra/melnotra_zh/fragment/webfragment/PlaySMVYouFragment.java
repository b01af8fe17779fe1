/*
 * Shows a device picture as an SVG in a WebView next to two drag controls, one for speed and one
 * for vibration, and keeps the page, the progress bars and a socket session in step. A lazy load
 * reads a serialized product model from the arguments, fills the mode image lists, loads the SVG
 * and registers a receiver that reloads it after a download broadcast. When the page has loaded,
 * JavaScript functions in it (setColorStyle, setPositionStatus, setSpeed, setVibrate) are called
 * to paint colours and the current values. Drags send values through SocketManager and store them
 * on the binder's product model, while onNotify applies read-only values from incoming JSON; mode
 * changes are also forwarded to a PlaySMSFragment2 parent when there is one.
 */
package com.melnotra.melnotra_zh.fragment.webfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.melnotra.melnotra_zh.model.SocketProductModel;
import com.melnotra.melnotra_zh.model.SocketSpeedModel;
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

public class PlaySMVYouFragment extends SocketPlayFragment {

    private ConstraintLayout layout_root;
    private CustomWebView web_device;
    private PlayView_Four playView;
    private PlayView_Four playView_vibrate;
    private VerticalProgressBar progress_speed;
    private VerticalProgressBar progress_vibrate;
    private ConstraintLayout layout_speed_mode;
    private ConstraintLayout layout_vibrate_mode;
    private ImageView img_speed_mode;
    private ImageView img_vibrate_mode;
    /**
     * Comes from the "ProductModel" argument and may stay null, in which case a bundled
     * left-facing asset is shown, no mode images exist and initBleDataUI does nothing.
     */
    private SocketProductModel mProductModel;
    private BaseActivity baseActivity;
    private Gson mGson;
    /**
     * Speed mode image URLs, read 1-based: mode n shows element n-1, and mode 0 means no mode
     * image.
     */
    private List<String> mModes;
    /**
     * Vibration mode image URLs, read with the same 1-based rule as mModes.
     */
    private List<String> mVibrateModes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_hudong_smv_you, container, false);
        initView(root);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts without checking, so this fragment must be hosted by a BaseActivity or creation
        // fails with a ClassCastException.
        baseActivity = (BaseActivity) getActivity();
        if (getParentFragment() instanceof PlaySMSFragment2){
            LogUtil.e("PlaySMSFragment2:true");
        }else{
            LogUtil.e("PlaySMSFragment2:false");
        }
    }

    private void initView(View root) {
        layout_root = root.findViewById(R.id.layout_root);
        web_device = root.findViewById(R.id.web_device);
        playView = root.findViewById(R.id.playView);
        playView_vibrate = root.findViewById(R.id.playView_vibrate);
        progress_speed = root.findViewById(R.id.progress_speed);
        progress_vibrate = root.findViewById(R.id.progress_vibrate);
        layout_speed_mode = root.findViewById(R.id.layout_speed_mode);
        layout_vibrate_mode = root.findViewById(R.id.layout_vibrate_mode);
        img_speed_mode = root.findViewById(R.id.img_speed_mode);
        img_vibrate_mode = root.findViewById(R.id.img_vibrate_mode);
        // Pairs each drag view with its own bar; the listeners later compare new values against
        // these bars.
        playView.setProgressBar(progress_speed);
        playView_vibrate.setProgressBar(progress_vibrate);
    }

    @Override
    protected void lazyLoad() {
        // init must run before the listeners are set, because it creates the mode lists and the
        // Gson instance that the refresh methods and onNotify read.
        init();
        setListener();
    }

    private void init() {
        mGson = new Gson();
        // The lists are created here, before initProduct fills them, since refreshSpeedModeUI and
        // refreshVibrateModeUI read their size on every call.
        mModes = new ArrayList<>();
        mVibrateModes = new ArrayList<>();
        Bundle args = getArguments();
        if (args != null){
            mProductModel = (SocketProductModel) args.getSerializable("ProductModel");
        }
        if (mProductModel != null){
            initProduct(mProductModel);
        }
        initWebView();
        registerReceiver();
    }

    private void initWebView() {
        web_device.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        web_device.setBackgroundColor(0); // 设置背景色
        web_device.setInitialScale(100);
        WebSettings webSettings = web_device.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置可以访问文件
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        String uri = "";
        if (mProductModel != null){
            String svgName = mProductModel.getSvgName();
            HudongModeLocationUtil.initModePosition(svgName, layout_root, R.id.web_device, R.id.layout_speed_mode, R.id.layout_vibrate_mode, 1);
            // A value of 1 selects the left-facing file, so a name "x" becomes "x_left"; the mode
            // layout above was already positioned from the name without this suffix.
            if (mProductModel.getSvgLeftRight() == 1){
                svgName = svgName + "_left";
            }
            // A downloaded copy under the files directory's playSVG folder is preferred; otherwise
            // the bundled speed.svg is used, and svgName is reset so the size check below takes
            // the narrow branch.
            if (CacheUtil.playSVGExists(baseActivity, svgName)){
                uri = "file:///" + new File(baseActivity.getFilesDir() + "/playSVG", svgName + ".svg").getPath();
            }else{
                svgName = "speed.svg";
                uri = "file:///android_asset/speed.svg";
            }
            // Narrow, tall pictures: the WebView gets 15% of the parent's width and "H,1:2.75"
            // derives the height from it, so a 200 px width gives a 550 px height.
            if (svgName.equals("speed.svg") || svgName.contains("02device") || svgName.contains("03device") || svgName.contains("04device") || svgName.contains("05device") || svgName.contains("06device") || svgName.contains("07device") || svgName.contains("09device")){
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(layout_root);
                constraintSet.constrainPercentWidth(R.id.web_device, 0.15f);
                constraintSet.setDimensionRatio(R.id.web_device, "H,1:2.75");
                constraintSet.applyTo(layout_root);
            }else{
                if (svgName.contains("08device")){
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(layout_root);
                    // Here a 34% width with ratio 1:0.788 means a 500 px width gives about a 394
                    // px height.
                    constraintSet.constrainPercentWidth(R.id.web_device, 0.34f);
                    constraintSet.setDimensionRatio(R.id.web_device, "H,1:0.788");
                    constraintSet.applyTo(layout_root);
                }else{
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(layout_root);
                    // Any other name gets half the parent's width with ratio 1:0.383, so a 600 px
                    // width gives about a 230 px height.
                    constraintSet.constrainPercentWidth(R.id.web_device, 0.5f);
                    constraintSet.setDimensionRatio(R.id.web_device, "H,1:0.383");
                    constraintSet.applyTo(layout_root);
                }
            }
        }else{
            uri = "file:///android_asset/01device_left.svg";
        }
        if (!TextUtils.isEmpty(uri)){
            LogUtil.e("webView uri:" + uri);
            web_device.loadUrl(uri);
        }else{
            LogUtil.e("webView uri:NULL");
        }
        // The page's JavaScript functions only exist once loading ends, so every first call into
        // the page is made from onPageFinished: two colour styles (flag 1, then flag 0), position
        // status 0, and then the argument model's values.
        web_device.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                refreshColorStyleUI(R.color.app_style_color10, 1);
                refreshColorStyleUI(R.color.app_style_color, 0);
                refreshPositionStatus(0);
                initBleDataUI(mProductModel);
            }
        });
    }

    private void setListener() {
        //长按webviw不弹出菜单
        web_device.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        playView.setOnLineChangeListener(new PlayView_Four.OnLineChangeListener() {
            @Override
            public void onLineChange(int progress, JsonObject jsonObject) {
                LogUtil.e("onLineChange speed:" + progress);
                // Clamps the drag value to 0..100, so 130 becomes 100 and -5 becomes 0.
                if (progress < 0){
                    progress = 0;
                }else{
                    if (progress > 100){
                        progress = 100;
                    }
                }
                // Unchanged values are skipped to avoid repeated sends, but 0 always passes so a
                // stop is sent even when the bar already reads 0.
                if (progress != progress_speed.getProgress() || progress == 0){
                    SocketManager.getInstance().setSpeed(progress, jsonObject);
                    // Flag 1 also moves the bar; refreshSpeedUI hides the mode image, and
                    // setMode(0) below records on the model that manual speed replaced any mode.
                    refreshSpeedUI(progress, 1);
                    getBinderProduct().setSpeed(progress);
                    getBinderProduct().setMode(0);
                }
            }
        });
        playView_vibrate.setOnLineChangeListener(new PlayView_Four.OnLineChangeListener() {
            @Override
            public void onLineChange(int progress, JsonObject jsonObject) {
                LogUtil.e("onLineChange speed:" + progress);
                if (progress < 0){
                    progress = 0;
                }else{
                    if (progress > 100){
                        progress = 100;
                    }
                }
                // Same rule as the speed drag: send only on change, but always send 0.
                if (progress != progress_vibrate.getProgress() || progress == 0){
                    SocketManager.getInstance().setVibrate(progress, jsonObject);
                    refreshVibrateUI(progress, 1);
                    getBinderProduct().setVspeed(progress);
                    // Clears the vibration mode on the shared model, matching the hidden vibration
                    // mode image.
                    getBinderProduct().setVibration(0);
                }
            }
        });
    }

    /**
     * Reads the product model kept by whichever control activity hosts this fragment; with any
     * other host a fresh model is returned, so the speed and mode written to it are kept nowhere.
     */
    private SocketProductModel getBinderProduct() {
        if (baseActivity instanceof ControlSponsorActivity2){
            return ((ControlSponsorActivity2)baseActivity).getBinder().getSocketProductModel();
        }else{
            if (baseActivity instanceof ControlAcceptActivity2){
                return ((ControlAcceptActivity2)baseActivity).getBinder().getSocketProductModel();
            }
        }
        return new SocketProductModel();
    }

    /**
     * Order matters: refreshSpeedUI resets the mode display to 0, so the stored mode is applied
     * after it to win; flag 0 leaves the bars where they are.
     */
    private void initBleDataUI(SocketProductModel productModel) {
        if (productModel != null){
            refreshSpeedUI(productModel.getSpeed(), 0);
            refreshSpeedModeUI(productModel.getMode());
            refreshVibrateUI(productModel.getVspeed(), 0);
            refreshVibrateModeUI(productModel.getVibration());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    /**
     * Converts the colour resource to a hex string for the page; the flag tells the page which
     * style slot to set.
     */
    private void refreshColorStyleUI(int color, int flag){
        String hexStr = ColorUtil.toHexEncoding(baseActivity, color);
        web_device.evaluateJavascript("javascript:setColorStyle('"+hexStr+"', "+flag+")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setColorStyle Receive:" + value);
            }
        });
    }

    private void refreshPositionStatus(int s) {
        CustomWebView webView = web_device;
        if (webView != null){
            String value = "javascript:setPositionStatus(" + s + ")";
            webView.evaluateJavascript(value, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    LogUtil.w("setPositionStatus Receive:" + value);
                }
            });
        }
    }

    /**
     * Flag 1 is used for local drags and also moves the bar; flag 0 (initial load, onNotify) only
     * updates the page.
     */
    private void refreshSpeedUI(int s, int flag){
        if (flag == 1){
            progress_speed.setProgress(s);
        }
        String value = "javascript:setSpeed(" + s + ", "+flag+")";
        web_device.evaluateJavascript(value, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setSpeed Receive:" + value);
            }
        });
        // Any new speed value hides the speed mode image, and through refreshSpeedModeUI the
        // parent's mode view too.
        refreshSpeedModeUI(0);
    }

    private void refreshSpeedModeUI(int mode){
        // Mode 2 with three URLs loads element 1; mode 0, a negative mode or one above the list
        // size hides the layout. The drawable is cleared first so an old image never shows while
        // Glide loads.
        if (mode > 0 && mode <= mModes.size()){
            layout_speed_mode.setVisibility(View.VISIBLE);
            img_speed_mode.setImageDrawable(null);
            Glide.with(baseActivity).load(mModes.get(mode - 1)).into(img_speed_mode);
        }else{
            layout_speed_mode.setVisibility(View.GONE);
            img_speed_mode.setImageDrawable(null);
        }
        // The parent, when it is a PlaySMSFragment2, gets the same mode, including the 0 sent
        // whenever a value changes.
        if (getParentFragment() instanceof PlaySMSFragment2){
            PlaySMSFragment2 fragment = (PlaySMSFragment2) getParentFragment();
            fragment.refreshSpeedModeUI(mode);
        }
    }

    private void refreshVibrateUI(int v, int flag){
        if (flag == 1){
            progress_vibrate.setProgress(v);
        }
        String value = "javascript:setVibrate(" + v + ", "+flag+")";
        web_device.evaluateJavascript(value, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setVibrate Receive:" + value);
            }
        });
        // As with speed, a new vibration value hides the vibration mode image.
        refreshVibrateModeUI(0);
    }

    private void refreshVibrateModeUI(int mode){
        // Same 1-based lookup and hiding rule as refreshSpeedModeUI, against the vibration list.
        if (mode > 0 && mode <= mVibrateModes.size()){
            layout_vibrate_mode.setVisibility(View.VISIBLE);
            img_vibrate_mode.setImageDrawable(null);
            Glide.with(baseActivity).load(mVibrateModes.get(mode - 1)).into(img_vibrate_mode);
        }else{
            layout_vibrate_mode.setVisibility(View.GONE);
            img_vibrate_mode.setImageDrawable(null);
        }
        if (getParentFragment() instanceof PlaySMSFragment2){
            PlaySMSFragment2 fragment = (PlaySMSFragment2) getParentFragment();
            fragment.refreshVibrateModeUI(mode);
        }
    }

    /**
     * Only messages with onlyRead 1 are applied, and only to the page and mode views, never back
     * to SocketManager or the bars.
     */
    @Override
    public void onNotify(String json) {
        try {
            SocketSpeedModel model = mGson.fromJson(json, SocketSpeedModel.class);
            if (model != null){
                if (model.getOnlyRead() == 1){
                    String action = model.getAction();
                    if ("setSpeed".equals(action)){
                        // The speed field carries the value for both types: "S" goes to speed and
                        // "V" to vibration; any other type is ignored.
                        if ("S".equals(model.getType())){
                            refreshSpeedUI(model.getSpeed(), 0);
                        }else if ("V".equals(model.getType())){
                            refreshVibrateUI(model.getSpeed(), 0);
                        }
                    }else if ("setMode".equals(action)){
                        // "modes" and "vibrations" pick which mode display gets the mode number.
                        if ("modes".equals(model.getType())){
                            refreshSpeedModeUI(model.getMode());
                        }else if ("vibrations".equals(model.getType())){
                            refreshVibrateModeUI(model.getMode());
                        }
                    }
                }
            }
        }catch (Exception e){
            // Malformed JSON, or a message arriving before init has created mGson, ends here and
            // is only printed.
            e.printStackTrace();
        }
    }

    private void initProduct(SocketProductModel model) {
        if (model != null){
            if (playView != null){
                // Both drag views get the same slide value from the model.
                playView.setmScreenSpeed(model.getSlide());
            }
            if (playView_vibrate != null){
                playView_vibrate.setmScreenSpeed(model.getSlide());
            }
            if (model.getModesUrl() != null){
                if (model.getModesUrl().getModes() != null){
                    // Appends to the lists that init has just created, so each lazy load starts
                    // from empty lists.
                    mModes.addAll(Arrays.asList(model.getModesUrl().getModes()));
                }
                if (model.getModesUrl().getVibrations() != null){
                    mVibrateModes.addAll(Arrays.asList(model.getModesUrl().getVibrations()));
                }
            }
        }
    }

    private void unregisterReceiver(){
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, for example when lazyLoad never ran, so the error is caught and printed.
        try {
            baseActivity.unregisterReceiver(mReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void registerReceiver(){
        IntentFilter filter = new IntentFilter();
        // The same action string is checked again in mReceiver.
        filter.addAction("com.melnotra.melnotra_zh.action.svg_download");
        baseActivity.registerReceiver(mReceiver, filter);
    }

    // Reloads the device SVG once a download has finished
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reruns all of initWebView, which applies the layout constraints again and reloads
            // the page; onPageFinished then restores colours and the argument model's values, not
            // the binder's.
            if ("com.melnotra.melnotra_zh.action.svg_download".equals(action)){
                 initWebView();
             }
        }
    };
}
