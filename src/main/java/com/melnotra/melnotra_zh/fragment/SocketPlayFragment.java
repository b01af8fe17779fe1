/*
 * Abstract fragment base that does nothing on lazy load and requires a string onNotify handler.
 * Its product, BLE and safety-limit hooks are no-ops that subclasses override when needed.
 */
package com.melnotra.melnotra_zh.fragment;

public abstract class SocketPlayFragment extends LazyLoadFragment {

    @Override
    protected void lazyLoad() {

    }

    public abstract void onNotify(String msg);

    public void initProductData() {
    }

    public void initBleAAData(String value, String value2) {
    }

    public void initBleCCData(String value, String value2, String value3) {
    }

    public void onSetVibrateSafeMax(int vibrateSafeMax) {
    }

    public void onSetSafeMax(int safeMax) {
    }
}
