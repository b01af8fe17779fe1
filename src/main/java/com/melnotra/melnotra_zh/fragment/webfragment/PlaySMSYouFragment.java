/*
 * Shows the controlled device as an SVG page inside a WebView and keeps that page, a position
 * slider and a speed bar in step with the device state carried over the socket. lazyLoad runs
 * init, initWebView and setListener in that order: init reads the product model from the
 * arguments, and initWebView picks and sizes the SVG. Once the page finishes loading, the model's
 * stored values are queued through mHandler into the refresh methods, which call the page's
 * JavaScript functions. Local touches and speed-line drags go out through SocketManager. Incoming
 * socket JSON arrives in onNotify and drives the same refresh methods, and a download broadcast
 * reloads the SVG.
 */
package com.melnotra.melnotra_zh.fragment.webfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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

import androidx.annotation.Nullable;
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
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.view.CustomWebView;
import com.melnotra.melnotra_zh.view.PlayView_Four;
import com.melnotra.melnotra_zh.view.VerticalProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <pre>
 *     desc   : 一抽一插  手机
 * </pre>
 */
public class PlaySMSYouFragment extends SocketPlayFragment {

    //-------------------------UI----------------------//
    private ConstraintLayout layout_root, layout_touch_position, layout_speed_mode;
    /**
     * Hosts the device SVG; every refresh method below pushes its value into this page with
     * evaluateJavascript rather than into native views.
     */
    private CustomWebView    web_device;
    private ProgressBar      progress_position;
    private VerticalProgressBar progress_speed;
    private ImageView           img_position, img_speed_mode;
    private PlayView_Four       playView;
    //-------------------------配置----------------------//
    private              SocketProductModel mProductModel;
    private              BaseActivity       baseActivity;
    /**
     * Image URLs of the speed modes, filled by initProduct; mode number n (1-based) shows entry
     * n-1.
     */
    private              List<String>       mModes;
    /**
     * Passed to the page's setPositionStatus after every load; initWebView only ever sets it to 0,
     * so once a narrow device layout has been chosen it stays 0 for later reloads.
     */
    private              int                mPositionStatus = 1;//默认螺旋槽体位所在位置 0为左边，1为右边
    /**
     * Last stroke position passed to refreshPositionUI.
     */
    private              int                mPosition;

    private Gson mGson;

    //-------------------------监听----------------------//
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int val = (int) msg.obj;
            switch (msg.what) {
                case 1:
                    refreshStrokeType(val);
                    break;
                case 8:
                    refreshEndBitUI(val);
                    break;
                case 7:
                    refreshStartBitUI(val);
                    break;
                case 10:
                    refreshPositionUI(val);
                    break;
                case 3:
                    refreshSpeedUI(val,0);
                    break;
                case 4:
                    refreshSpeedModeUI(val);
                    break;

                case 9:
                    refreshSmoothUI(val);
                    break;

                default:
                    break;
            }
            // Returning false lets Handler.handleMessage run as well, which does nothing on a
            // plain Handler.
            return false;
        }
    });

    /**
     * Forwards the smoothness value to the page; only the callback result is logged.
     */
    private void refreshSmoothUI(int val) {
        web_device.evaluateJavascript("javascript:setSmoothness("+val+")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setSmoothness Receive:"+value);
            }
        });
    }

    /**
     * ACTION_DOWN falls through into ACTION_MOVE, so a single tap and a drag both move the thumb
     * and send a stroke value.
     */
    private View.OnTouchListener positionOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 当屏幕检测到第一个触点按下之后就会触发到这个事件。
                case MotionEvent.ACTION_MOVE: {
                    // 当屏幕上至少有一个触点按下时就会持续触发这个事件。
                    int position = changeUIPosition(layout_touch_position, img_position, event.getX(), event.getY());
                    // Keeps the value in 0..100 before it is sent, whatever changeUIPosition
                    // returns.
                    if(position>100){
                        position = 100;
                    }else if(position<=0){
                        position = 0;
                    }
                    // Only sends the stroke to the socket; progress_position and the page are
                    // updated later by refreshPositionUI, from onNotify or the initial messages.
                    SocketManager.getInstance().setStrokeNow(position);

                    LogUtil.e("position:" + position + ", ");
                    break;
                }
                case MotionEvent.ACTION_UP:
                    // 当触点松开时被触发
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // 当屏幕上已经有触点按下的状态下，有新的触点按下时会触发该事件。
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // 当屏幕上有多个触点的情况下，非最后一个触点被释放时会触发该事件。
                    // 松开的并非最后一个触点。如果是最后一个触点松开时触发的是 ACTION_UP。
                    break;
                default:
                    break;
            }
            // 如果当前组件不消费事件，则直接返回 false，
            // 这样后续的其它事件（ACTION_MOVE, ACTION_UP等）不会分发给当前组件。
            // 另外，不仅仅是 onTouch 方法，onTouchEvent 也是如此。
            return true;
        }
    };
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A finished SVG download reruns initWebView, which checks the cache again and can
            // switch from the bundled fallback to the downloaded file.
            if("com.melnotra.melnotra_zh.action.svg_download".equals(action)){
                //刷新SVG
                initWebView();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds views here; settings, the page and listeners are set up later in lazyLoad.
        View view = inflater.inflate(R.layout.fragment_hudong_sms_you, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the files directory, colours, language strings, Glide and receiver registration
        // used throughout.
        baseActivity = (BaseActivity) getActivity();
    }

    private void initView(View view) {
        layout_root = view.findViewById(R.id.layout_root);
        web_device = view.findViewById(R.id.web_device);
        progress_position = view.findViewById(R.id.progress_position);

        progress_speed = view.findViewById(R.id.progress_speed);
        playView = view.findViewById(R.id.playView);
        layout_touch_position = view.findViewById(R.id.layout_touch_position);
        img_position = view.findViewById(R.id.img_position);
        layout_speed_mode = view.findViewById(R.id.layout_speed_mode);
        img_speed_mode = view.findViewById(R.id.img_speed_mode);

        // playView drives this bar directly, while onLineChange below also sets it.
        playView.setProgressBar(progress_speed);

    }

    @Override
    protected void lazyLoad() {
        // init must come first because initWebView and its onPageFinished read mProductModel;
        // listeners are attached last, once the views are configured.
        init();
        initWebView();
        setListener();
    }

    private void initWebView() {
        web_device.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        web_device.setBackgroundColor(Color.TRANSPARENT);// 网页背景透明
        web_device.setInitialScale(100);//为100%，最小缩放等级
        WebSettings settings = web_device.getSettings();// 设置WebView属性

        settings.setJavaScriptEnabled(true);// 设置js可用
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);// 可以读取文件缓存(manifest生效)
        settings.setAllowContentAccess(true);

        // Used as is only when no product model was passed; otherwise every branch below replaces
        // it.
        String webViewUrl = "file:///android_asset/01device_left.svg";
        if (mProductModel != null) {

            String devicePlayUrl = mProductModel.getSvgName();
            //初始化控件位置
            HudongModeLocationUtil.initModePosition(devicePlayUrl,layout_root,R.id.web_device, R.id.layout_speed_mode, R.id.layout_vibrate_mode,1);
            //检测是否需要左右调换
            if(mProductModel.getSvgLeftRight()==1){
                // For example "05device" becomes "05device_left", and that suffixed name is what
                // the cache lookup and file name use.
                devicePlayUrl = devicePlayUrl+"_left";
            }
            if (CacheUtil.playSVGExists(baseActivity, devicePlayUrl)) {//缓存
                // Resolves to <filesDir>/playSVG/<name>.svg, e.g. .../playSVG/05device_left.svg.
                File file = new File(baseActivity.getFilesDir() + "/playSVG", devicePlayUrl + ".svg");
                webViewUrl = "file:///" + file.getPath();
            }else{
                // Renaming to "speed.svg" also makes the size check below pick the narrow layout
                // for the fallback page.
                devicePlayUrl = "speed.svg";
                webViewUrl = "file:///android_asset/" + devicePlayUrl;
            }

            // Narrow layout: width is 15% of layout_root and "H,1:2.75" derives height as 2.75 ×
            // width, e.g. a 1000 px root gives 150 × about 412 px.
            if(devicePlayUrl.equals("speed.svg")||devicePlayUrl.contains("02device")||devicePlayUrl.contains("03device")||devicePlayUrl.contains("04device")
                    ||devicePlayUrl.contains("05device")||devicePlayUrl.contains("06device")||devicePlayUrl.contains("07device")|| devicePlayUrl.contains("09device")){//深喉插杆
                //调整大小
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(layout_root);
                constraintSet.constrainPercentWidth(R.id.web_device,0.15f);
                constraintSet.setDimensionRatio(R.id.web_device,"H,1:2.75");
                constraintSet.applyTo(layout_root);
                mPositionStatus = 0;
            }else  if(devicePlayUrl.contains("08device")){
                //调整大小
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(layout_root);
                // 34% width with height 0.788 × width, e.g. 340 × about 268 px on a 1000 px root.
                constraintSet.constrainPercentWidth(R.id.web_device,0.34f);
                constraintSet.setDimensionRatio(R.id.web_device,"H,1:0.788");
                constraintSet.applyTo(layout_root);
                mPositionStatus = 0;
            }else{
                //调整大小
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(layout_root);
                // Wide layout: 50% width and height 0.383 × width, e.g. 500 × about 191 px;
                // mPositionStatus keeps its current value here.
                constraintSet.constrainPercentWidth(R.id.web_device,0.5f);
                constraintSet.setDimensionRatio(R.id.web_device,"H,1:0.383");
                constraintSet.applyTo(layout_root);
            }

        }

        if (!TextUtils.isEmpty(webViewUrl)) {
            LogUtil.e("webView uri:" + webViewUrl);
            web_device.loadUrl(webViewUrl);
        } else {
            LogUtil.e("webView uri:NULL");
        }

        // After each load, pushes the accent colour (mode 1), then the main colour (mode 0), then
        // the position side, then seeds every control from the arguments' model, not from the
        // binder's live model.
        web_device.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                refreshColorStyleUI(R.color.app_style_color10,1);
                refreshColorStyleUI(R.color.app_style_color,0);
                refreshPositionStatus(mPositionStatus);
                initBleDataUI(mProductModel);
            }
        });
    }

    private void init() {
        mGson = new Gson();
        // Recreated on every init call, so repeated lazyLoad runs do not duplicate modes.
        mModes = new ArrayList<>();
        //获取配置
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The model travels as a Serializable under the "ProductModel" key.
            mProductModel = (SocketProductModel) bundle.getSerializable("ProductModel");
        }
        if (mProductModel != null) {
            initProduct(mProductModel);
        }
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver();
    }

    private void setListener() {
        web_device.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consumes the long click so the WebView does not react to it.
                return true;
            }
        });
        layout_touch_position.setOnTouchListener(positionOnTouch);
        playView.setOnLineChangeListener(new PlayView_Four.OnLineChangeListener() {
            @Override
            public void onLineChange(int percent, JsonObject jsonObject) {
                LogUtil.e("onLineChange speed:" + percent);
                // Clamps the drag value to 0..100 before comparing and sending.
                if(percent<0){
                    percent = 0;
                }else if(percent>100){
                    percent = 100;
                }
                // Skips repeats of the same non-zero value, but always resends 0: a second 40 is
                // dropped, while a second 0 is sent again.
                if(percent!=progress_speed.getProgress()||percent==0){//平滑移动
                    SocketManager.getInstance().setSpeed(percent, jsonObject);
                    progress_speed.setProgress(percent);
                    // isOnline 1 marks a local change; refreshSpeedUI sets the bar again and also
                    // hides any speed-mode image.
                    refreshSpeedUI(percent,1);
                    // Mirrors the change into the host's live model; mode 0 records that a manual
                    // speed replaced any preset mode.
                    getBinderProduct().setSpeed(percent);
                    getBinderProduct().setMode(0);
                }
            }
        });
    }

    /**
     * Returns the live model of whichever of the two host activities this fragment sits in; any
     * other host gets a fresh throwaway model, so callers never see null but their writes are not
     * kept.
     */
    private SocketProductModel getBinderProduct() {
        if(baseActivity instanceof ControlSponsorActivity2){
            return  ((ControlSponsorActivity2)baseActivity).getBinder().getSocketProductModel();
        }
        if(baseActivity instanceof ControlAcceptActivity2){
            return  ((ControlAcceptActivity2)baseActivity).getBinder().getSocketProductModel();
        }
        return new SocketProductModel();
    }
    //初始化数据到界面
    private void initBleDataUI(SocketProductModel mProductModel) {
        // Values are queued rather than applied directly and run in send order, which matters: the
        // speed message (3) hides the mode image through refreshSpeedModeUI(0), and only then does
        // the mode message (4) show the real mode.
        if(mProductModel!=null){
            Message msg1 = new Message();
            msg1.what = 1;
            msg1.obj = mProductModel.getStrokeType();
            mHandler.sendMessage(msg1);
            Message msg2 = new Message();
            msg2.what = 3;
            msg2.obj = mProductModel.getSpeed();
            mHandler.sendMessage(msg2);
            Message msg3 = new Message();
            msg3.what = 4;
            msg3.obj =mProductModel.getMode();
            mHandler.sendMessage(msg3);
            Message msg4 = new Message();
            msg4.what = 7;
            msg4.obj =mProductModel.getStrokeMin();
            mHandler.sendMessage(msg4);
            Message msg5 = new Message();
            msg5.what = 8;
            msg5.obj =mProductModel.getStrokeMax();
            mHandler.sendMessage(msg5);
            Message msg6 = new Message();
            msg6.what = 9;
            msg6.obj =mProductModel.getSmooth();
            mHandler.sendMessage(msg6);
            Message msg7 = new Message();
            msg7.what = 10;
            msg7.obj =mProductModel.getStrokeNow();
            mHandler.sendMessage(msg7);
        }
    }


    //初始化之前的模式
    private void initProduct(SocketProductModel mProductModel) {
        if (mProductModel != null) {
            // playView is bound in onCreateView, so this check only matters if init ran before the
            // views exist.
            if (playView != null) {
                playView.setmScreenSpeed(mProductModel.getSlide());
            }

            if (mProductModel.getModesUrl() != null) {
                // getModes returns an array; its entries are appended in order, giving mode n at
                // index n-1.
                mModes.addAll(Arrays.asList(mProductModel.getModesUrl().getModes()));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The try/catch in unregisterReceiver absorbs the exception thrown when the receiver was
        // never registered.
        unregisterReceiver();
    }

    /**
     * 刷新界面
     *
     * @param colorRes
     * @param mode
     */
    private void refreshColorStyleUI(int colorRes, int mode) {
        // The colour resource is turned into a hex string and passed to the page as a
        // single-quoted JavaScript argument.
        String colorStyle = ColorUtil.toHexEncoding(baseActivity, colorRes);
        web_device.evaluateJavascript("javascript:setColorStyle('" + colorStyle + "', " + mode + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setColorStyle Receive:" + value);
            }
        });
    }

    /**
     * 位置调整
     *
     * @param WHERE 0左边，1右边
     */
    private void refreshPositionStatus(int WHERE) {
        if(web_device!=null){
            // WHERE is 0 for the left side and 1 for the right, as set in mPositionStatus.
            web_device.evaluateJavascript("javascript:setPositionStatus(" + WHERE + ")", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    LogUtil.w("setPositionStatus Receive:" + value);
                }
            });
        }
    }

    /**
     * 刷新速度UI
     */
    private void refreshSpeedUI(int progress, int isOnline) {
        LogUtil.e("refreshSpeedUI:" + progress);
        // isOnline 0 comes from remote or initial values; then only the page is updated and the
        // native bar is left as is.
        if(isOnline==1){
            progress_speed.setProgress(progress);
        }
        web_device.evaluateJavascript("javascript:setSpeed(" + progress + ", "+isOnline+")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setSpeed Receive:" + value);
            }
        });

        // Any speed change clears the speed-mode image, so a manual speed and a preset mode are
        // never shown together.
        refreshSpeedModeUI(0);
    }

    /**
     * 刷新模式UI
     *
     * @param mode
     */
    private void refreshSpeedModeUI(int mode) {
        // Valid modes run from 1 to mModes.size(); with 3 modes, mode 2 loads mModes.get(1), while
        // 0 or 4 hides the layout.
        if (mode > 0 && mode <= mModes.size()) {
            layout_speed_mode.setVisibility(View.VISIBLE);
            // Cleared before Glide loads, so the previous mode's image is not shown while the new
            // one loads.
            img_speed_mode.setImageDrawable(null);
            Glide.with(baseActivity).load(mModes.get(mode - 1)).into(img_speed_mode);
        } else {
            layout_speed_mode.setVisibility(View.GONE);
            img_speed_mode.setImageDrawable(null);
        }
        // Also tells a PlaySMSFragment2 parent, so its own mode display follows this one.
        if(getParentFragment() instanceof PlaySMSFragment2){
            ((PlaySMSFragment2)getParentFragment()).refreshSpeedModeUI(mode);
        }
    }

    /**
     * 刷新模式
     * @param mode 1是手动，0是自动
     */
    private void refreshStrokeType(int mode) {
        // Manual mode (1) shows the touch area that sends stroke positions; any other value hides
        // it.
        if (mode == 1) {//手动
            layout_touch_position.setVisibility(View.VISIBLE);
        } else {
            layout_touch_position.setVisibility(View.GONE);
        }
        LogUtil.e("refreshStrokeType:" + mode);
        web_device.evaluateJavascript("javascript:setStrokeType(" + mode + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setStrokeType Receive:" + value);
            }
        });
    }

    private void refreshEndBitUI(int end) {
        LogUtil.e("refreshEndBitUI:" + end);
        web_device.evaluateJavascript("javascript:setPositionEnd(" + end + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setPositionEnd Receive:" + value);
            }
        });
    }

    private void refreshStartBitUI(int start) {
        LogUtil.e("refreshStartBitUI:" + start);
        web_device.evaluateJavascript("javascript:setPositionStart(" + start + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setPositionStart Receive:" + value);
            }
        });
    }

    private void refreshPositionUI(int position) { //位置
        mPosition = position;
        // The localised label is passed as a quoted string, together with the numeric position.
        String position_name = LanguageUtil.getLanguageByKey(baseActivity, "position");
        web_device.evaluateJavascript("javascript:setPosition('"+position_name+"' , " + position + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtil.w("setPosition Receive:" + value);
            }
        });


        // The native bar follows the same value as the page.
        progress_position.setProgress(position);
    }

    @Override
    public void onNotify(String JSONDATA) {
        try {
            // Only messages with onlyRead equal to 1 are applied; others are ignored. Types "V"
            // and "vibrations" are accepted without any change here. Malformed JSON throws inside
            // the try and is only printed.
            SocketSpeedModel mSocket = mGson.fromJson(JSONDATA, SocketSpeedModel.class);
            if(mSocket!=null){
                if(mSocket.getOnlyRead()==1){
                    String action = mSocket.getAction();
                    if("setStrokeNow".equals(action)){
                        refreshPositionUI(mSocket.getStrokeNow());
                    }else if("setStrokeType".equals(action)){
                        refreshStrokeType(mSocket.getStrokeType());
                    }else if("setStroke".equals(action)){
                        // setStroke carries both bounds: the end is set first, then the start.
                        refreshEndBitUI(mSocket.getStrokeMax());
                        refreshStartBitUI(mSocket.getStrokeMin());
                    }else if("setSpeed".equals(action)){
                        if("S".equals(mSocket.getType())){
                            refreshSpeedUI(mSocket.getSpeed(),0);
                        }else if("V".equals(mSocket.getType())){

                        }
                    }else if("setMode".equals(action)){
                        if("modes".equals(mSocket.getType())){
                            refreshSpeedModeUI(mSocket.getMode());
                        }else if("vibrations".equals(mSocket.getType())){

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 点击处进行移动
     */
    private int changeUIPosition(View layout_content, View view, float x, float y) {
        // Centres the thumb on the touch point and shifts it back inside the container on each
        // side. Only the vertical result is returned.
        int left = (int) (x - view.getWidth() / 2f);
        int top = (int) (y - view.getHeight() / 2f);
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();
        if (left < 0) {
            left = 0;
            right = left + view.getWidth();
        }
        if (right > layout_content.getWidth()) {
            right = layout_content.getWidth();
            left = right - view.getWidth();
        }

        if (top < 0) {
            top = 0;
            bottom = top + view.getHeight();
        }
        if (bottom > layout_content.getHeight()) {
            bottom = layout_content.getHeight();
            top = bottom - view.getHeight();

        }
        view.layout(left, top, right, bottom);
        // Top edge maps to 100 and bottom edge to 0. With a 500 px area and a 100 px thumb, a
        // touch at y=250 gives top 200 and 100-200/400*100 = 50; y=30 clamps top to 0 and gives
        // 100; y=480 clamps top to 400 and gives 0.
        return 100-(int) ((top * 1f / (layout_touch_position.getHeight() - view.getHeight())) * 100);
    }

    private void unregisterReceiver(){
        try {
            baseActivity.unregisterReceiver(mReceiver);
        }catch (Exception q){
            q.printStackTrace();
        }
    }

    private void registerReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melnotra.melnotra_zh.action.svg_download");
        // Called from init, so each lazyLoad run registers mReceiver again on the activity.
        baseActivity.registerReceiver(mReceiver, intentFilter);
    }

}
