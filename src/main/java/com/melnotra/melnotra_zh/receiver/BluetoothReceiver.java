/*
 * Follows system Bluetooth adapter state changes: on power-on it starts a BLE scan through the
 * shared BleManager, on power-off it drops all GATT connections, and either way it re-sends the
 * new state as an app broadcast.
 */
package com.melnotra.melnotra_zh.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.utils.LogUtil;

public class BluetoothReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing extra gives 0, which matches neither branch, and transitional states such
            // as turning on or off are ignored too.
            int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            if (blueState == BluetoothAdapter.STATE_ON) {
                LogUtil.e("BluetoothAdapter STATE_ON");
                BleManager.getInstance(context).startLeScan();
                Intent intent_ble = new Intent("com.melnotra.melnotra_zh.action.bluetooth.state");
                // Reuses the system EXTRA_STATE key, so listeners read the state exactly as from
                // the original intent.
                intent_ble.putExtra(BluetoothAdapter.EXTRA_STATE, blueState);
                context.sendBroadcast(intent_ble);
            } else if(blueState == BluetoothAdapter.STATE_OFF){
                LogUtil.e("BluetoothAdapter STATE_OFF");
                BleManager.getInstance(context).disconnectAllGatt();
                Intent intent_ble = new Intent("com.melnotra.melnotra_zh.action.bluetooth.state");
                intent_ble.putExtra(BluetoothAdapter.EXTRA_STATE, blueState);
                context.sendBroadcast(intent_ble);
            }
        }
    }
}
