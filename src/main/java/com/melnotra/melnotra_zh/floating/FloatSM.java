/*
 * Drives a small floating overlay that shows either a speed number on a gray badge or a mode icon
 * on the app's accent color, plus a heart animation. The constructor inflates the view and seeds
 * it from the device BleManager reports as connected. show() then registers that view with
 * FloatWindow under the tag and keeps drags inside the screen's vertical bounds. The refresh
 * methods switch between the speed and mode displays, and several hooks do nothing in this
 * variant.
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
import com.melnotra.melnotra_zh.ControlAcceptActivity2;
import com.melnotra.melnotra_zh.ControlSponsorActivity2;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.utils.AnimUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.ViewStateListener;

public class FloatSM extends FloatBase {

    private Context mContext;
    /**
     * Key for the FloatWindow registry; show() and the position listener look the window up by
     * this tag.
     */
    private String mTag;

    private View mFloatView;
    private View mFloatViewMode;
    private ImageView mFloatImgBg;
    private FrameLayout mFloatLayout;
    private ImageView mFloatImgMode;
    private ImageView mFloatImgHeart;
    private TextView mFloatTxtSpeed;

    public FloatSM(Context context, String tag, View.OnClickListener listener) {
        super(context, tag, listener);
        // Set before initView runs, because initView inflates with mContext.
        mContext = context;
        mTag = tag;
        initView(listener);
    }

    @Override
    void initView(View.OnClickListener listener) {
        // Inflated with no parent, so the window's size comes from the width and height given to
        // FloatWindow in show().
        mFloatView = LayoutInflater.from(mContext).inflate(R.layout.popup_floating_sm, null, false);
        mFloatViewMode = mFloatView.findViewById(R.id.popup_view_mode);
        mFloatImgBg = mFloatView.findViewById(R.id.popup_float_img_bg);
        mFloatLayout = mFloatView.findViewById(R.id.popup_float_layout);
        mFloatImgMode = mFloatView.findViewById(R.id.popup_float_img_mode);
        mFloatTxtSpeed = mFloatView.findViewById(R.id.popup_float_txt_speed);
        mFloatImgHeart = mFloatView.findViewById(R.id.popup_float_img_heart);
        // Both start hidden; the refresh calls below decide which one appears.
        mFloatImgMode.setVisibility(View.INVISIBLE);
        mFloatImgHeart.setVisibility(View.INVISIBLE);
        mFloatView.setOnClickListener(listener);
        // Seeds the display: a connected device with mode above 0 shows its mode icon, otherwise
        // its speed; with no device the badge reads 0.
        if (BleManager.getInstance(mContext).getmConnBleDevice() != null) {
            if (BleManager.getInstance(mContext).getmConnBleDevice().getMode() > 0) {
                refreshFloatModeUI(BleManager.getInstance(mContext).getmConnBleDevice().getMode());
            } else {
                refreshFloatSpeedUI(BleManager.getInstance(mContext).getmConnBleDevice().getSpeed());
            }
        } else {
            refreshFloatSpeedUI(0);
        }
    }

    @Override
    public void show() {
        if (FloatWindow.get(mTag) != null && FloatWindow.get(mTag).isShowing()) {
            return;
        }
        // Window is 75dp by 115dp with a 6dp margin; setX pins it to the right edge, e.g. a 1080px
        // screen at density 3 gives 1080 - (225 + 18) = 837.
        Point point = MeasureUtil.getScreenSize(mContext);
        int width = MeasureUtil.dip2px(mContext, 75);
        int height = MeasureUtil.dip2px(mContext, 115);
        int mProcessX = MeasureUtil.dip2px(mContext, 6);
        FloatWindow
                .with(mContext.getApplicationContext())
                .setView(mFloatView)
                .setTag(mTag)
                .setWidth(width) //设置浮窗的宽高
                .setHeight(height)
                .setX(point.x - (width + mProcessX))
                .setFilter(false, ControlSponsorActivity2.class, ControlAcceptActivity2.class)
                .setY(1, 0.3f)
                .setMoveType(3, mProcessX, mProcessX)
                .setMoveStyle(500, new BounceInterpolator())//回弹效果
                .setDesktopShow(true)//设置在桌面展示
                .setViewStateListener(new ViewStateListener() {//添加监听
                    @Override
                    public void onPositionUpdate(int x, int y) {
                        // 限制浮窗不超出屏幕上下边界
                        Point point = MeasureUtil.getScreenSize(mContext);
                        // Lower limit is screen height minus window height, status bar and margin,
                        // e.g. 2340 - 345 - 75 - 18 = 1902; a y of 1950 is put back to the last
                        // accepted y.
                        if (FloatWindow.get(mTag) != null) {
                            // A negative y is pulled back to the top.
                            if (y < 0) {
                                FloatWindow.get(mTag).updateY(0);
                            } else if (y > point.y - height - MeasureUtil.getStatusBarHeight(mContext) - mProcessX) {
                                FloatWindow.get(mTag).updateY(lastY);
                                return;
                            }
                            // Records each y not rejected by the bottom check; this is what the
                            // window returns to when a later drag goes too low.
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
        // Failures from showing are printed and swallowed, so the caller continues without a
        // visible window.
        try {
            FloatWindow.get(mTag).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared with the position listener; starting at 0 means an early drag past the bottom snaps
     * to the top.
     */
    private int lastY = 0;

    /**
     * Reversal updates change nothing in this window.
     */
    @Override
    public void refreshFloatReversal(int reversal) {

    }

    @Override
    public void refreshFloatShutdown() {
        // Shutdown reuses the speed display with a reading of 0.
        refreshFloatSpeedUI(0);
    }

    @Override
    public void refreshFloatSpeedUI(int speed) {
        // Every switch of display stops the heart; only refreshFloatClimaxUI starts it again.
        AnimUtil.stopHeart(mFloatImgHeart);
        if (mFloatImgMode != null) {
            mFloatImgMode.setVisibility(View.INVISIBLE);
        }
        if (mFloatViewMode != null) {
            ((GradientDrawable) mFloatViewMode.getBackground()).setColor(Color.parseColor("#8C8C8C"));
        }
        if (mFloatTxtSpeed != null) {
            mFloatTxtSpeed.setVisibility(View.VISIBLE);
            // Appending an empty string turns the int into the label text.
            mFloatTxtSpeed.setText(speed + "");
        }
    }

    @Override
    public void refreshFloatModeUI(int mode) {
        AnimUtil.stopHeart(mFloatImgHeart);
        // A mode of 0 or below falls back to the speed layout but leaves the last speed text in
        // place.
        if (mode <= 0) {
            if (mFloatTxtSpeed != null) {
                mFloatTxtSpeed.setVisibility(View.VISIBLE);
            }
            if (mFloatImgMode != null) {
                mFloatImgMode.setVisibility(View.INVISIBLE);
            }
            if (mFloatViewMode != null) {
                ((GradientDrawable) mFloatViewMode.getBackground()).setColor(Color.parseColor("#8C8C8C"));
            }
        } else {
            if (mFloatTxtSpeed != null) {
                mFloatTxtSpeed.setVisibility(View.INVISIBLE);
            }
            if (mFloatViewMode != null) {
                ((GradientDrawable) mFloatViewMode.getBackground()).setColor(mContext.getResources().getColor(R.color.app_style_color));
            }
            if (mFloatImgMode != null) {
                mFloatImgMode.setVisibility(View.VISIBLE);
                // Modes are 1-based here: mode 1 loads the icon of modes[0], and the placeholder
                // shows until Glide has the image.
                if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getModes() != null && MyApplication.getApplication().getmProductModel().getModes().length > 0) {
                    Glide
                            .with(MyApplication.getApplication())
                            .load(MyApplication.getApplication().getmProductModel().getModes()[mode - 1].getmIcon())
                            .placeholder(R.mipmap.ic_iplay_def_button)
                            .into(mFloatImgMode);
                }
            }
        }
    }

    @Override
    public void refreshFloatClimaxUI(int climax) {
        // A climax value of 0 starts the heart; any other value stops it.
        if (climax == 0) {
            AnimUtil.startHeart(mFloatImgHeart);
        } else {
            AnimUtil.stopHeart(mFloatImgHeart);
        }
    }

    /**
     * Smooth, run mode, music, vibration and position updates are accepted but leave this window
     * unchanged.
     */
    @Override
    public void refreshFloatSmooth(int smooth) {

    }

    @Override
    public void refreshFloatRunMode(int runMode) {

    }

    @Override
    public void refreshFloatMusicUI(int music) {

    }

    @Override
    public void refreshFloatVibrateUI(int vibrate) {

    }

    @Override
    public void refreshFloatVibrateModeUI(int vibrateMode) {

    }

    @Override
    public void refreshFloatStartPosition(int position) {

    }

    @Override
    public void refreshFloatStopPosition(int position) {

    }

    @Override
    public void refreshFloatPosition(int position) {

    }
}
