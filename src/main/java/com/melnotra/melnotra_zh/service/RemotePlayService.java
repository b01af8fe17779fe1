/*
 * Android bound service whose onBind hands back the stored binder when one has been set and null
 * otherwise, so a bind attempt then gets no interface; unbinding keeps the default behaviour.
 */
package com.melnotra.melnotra_zh.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class RemotePlayService extends Service {
    private RemotePlayBinder mBinder;

    public RemotePlayService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        if (mBinder != null) {
            return mBinder;
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class RemotePlayBinder extends Binder {
    }
}
