/*
 * Validates the mainland mobile-number format and queries an app-op mode for this app through
 * reflection.
 */
package com.melnotra.melnotra_zh.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import java.util.regex.Pattern;

/**
 * 表单与权限检查
 */
public final class CheckUtil {

    // 中国大陆手机号：1开头，第二位3-9，共11位
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    private CheckUtil() {
    }

    public static boolean isMobileNO(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    /**
     * 查询应用操作权限（如 24 = 悬浮窗），返回 AppOpsManager.MODE_*，0 为已授权
     */
    public static int checkOp(Context context, int op) {
        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            // checkOpNoThrow(int, int, String) is looked up by reflection and called with this
            // app's uid and package. Any lookup, access or invocation failure, or a null manager,
            // ends in the catch and yields MODE_ERRORED.
            Object mode = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                    .invoke(manager, op, Process.myUid(), context.getPackageName());
            return (Integer) mode;
        } catch (Exception e) {
            LogUtil.e("checkOp error:" + e);
            return AppOpsManager.MODE_ERRORED;
        }
    }
}
