package com.melnotra.melnotra_zh.surface_view.listener;

/**
 * 选中时间段回调（毫秒）
 */
public interface OnSelectTimeListener {
    void onSelectTime(int startTime, int endTime);
}
