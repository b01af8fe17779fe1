/*
 * Looks up a mipmap resource id by name in this app's package.
 */
package com.melnotra.melnotra_zh.utils;

import android.content.Context;

/**
 * 按名称取资源id
 */
public final class ResUtil {

    private ResUtil() {
    }

    /**
     * mipmap 资源id，不存在时为0
     */
    public static int getMipmapId(Context context, String name) {
        return context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
    }
}
