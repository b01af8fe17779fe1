/*
 * Picks the device control for a connected product from its type string. Types starting with CC
 * get ProductCCControl, and every other non-null type gets ProductAAControl; both receive the same
 * context and GATT connection.
 */
package com.melnotra.melnotra_zh.product;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.melnotra.melnotra_zh.model.ProductModel;

public class Factory {

    public static ProductBaseControl createProduct(Context context, BluetoothGatt bluetoothGatt, ProductModel productModel) {
        ProductBaseControl control;

        String type = productModel.getType();
        if (type.startsWith("CC")) {
            control = new ProductCCControl(context, bluetoothGatt);
        } else {
            control = new ProductAAControl(context, bluetoothGatt);
        }

        return control;
    }
}
