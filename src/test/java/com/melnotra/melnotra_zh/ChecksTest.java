package com.melnotra.melnotra_zh;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import com.melnotra.melnotra_zh.utils.CheckUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The checks that decide whether an SMS code is sent (phone number) and whether a floating window may be shown. */
public class ChecksTest extends AppTestCase {

    @Test
    public void mainlandMobileNumbers() {
        // Register/Forgot/ResetPhone/Unsubscribe send the number to SMSSDK with country code "86" (the account tests try a short one)
        assertTrue(CheckUtil.isMobileNO("13812345678"));
        // Only 11 bare digits pass. A "128" prefix, a 12th digit and a "+86" prefix are all
        // rejected.
        assertTrue(CheckUtil.isMobileNO("19912345678"));
        assertFalse(CheckUtil.isMobileNO("12812345678"));
        assertFalse(CheckUtil.isMobileNO("138123456789"));
        assertFalse(CheckUtil.isMobileNO("+8613812345678"));
    }

    @Test
    public void overlayPermission() {
        // RemotePlayActivity & co: checkOp(ctx, 24) == 0 shows the floating window, anything else asks for the permission
        Context context = context();
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // The mode is set for this app's uid and package, the pair checkOp queries. MODE_ALLOWED
        // yields 0.
        shadowOf(appOps).setMode(24, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertEquals(0, CheckUtil.checkOp(context, 24));
        shadowOf(appOps).setMode(24, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Any mode other than allowed must give a non-zero result.
        assertNotEquals(0, CheckUtil.checkOp(context, 24));
    }
}
