/*
 * Click listener that ignores clicks arriving within an interval of the last accepted one and
 * passes the rest to onSingleClick.
 */
package com.melnotra.melnotra_zh.listener;

import android.view.View;

public abstract class CustomClickListener implements View.OnClickListener{
    private long mLastClickTime;
    private long timeInterval = 1000L;

    public CustomClickListener() {
    }

    public CustomClickListener(long interval) {
        this.timeInterval = interval;
    }

    @Override
    public void onClick(View v) {
        long nowTime = System.currentTimeMillis();
        // Strict comparison: with the 1000 ms default, a click exactly 1000 ms later is ignored.
        if(nowTime - mLastClickTime > timeInterval){
            // 单次点击
            onSingleClick(v);
            mLastClickTime = nowTime;
        }

    }

    /**
     * 单次点击
     * @param v
     */
    protected abstract void onSingleClick(View v);
}
