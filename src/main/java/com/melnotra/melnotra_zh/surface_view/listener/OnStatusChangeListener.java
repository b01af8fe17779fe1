package com.melnotra.melnotra_zh.surface_view.listener;

/**
 * 录制/播放状态变化回调
 */
public interface OnStatusChangeListener {
    void OnStatusChange();
}
