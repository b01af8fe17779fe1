/*
 * Logs the whole product map at error level when a BleProductsObservable it watches reports a
 * change, and ignores other observables.
 */
package com.melnotra.melnotra_zh.observable;

import com.melnotra.melnotra_zh.utils.LogUtil;

import java.util.Observable;
import java.util.Observer;

class ListObserver implements Observer {

    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof BleProductsObservable) {
            LogUtil.e("list changed: " + ((BleProductsObservable) o).getBleProducts().toString());
        }
    }
}
