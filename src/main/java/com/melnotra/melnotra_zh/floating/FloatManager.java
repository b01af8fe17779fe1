/*
 * Chooses the floating-window class to build from a device type string, passing context, tag and
 * click listener through unchanged.
 */
package com.melnotra.melnotra_zh.floating;

import android.content.Context;
import android.view.View;

public class FloatManager {

    public static FloatBase getFloat(Context context, String deviceType, String tag, View.OnClickListener listener) {
        if ("sm".equals(deviceType) || "CC_SM".equals(deviceType)) {
            return new FloatSM(context, tag, listener);
        } else if ("sm2".equals(deviceType) || "CC_SM2".equals(deviceType)) {
            return new FloatSM2(context, tag, listener);
        } else if ("CC_SMS".equals(deviceType)) {
            return new FloatCCSMS(context, tag, listener);
        } else if ("CC_SMV".equals(deviceType)) {
            return new FloatCCSMV(context, tag, listener);
        }
        // Any other type, null included, falls back to FloatSM; the literal-first equals calls
        // never throw on null.
        return new FloatSM(context, tag, listener);
    }
}
