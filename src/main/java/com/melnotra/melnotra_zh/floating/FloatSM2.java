/*
 * Builds a small floating overlay that shows either a speed number or a mode icon, plus vibration
 * and music indicators, and keeps it in step with the connected device. The view is inflated once
 * in the constructor and seeded from the current device state. show() hands it to FloatWindow
 * under mTag, with a position listener that keeps vertical drags on screen. The refresh methods
 * are called from outside to change what the overlay shows; mode and vibration icons come from the
 * current product model and are loaded with Glide. While a vibration mode is active, a Handler
 * message reposts itself to make the vibration icon blink until the mode drops back to zero or
 * below.
 */
package com.melnotra.melnotra_zh.floating;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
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
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.MoveType;
import com.yhao.floatwindow.Screen;
import com.yhao.floatwindow.ViewStateListener;

public class FloatSM2 extends FloatBase {

    private Context mContext;
    private String mTag;
    private View mFloatView; //总布局
    private View mFloatViewMode; //模式背景布局
    private View mFloatViewVibrate; //震动背景布局
    private View mFloatViewMusic; //音乐背景布局
    private ImageView mFloatImgBg; //总背景
    private FrameLayout mFloatLayout; //显示总布局
    private ImageView mFloatImgMode; //模式图片
    private ImageView mFloatImgVibrate; //震动图片
    private TextView mFloatTxtSpeed; //速度面板

    /**
     * The fields are assigned before initView because inflation and the device lookup inside it
     * use mContext.
     */
    public FloatSM2(Context context, String tag, View.OnClickListener listener) {
        super(context, tag, listener);
        this.mContext = context;
        this.mTag = tag;
        initView(listener);
    }

    @Override
    void initView(View.OnClickListener listener) {
        // The layout is inflated with no parent and not attached, so FloatWindow can add it to its
        // own window later in show().
        mFloatView = LayoutInflater.from(mContext).inflate(R.layout.popup_floating_sm2, null, false);
        mFloatViewMode = mFloatView.findViewById(R.id.popup_view_mode);
        mFloatViewVibrate = mFloatView.findViewById(R.id.popup_view_vibrate);
        mFloatViewMusic = mFloatView.findViewById(R.id.popup_view_music);
        mFloatImgBg = mFloatView.findViewById(R.id.popup_float_img_bg);
        mFloatLayout = mFloatView.findViewById(R.id.popup_float_layout);
        mFloatImgMode = mFloatView.findViewById(R.id.popup_float_img_mode);
        mFloatImgVibrate = mFloatView.findViewById(R.id.popup_float_img_vibrate);
        mFloatTxtSpeed = mFloatView.findViewById(R.id.popup_float_txt_speed);
        // Both icons start hidden, and the refresh call below decides which of them, if any,
        // becomes visible.
        mFloatImgMode.setVisibility(View.INVISIBLE);
        mFloatImgVibrate.setVisibility(View.INVISIBLE);
        mFloatView.setOnClickListener(listener);
        // The starting state follows the connected device: a mode above 0 shows that mode's icon
        // (mode 2 loads modes[1]), otherwise its speed is shown; with no device the panel shows
        // speed 0.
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
        // If a window for this tag is already built and showing, nothing is rebuilt, so repeated
        // calls are harmless.
        if (FloatWindow.get(mTag) != null && FloatWindow.get(mTag).isShowing()) {
            return;
        }
        Point point = MeasureUtil.getScreenSize(mContext); //获取屏幕尺寸
        int width = MeasureUtil.dip2px(mContext, 75); //宽度
        int height = MeasureUtil.dip2px(mContext, 115); //高度
        int margin = MeasureUtil.dip2px(mContext, 6); //边距
        int screenWidth = point.x;
        // X puts the window one margin in from the right edge: with a 1080px screen and density 3,
        // width is 225 and margin 18, so x = 1080 - 243 = 837. Y is 30% of the screen height.
        FloatWindow.with(mContext.getApplicationContext())
                .setView(mFloatView)
                .setTag(mTag)
                .setWidth(width)
                .setHeight(height)
                .setX(screenWidth - (width + margin))
                .setFilter(false, ControlSponsorActivity2.class, ControlAcceptActivity2.class)
                .setY(Screen.height, 0.3f)
                .setMoveType(MoveType.slide, margin, margin)
                .setMoveStyle(500, new BounceInterpolator())
                .setDesktopShow(true)
                .setViewStateListener(new ViewStateListener() {
                    @Override
                    public void onPositionUpdate(int i, int y) {
                        Point point = MeasureUtil.getScreenSize(mContext);
                        if (FloatWindow.get(mTag) != null) {
                            // A drag above the top is pushed back to 0. A drag past the bottom
                            // limit returns the window to the last accepted y. For a 2340px
                            // screen, a 345px window, a 72px status bar and an 18px margin, that
                            // limit is 1905.
                            if (y < 0) {
                                FloatWindow.get(mTag).updateY(0); //不可超过顶部
                            } else if (y > (point.y - height - MeasureUtil.getStatusBarHeight(mContext) - margin)) {
                                FloatWindow.get(mTag).updateY(lastY); //不可超过底部
                                // Returning here keeps lastY at the last position that was inside
                                // the limit.
                                return;
                            }
                            // Recording only accepted positions gives the bottom clamp a place to
                            // send the window back to.
                            lastY = y; //限定高度后，记录高度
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
        // build() registered the window under mTag, which is why get(mTag) finds it here.
        FloatWindow.get(mTag).show();
    }

    @Override
    public void refreshFloatStartPosition(int position) {

    }

    @Override
    public void refreshFloatStopPosition(int position) {

    }

    @Override
    public void refreshFloatSmooth(int smooth) {

    }

    @Override
    public void refreshFloatPosition(int position) {

    }

    @Override
    public void refreshFloatRunMode(int mode) {

    }

    @Override
    public void refreshFloatReversal(int reversal) {

    }

    /**
     * All three indicators go back to their off state, and the vibration call also stops the blink
     * loop.
     */
    @Override
    public void refreshFloatShutdown() {
        refreshFloatSpeedUI(0);
        refreshFloatVibrateModeUI(0);
        refreshFloatMusicUI(0);
    }

    /**
     * Speed view: the number is shown, the mode icon is hidden, and the mode background goes back
     * to its off color.
     */
    @Override
    public void refreshFloatSpeedUI(int speed) {
        if (mFloatImgMode != null) {
            mFloatImgMode.setVisibility(View.INVISIBLE);
        }
        if (mFloatViewMode != null) {
            // The cast requires the layout background to be a shape drawable. setColor changes
            // that drawable in place.
            GradientDrawable drawable = (GradientDrawable) mFloatViewMode.getBackground();
            drawable.setColor(Color.parseColor("#8C8C8C"));
        }
        if (mFloatTxtSpeed != null) {
            mFloatTxtSpeed.setVisibility(View.VISIBLE);
            // The int is turned into text first; setText with a plain int would be read as a
            // string resource id.
            mFloatTxtSpeed.setText(speed + "");
        }
    }

    @Override
    public void refreshFloatModeUI(int mode) {
        // Zero or a negative value counts as no mode. The speed text is shown again with whatever
        // number it last had.
        if (mode <= 0) {
            if (mFloatTxtSpeed != null) {
                mFloatTxtSpeed.setVisibility(View.VISIBLE);
            }
            if (mFloatImgMode != null) {
                mFloatImgMode.setVisibility(View.INVISIBLE);
            }
            if (mFloatViewMode != null) {
                GradientDrawable drawable = (GradientDrawable) mFloatViewMode.getBackground();
                drawable.setColor(Color.parseColor("#8C8C8C"));
            }
        } else {
            if (mFloatTxtSpeed != null) {
                mFloatTxtSpeed.setVisibility(View.INVISIBLE);
            }
            if (mFloatViewMode != null) {
                GradientDrawable drawable = (GradientDrawable) mFloatViewMode.getBackground();
                drawable.setColor(mContext.getResources().getColor(R.color.app_style_color));
            }
            if (mFloatImgMode != null) {
                mFloatImgMode.setVisibility(View.VISIBLE);
                if (MyApplication.getApplication().getmProductModel() != null) {
                    if (MyApplication.getApplication().getmProductModel().getModes() != null && MyApplication.getApplication().getmProductModel().getModes().length > 0) {
                        // Mode numbers start at 1, so mode 1 loads modes[0]. The placeholder is
                        // shown until the icon loads.
                        Glide.with(MyApplication.getApplication())
                                .load(MyApplication.getApplication().getmProductModel().getModes()[mode - 1].getmIcon())
                                .placeholder(R.mipmap.ic_iplay_def_button)
                                .into(mFloatImgMode);
                    }
                }
            }
        }
    }

    @Override
    public void refreshFloatVibrateUI(int vibrate) {

    }

    @Override
    public void refreshFloatVibrateModeUI(int vibrateMode) {
        // Zero or a negative value means vibration is off.
        if (vibrateMode <= 0) {
            if (mFloatViewVibrate != null) {
                GradientDrawable drawable = (GradientDrawable) mFloatViewVibrate.getBackground();
                drawable.setColor(Color.parseColor("#8C8C8C"));
            }
            // The blink loop is cancelled before the icon is hidden, so a pending toggle cannot
            // show it again.
            mHandler.removeMessages(WHAT_VIBRATE);
            if (mFloatImgVibrate != null) {
                mFloatImgVibrate.setVisibility(View.INVISIBLE);
            }
        } else {
            if (mFloatViewVibrate != null) {
                GradientDrawable drawable = (GradientDrawable) mFloatViewVibrate.getBackground();
                drawable.setColor(Color.parseColor("#FF4D23"));
            }
            if (mFloatImgVibrate != null) {
                // Any pending blink message is cleared first, so only one loop runs even when the
                // mode changes while vibrating.
                if (mHandler.hasMessages(WHAT_VIBRATE)) {
                    mHandler.removeMessages(WHAT_VIBRATE);
                }
                // The first message arrives at once and shows the icon (it starts hidden), then it
                // toggles every SHOW_TIME ms.
                mHandler.sendEmptyMessage(WHAT_VIBRATE);
                if (MyApplication.getApplication().getmProductModel() != null) {
                    if (MyApplication.getApplication().getmProductModel().getVibrations() != null && MyApplication.getApplication().getmProductModel().getVibrations().length > 0) {
                        Glide.with(MyApplication.getApplication())
                                .load(MyApplication.getApplication().getmProductModel().getVibrations()[vibrateMode - 1].getmIcon())
                                .placeholder(R.mipmap.ic_iplay_def_button)
                                .into(mFloatImgVibrate);
                    }
                }
            }
        }
    }

    @Override
    public void refreshFloatMusicUI(int musicStatus) {
        // Only 0 means music is off; any other value, including a negative one, gets the active
        // color.
        if (musicStatus == 0) {
            GradientDrawable drawable = (GradientDrawable) mFloatViewMusic.getBackground();
            drawable.setColor(Color.parseColor("#8C8C8C"));
        } else {
            GradientDrawable drawable = (GradientDrawable) mFloatViewMusic.getBackground();
            drawable.setColor(Color.parseColor("#FFA631"));
        }
    }

    @Override
    public void refreshFloatClimaxUI(int climaxStatus) {

    }

    private final int WHAT_VIBRATE = 1; //振动消息
    private final int SHOW_TIME = 3000; //震动图片闪烁间隔
    /**
     * The Handler is tied to the looper of the thread that builds this object, so the toggles run
     * on that thread, normally the main thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_VIBRATE:
                    if (mFloatImgVibrate != null) {
                        if (mFloatImgVibrate.getVisibility() == View.VISIBLE) {
                            mFloatImgVibrate.setVisibility(View.INVISIBLE);
                        } else {
                            mFloatImgVibrate.setVisibility(View.VISIBLE);
                        }
                    }
                    // The message is reposted on every pass, so blinking goes on until
                    // removeMessages is called in refreshFloatVibrateModeUI.
                    mHandler.sendEmptyMessageDelayed(WHAT_VIBRATE, SHOW_TIME);
                    break;
            }
            return false;
        }
    });

    /**
     * Shared across onPositionUpdate calls, where it holds the last y that passed the bottom
     * check.
     */
    private int lastY = 0;

}
