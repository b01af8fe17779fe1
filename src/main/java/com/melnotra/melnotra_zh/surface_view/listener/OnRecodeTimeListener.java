package com.melnotra.melnotra_zh.surface_view.listener;

/**
 * 录制时长回调（毫秒）
 */
public interface OnRecodeTimeListener {
    void onRecodeTime(int time);
}
