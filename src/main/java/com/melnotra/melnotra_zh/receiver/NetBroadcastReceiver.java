/*
 * Turns connectivity broadcasts into one status code for a listener: 2 for wifi, 1 for any other
 * connected network, 0 for none. Nothing is reported until setNetChangeListener has been called.
 * Registering the receiver for CONNECTIVITY_ACTION is left to the caller.
 */
package com.melnotra.melnotra_zh.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络变化广播：2 WIFI，1 移动网络，0 没网络
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

    private NetChangeListener mListener;

    public void setNetChangeListener(NetChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action, and every broadcast while no listener is set, are
        // ignored.
        if (mListener == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) return;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Stays 0 when there is no active network or it is not connected.
        int status = 0;
        if (info != null && info.isConnected()) {
            // Any connected type other than TYPE_WIFI, such as mobile or ethernet, reports 1.
            status = info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
        }
        mListener.onChangeListener(status);
    }

    public interface NetChangeListener {
        void onChangeListener(int status);
    }
}
