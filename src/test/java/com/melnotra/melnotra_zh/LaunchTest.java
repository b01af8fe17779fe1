package com.melnotra.melnotra_zh;

import android.app.Dialog;
import android.view.View;

import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash, the first-launch privacy notice, and where the start leads. */
public class LaunchTest extends AppTestCase {

    /**
     * The dialog's buttons are searched by their shown text under the window's decor view.
     */
    private static View button(Dialog dialog, String text) {
        return findText(dialog.getWindow().getDecorView(), text);
    }

    @Test
    public void firstLaunchAgreeingStoresItAndOpensLogin() throws Exception {
        LunchActivity splash = start(LunchActivity.class, null);
        Dialog notice = latestDialog();
        assertTrue(texts(notice.getWindow().getDecorView()).contains("隐私政策提示"));

        click(button(notice, "同意"));
        assertTrue((boolean) SharedPreferencesUtil.get(splash, "agree_privacy_notice", false));
        // The clock is moved on 2500 ms before the next started screen is read.
        idle(2500);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingClosesTheApp() throws Exception {
        LunchActivity splash = start(LunchActivity.class, null);
        click(button(latestDialog(), "不同意"));
        assertTrue(splash.isFinishing());
        // Even after the same 2500 ms no screen may have been started, and the refusal must not be
        // stored.
        idle(2500);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(false, SharedPreferencesUtil.get(splash, "agree_privacy_notice", false));
    }

    @Test
    public void laterLaunchWithoutTokenGoesStraightToLogin() throws Exception {
        SharedPreferencesUtil.put(context(), "agree_privacy_notice", true);
        LunchActivity splash = start(LunchActivity.class, null);
        // A stored agreement means no notice dialog is shown on this launch.
        assertNull(latestDialog());
        idle(2500);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
