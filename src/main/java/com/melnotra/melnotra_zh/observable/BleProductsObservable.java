/*
 * Holds a string-keyed map of BLE products and notifies registered java.util.Observer instances
 * after each insertion.
 */
package com.melnotra.melnotra_zh.observable;

import com.melnotra.melnotra_zh.bluetooth.BleProduct;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class BleProductsObservable<T> extends Observable {

    private Map<String, BleProduct> bleProducts = new HashMap<>();

    /**
     * setChanged must come before notifyObservers, or Observable skips the notification.
     */
    public void put(String key, BleProduct bleProduct) {
        bleProducts.put(key, bleProduct);
        setChanged();
        notifyObservers();
    }

    public Map<String, BleProduct> getBleProducts() {
        return bleProducts;
    }
}
