package com.melnotra.melnotra_zh.surface_view.listener;

/**
 * 曲线播放回调（LineDrawView5/6）
 */
public interface OnPlayTimeListener {

    /**
     * 播放进度（毫秒）
     */
    void onPlayTime(int time);

    void onSpeedChange(int speed);

    void onVibrateChange(int vibrate);

    /**
     * 播放空闲（当前无数据）
     */
    void onLinePause();

    /**
     * 功能数据，如 data0 = "FF" 时 data1 为反转开关
     */
    void onFunData(String data0, String data1);

    void onComplete();
}
