package com.melnotra.melnotra_zh.floating;

import android.content.Context;
import android.view.View;

import com.melnotra.melnotra_zh.utils.LogUtil;
import com.yhao.floatwindow.FloatWindow;

/**
 * @Description 悬浮窗一级基类
 */
public abstract class FloatBase {

    private Context mContext;

    private String mTag;


    public FloatBase(Context context, String tag, View.OnClickListener listener) {
        mContext = context;
        mTag = tag;
    }

    abstract void initView(View.OnClickListener listener);

    public abstract void show();

    public void destroy() {
        try {
            if (FloatWindow.get(mTag) != null) {
                LogUtil.e("清除悬浮窗：" + mTag);
                FloatWindow.destroy(mTag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新关机
     * 清空所有，速度停
     */
    public abstract void refreshFloatShutdown();

    /**
     * 刷新速度UI
     *
     * @param speed
     */
    public abstract void refreshFloatSpeedUI(int speed);

    /**
     * 刷新模式UI
     *
     * @param mode 模式
     */
    public abstract void refreshFloatModeUI(int mode);

    /**
     * 刷新震动频率UI
     *
     * @param vibrate 震动频率
     */
    public abstract void refreshFloatVibrateUI(int vibrate);

    /**
     * 刷新震动模式UI
     *
     * @param vibrateMode
     */
    public abstract void refreshFloatVibrateModeUI(int vibrateMode);

    /**
     * 刷新高潮检测UI
     *
     * @param climax 高潮检测
     */
    public abstract void refreshFloatClimaxUI(int climax);

    /**
     * 刷新音律模式UI
     *
     * @param music 音律模式
     */
    public abstract void refreshFloatMusicUI(int music);

    /**
     * 刷新运行方式UI
     *
     * @param runMode
     */
    public abstract void refreshFloatRunMode(int runMode);

    /**
     * 刷新位置
     *
     * @param position 上下位置
     */
    public abstract void refreshFloatPosition(int position);

    /**
     * 刷新启点位置
     *
     * @param startPosition 启点位置
     */
    public abstract void refreshFloatStartPosition(int startPosition);

    /**
     * 刷新停点位置
     *
     * @param stopPosition 停点位置
     */
    public abstract void refreshFloatStopPosition(int stopPosition);

    /**
     * 刷新往返滑动UI
     *
     * @param reversal 往返滑动
     */
    public abstract void refreshFloatReversal(int reversal);

    /**
     * 刷新平滑度UI
     *
     * @param smooth 平滑度
     */
    public abstract void refreshFloatSmooth(int smooth);

}
