/*
 * Checks that a launch with a saved login and agreed privacy notice goes from the splash to
 * MainActivity, whose pager holds exactly the Play and Me pages, both with views, starting on Play
 * and switching to Me when its tab is clicked.
 */
package com.melnotra.melnotra_zh;

import android.app.Activity;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.fragment.PersonalFragment;
import com.melnotra.melnotra_zh.fragment.PlayFragment;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** With a saved login the start leads to MainActivity and its two pages, Play and Me. */
public class MainScreenTest extends AppTestCase {

    @Test
    public void savedTokenOpensMainWithPlayAndMePages() throws Exception {
        // Both settings are stored before the splash is created, so it finds them on start.
        SharedPreferencesUtil.put(context(), "agree_privacy_notice", true);
        SharedPreferencesUtil.put(context(), "token", signUp("13700000001", "123456"));
        // The splash is started only once the application holds its language strings.
        waitUntil(() -> MyApplication.getApplication().getLanguageJson() != null);
        LunchActivity splash = start(LunchActivity.class, null);
        // Gives the splash two and a half seconds to move on before the started activity is
        // followed.
        idle(2500);
        Activity main = follow(splash);
        assertTrue(main instanceof MainActivity);

        ViewPager pager = main.findViewById(R.id.main_viewpager);
        FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) pager.getAdapter();
        assertEquals(2, pages.getCount());
        assertTrue(pages.getItem(0) instanceof PlayFragment);
        assertTrue(pages.getItem(1) instanceof PersonalFragment);
        assertNotNull(pages.getItem(0).getView());
        assertNotNull(pages.getItem(1).getView());
        assertEquals("Play", ((TextView) main.findViewById(R.id.main_txt_play)).getText().toString());
        assertEquals("Me", ((TextView) main.findViewById(R.id.main_txt_my)).getText().toString());

        assertEquals(0, pager.getCurrentItem());
        // Clicking the Me tab moves the pager to page 1.
        click(main.findViewById(R.id.main_layout_my));
        assertEquals(1, pager.getCurrentItem());
    }
}
