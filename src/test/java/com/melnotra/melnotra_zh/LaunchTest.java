/*
 * Tests the launch path from the splash screen: the privacy notice on a first launch, what
 * agreeing and refusing store and start, a later launch that skips the notice, and a touch walk on
 * a phone-sized screen. That walk goes through login, terms, the home tabs, settings, security and
 * profile editing, reaching each control through its window. Each test advances the looper past
 * the splash screen's delay before checking which activity was started.
 */
package com.melnotra.melnotra_zh;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash, the first-launch privacy notice, and where the start leads. */
public class LaunchTest extends AppTestCase {

    private static View button(Dialog dialog, String text) {
        // The dialog's buttons are found by their exact label in its decor view, so a changed
        // label gives null and the click fails.
        return findText(dialog.getWindow().getDecorView(), text);
    }

    @Test
    public void firstLaunchAgreeingStoresItAndOpensLogin() throws Exception {
        LunchActivity splash = start(LunchActivity.class, null);
        Dialog notice = latestDialog();
        // The notice is shown as soon as the splash screen is set up, so no idling is needed
        // before reading it.
        assertTrue(texts(notice.getWindow().getDecorView()).contains("隐私政策提示"));

        click(button(notice, "同意"));
        // Agreeing is stored at once, before the delayed start of the login screen.
        assertTrue((boolean) SharedPreferencesUtil.get(splash, "agree_privacy_notice", false));
        idle(2500);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingClosesTheApp() throws Exception {
        LunchActivity splash = start(LunchActivity.class, null);
        click(button(latestDialog(), "不同意"));
        // Refusing finishes the splash screen at once rather than after the delay.
        assertTrue(splash.isFinishing());
        idle(2500);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // get returns the default false both when the value is absent and when false was stored,
        // so this checks that no agreement was recorded.
        assertEquals(false, SharedPreferencesUtil.get(splash, "agree_privacy_notice", false));
    }

    @Test
    public void laterLaunchWithoutTokenGoesStraightToLogin() throws Exception {
        // Agreement stored beforehand makes this a later launch, so the splash screen shows no
        // notice.
        SharedPreferencesUtil.put(context(), "agree_privacy_notice", true);
        LunchActivity splash = start(LunchActivity.class, null);
        assertNull(latestDialog());
        idle(2500);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** On a phone of 360 x 740 dp the way in from the first screen is walked by touch, each control on it reached. */
    @Test
    @Config(qualifiers = "w360dp-h740dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onAPhoneTheWayInIsWalkedByTouch() throws Exception {
        // The account exists on the server before the app starts, so logging in with the same
        // number and password succeeds.
        signUp("13800000093", "123456");
        LunchActivity splash = start(LunchActivity.class, null);
        View notice = latestDialog().getWindow().getDecorView();
        // Every control in the notice must be reachable without firing it; only the agree button
        // is then tapped through.
        reachAll(notice);
        reach(button(latestDialog(), "同意"), true);
        idle(2500);
        Activity login = follow(splash);
        reachAll(login.getWindow().getDecorView());
        type(login, R.id.login_edit_mail, "13800000093");
        type(login, R.id.login_edit_pwd, "123456");
        reach(login.findViewById(R.id.login_btn_login), true);
        // Login waits on the server, so the test polls for the next started activity instead of
        // following it at once.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity terms = follow(login);
        reachAll(terms.getWindow().getDecorView());
        reach(terms.findViewById(R.id.userTerms_txt_agree), true);
        MainActivity main = (MainActivity) follow(terms);
        idle(1000);
        // The bottom menu and the first home page are checked separately, since the page lives
        // inside the pager.
        reachAll(main.findViewById(R.id.main_layout_menu));
        reachAll(page(main, 0));

        reach(main.findViewById(R.id.main_layout_my), true);
        // After switching tabs the pager slides, and drawing frames lets that run before the Me
        // page's controls are touched.
        frames(main);
        View me = page(main, 1);
        reachAll(me);
        reach(me.findViewById(R.id.title_img_setting), true);
        Activity settings = follow(main);
        idle(1000);
        reachAll(settings.getWindow().getDecorView());
        reach(settings.findViewById(R.id.setting_layout_security), true);
        // Security opens from settings as a SecurityActivity, not any other screen.
        assertTrue(follow(settings) instanceof SecurityActivity);
        // me still holds the Me page from before settings opened, so its edit entry is reached on
        // the home screen.
        reach(me.findViewById(R.id.details_layout_edit), true);
        Activity edit = follow(main);
        idle(1000);
        reachAll(edit.getWindow().getDecorView());
    }

    /** Draws the screen's frames for half a second, as a phone's display does while the pages slide. */
    private static void frames(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, and createBitmap throws if that is 0, so the
        // window must already be laid out.
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            // 30 draws 16 ms apart advance about 480 ms of animation time.
            window.draw(new Canvas(frame));
            idle(16);
        }
    }

    private static View page(MainActivity main, int index) {
        ViewPager pager = main.findViewById(R.id.main_viewpager);
        // Only works when the pager's adapter is a FragmentStatePagerAdapter; the returned view is
        // null if that fragment has no view yet.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index).getView();
    }
}
