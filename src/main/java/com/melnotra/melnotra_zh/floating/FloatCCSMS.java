/*
 * A floating window, built through the FloatWindow library, that shows either a speed number or
 * the current mode's icon, plus an auto label whose colour reflects the run mode. The constructor
 * inflates the view and sends taps on the whole view to the given listener. show builds the window
 * under mTag and displays it. The refresh methods update the view from device state:
 * refreshFloatSpeedUI and refreshFloatModeUI switch between the speed and mode displays, and
 * refreshFloatRunMode colours the auto label. Several other refresh hooks have empty bodies.
 */
package com.melnotra.melnotra_zh.floating;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.melnotra.melnotra_zh.ControlAcceptActivity2;
import com.melnotra.melnotra_zh.ControlSponsorActivity2;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.ViewStateListener;

/**
 * @Description 悬浮窗
 */
public class FloatCCSMS extends FloatBase {

    private Context mContext;
    private String mTag;

    /**
     * The last accepted vertical position. When the window is dragged past the lower limit, it is
     * moved back here.
     */
    private int lastY = 0;

    private View mFloatView;

    private TextView mFloatTxtAuto;

    private View mFloatViewMode;

    private ImageView mFloatImgBg;

    private FrameLayout mFloatLayout;

    private ImageView mFloatImgMode;

    private TextView mFloatTxtSpeed;

    public FloatCCSMS(Context context, String tag, View.OnClickListener listener) {
        super(context, tag, listener);

        mContext = context;
        mTag = tag;

        // Called only after mContext is set, because inflating the view needs it.
        initView(listener);
    }

    @Override
    void initView(View.OnClickListener listener) {
        mFloatView = LayoutInflater.from(mContext).inflate(R.layout.popup_floating_cc_sms, null, false);
        mFloatTxtAuto = (TextView) mFloatView.findViewById(R.id.popup_txt_auto);
        mFloatViewMode = mFloatView.findViewById(R.id.popup_view_mode);
        mFloatImgBg = (ImageView) mFloatView.findViewById(R.id.popup_float_img_bg);
        mFloatLayout = (FrameLayout) mFloatView.findViewById(R.id.popup_float_layout);
        mFloatImgMode = (ImageView) mFloatView.findViewById(R.id.popup_float_img_mode);
        mFloatTxtSpeed = (TextView) mFloatView.findViewById(R.id.popup_float_txt_speed);

        // The mode icon starts hidden so the speed number is what shows first.
        mFloatImgMode.setVisibility(View.INVISIBLE);

        /**按钮监听**/
        mFloatView.setOnClickListener(listener);
    }

    @Override
    public void show() {
        // A window already showing under this tag is left alone, so the window is not built twice.
        if (FloatWindow.get(mTag) != null && FloatWindow.get(mTag).isShowing()) {
            return;
        }
        /**显示**/
        Point point = MeasureUtil.getScreenSize(mContext);
        // The window is 75 × 115 dp with a 6 dp margin. X puts it against the right edge; for
        // example, a 1080 px screen at density 3 gives a width of 225 and a margin of 18, so x =
        // 1080 - 243 = 837.
        int width = MeasureUtil.dip2px(mContext, 75);
        int height = MeasureUtil.dip2px(mContext, 115);
        int margin = MeasureUtil.dip2px(mContext, 6);
        FloatWindow
                .with(mContext.getApplicationContext())
                .setView(mFloatView)
                .setTag(mTag)
                .setWidth(width)
                .setHeight(height)
                .setX(point.x - (width + margin))
                .setFilter(false, ControlSponsorActivity2.class, ControlAcceptActivity2.class)
                .setY(1, 0.3f)
                .setMoveType(3, margin, margin)
                .setMoveStyle(500, new BounceInterpolator())
                .setDesktopShow(true)
                .setViewStateListener(new ViewStateListener() {
                    @Override
                    public void onPositionUpdate(int x, int y) {
                        // Limits dragging: a negative y is reset to 0. Past the bottom limit
                        // (screen height − window height − status bar − margin), the window
                        // returns to lastY and the position is not stored. For example, 2340 − 345
                        // − 75 − 18 gives a limit of 1902.
                        Point point = MeasureUtil.getScreenSize(mContext);
                        if (FloatWindow.get(mTag) != null) {
                            if (y < 0) {
                                FloatWindow.get(mTag).updateY(0);
                            } else if (y > (point.y - height - MeasureUtil.getStatusBarHeight(mContext) - margin)) {
                                FloatWindow.get(mTag).updateY(lastY);
                                return;
                            }
                            lastY = y;
                        }
                    }

                    @Override
                    public void onShow() {

                    }

                    @Override
                    public void onHide() {

                    }

                    @Override
                    public void onDismiss() {

                    }

                    @Override
                    public void onMoveAnimStart() {

                    }

                    @Override
                    public void onMoveAnimEnd() {

                    }

                    @Override
                    public void onBackToDesktop() {

                    }
                })
                .build();
        // build registers the window under mTag, and that registration lets it be looked up here
        // and shown.
        FloatWindow.get(mTag).show();
    }

    @Override
    public void refreshFloatShutdown() {
        // Shutdown shows speed 0 and the run-mode-0 colour on the auto label.
        refreshFloatSpeedUI(0);
        refreshFloatRunMode(0);
    }

    @Override
    public void refreshFloatSpeedUI(int speed) {
        // Shows the speed display: the mode icon is hidden and the mode background is set to the
        // fixed colour. The cast assumes the layout gives this view a GradientDrawable background.
        mFloatImgMode.setVisibility(View.INVISIBLE);
        ((GradientDrawable) mFloatViewMode.getBackground()).setColor(Color.parseColor("#8C8C8C"));
        mFloatTxtSpeed.setVisibility(View.VISIBLE);
        mFloatTxtSpeed.setText("" + speed);
    }

    @Override
    public void refreshFloatModeUI(int mode) {
        // Mode 0 or below uses the speed display. A positive mode shows the icon on the app's
        // style colour.
        if (mode <= 0) {
            mFloatTxtSpeed.setVisibility(View.VISIBLE);
            mFloatImgMode.setVisibility(View.INVISIBLE);
            ((GradientDrawable) mFloatViewMode.getBackground()).setColor(Color.parseColor("#8C8C8C"));
        } else {
            mFloatTxtSpeed.setVisibility(View.INVISIBLE);
            ((GradientDrawable) mFloatViewMode.getBackground()).setColor(mContext.getResources().getColor(R.color.app_style_color));
            mFloatImgMode.setVisibility(View.VISIBLE);
            // The icon loads only when the product lists modes. Mode n uses entry n − 1, so mode 1
            // takes the first entry, and a placeholder shows while it loads.
            if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getModes() != null && MyApplication.getApplication().getmProductModel().getModes().length > 0) {
                ((RequestBuilder) Glide.with(MyApplication.getApplication()).load(MyApplication.getApplication().getmProductModel().getModes()[mode - 1].getmIcon()).placeholder(R.mipmap.ic_iplay_def_button)).into(mFloatImgMode);
            }
        }
    }

    @Override
    public void refreshFloatVibrateUI(int vibrate) {

    }

    @Override
    public void refreshFloatVibrateModeUI(int vibrateMode) {

    }

    @Override
    public void refreshFloatClimaxUI(int climax) {

    }

    @Override
    public void refreshFloatMusicUI(int music) {

    }

    @Override
    public void refreshFloatRunMode(int runMode) {
        // Run mode 0 highlights the auto label in the app colour. Every other value uses the fixed
        // colour.
        if (runMode == 0) {
            mFloatTxtAuto.setTextColor(mContext.getResources().getColor(R.color.app_style_color));
        } else {
            mFloatTxtAuto.setTextColor(Color.parseColor("#8C8C8C"));
        }
    }

    @Override
    public void refreshFloatPosition(int position) {
        if (BleManager.getInstance(mContext).getmConnBleDevice() != null) {
            BleManager.getInstance(mContext).getmConnBleDevice().getRunMode();
        }
    }

    @Override
    public void refreshFloatStartPosition(int startPosition) {

    }

    @Override
    public void refreshFloatStopPosition(int stopPosition) {

    }

    @Override
    public void refreshFloatReversal(int reversal) {

    }

    @Override
    public void refreshFloatSmooth(int smooth) {

    }
}
