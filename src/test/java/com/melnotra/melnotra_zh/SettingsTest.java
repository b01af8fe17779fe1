/*
 * Robolectric tests of the settings screen and the screens it opens: privacy and notification
 * switches saved on the server and locally, language choice after and before login, cache
 * clearing, the about and legal pages, and contact us. fromSettings opens a fresh settings screen,
 * taps one row and returns what it started; page fetches the HTML a WebView screen loaded from the
 * test server. Server-side values are checked on the server's User records, local ones in
 * SharedPreferences.
 */
package com.melnotra.melnotra_zh;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.utils.AppManager;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.stubs.server.User;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen and the screens it opens. */
public class SettingsTest extends AppTestCase {

    /** Opens one of the settings rows and returns the screen it leads to. */
    private static Activity fromSettings(int row) throws Exception {
        // A fresh settings screen on each call, so earlier taps do not carry over.
        SettingActivity settings = start(SettingActivity.class, null);
        click(settings.findViewById(row));
        return follow(settings);
    }

    /** The page a web screen loaded, as the stand-in serves it. */
    private static String page(Activity web, int id) throws Exception {
        // The shadow records the URL the screen loaded, and the page is fetched again over HTTP to
        // check its content.
        String url = shadowOf((WebView) web.findViewById(id)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.getBaseUrl()));
        // try-with-resources closes the response after its body is read.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void privacySwitchesAreSavedOnTheServerAndLocally() throws Exception {
        logIn("13400000001", "Ann");
        SettingActivity settings = start(SettingActivity.class, null);
        // Each tap flips one switch from its default, giving chatUpState 0, stealth 1 and playLogs
        // 0.
        click(settings.findViewById(R.id.setting_img_addFriendOn));
        click(settings.findViewById(R.id.setting_img_stealth));
        click(settings.findViewById(R.id.setting_img_playLogs));
        User ann = server.findUserByPhone("13400000001");
        // Checked on the server first, then in the stored user model.
        waitUntil(() -> ann.settings.get("chatUpState") == 0 && ann.settings.get("stealth") == 1 && ann.settings.get("playLogs") == 0);
        waitUntil(() -> {
            UserModel saved = new Gson().fromJson((String) SharedPreferencesUtil.get(context(), "userModel"), UserModel.class);
            return saved.getChatUpState() == 0 && saved.getStealth() == 1 && saved.getPlayLogs() == 0;
        });
    }

    @Test
    public void notificationPreferencesAreSavedOnTheServer() throws Exception {
        logIn("13400000011", "Ann");
        // A stored ads version that turning product ads off is expected to remove.
        SharedPreferencesUtil.put(context(), "adsVersion", "3");
        Activity remind = fromSettings(R.id.setting_layout_messageRemind);
        assertEquals("Message settings", text(remind, R.id.title_txt_name));
        User ann = server.findUserByPhone("13400000011");
        // each tap sends all four preferences: a user taps after the previous answer
        String[] keys = {"mutuallyRemind", "focusRemind", "messageRemind", "productAds"};
        // Switches pair with keys by index, e.g. index 3 taps the product-ads switch and waits for
        // productAds 0.
        int[] switches = {R.id.setting_img_interactiveMessage, R.id.setting_img_followMessage, R.id.setting_img_myMessage,
                R.id.setting_img_productAds};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            click(remind.findViewById(switches[i]));
            waitUntil(() -> ann.settings.get(key) == 0);
        }
        // get returns null once the ads version is removed.
        waitUntil(() -> SharedPreferencesUtil.get(context(), "adsVersion") == null);
    }

    @Test
    public void languageChosenInSettingsRestartsHomeInThatLanguage() throws Exception {
        logIn("13400000021", "Ann");
        Activity language = fromSettings(R.id.setting_layout_changeLanguage);
        RecyclerView list = language.findViewById(R.id.language_recyclerView);
        // The list offers exactly these two languages, in this order.
        assertEquals(List.of("English", "Deutsch"), texts(list));
        click(findText(list, "Deutsch"));
        // The restart is not immediate, so the test waits for the started activity.
        waitUntil(() -> shadowOf(language).peekNextStartedActivity() != null);
        Activity main = follow(language);
        assertTrue(main instanceof MainActivity);
        // The home screen's labels are now German.
        assertEquals("Spielen", text(main, R.id.main_txt_play));
        assertEquals("Ich", text(main, R.id.main_txt_my));
        // The choice is saved on the server user and locally.
        assertEquals("de", server.findUserByPhone("13400000021").lang);
        assertEquals("de", SharedPreferencesUtil.get(context(), "language"));
    }

    @Test
    public void languageChosenBeforeLoginIsKeptForTheTemporaryToken() throws Exception {
        // The language strings must be loaded before the login screen can show them.
        waitUntil(() -> MyApplication.getApplication().getLanguageJson() != null);
        LoginActivity login = start(LoginActivity.class, null);
        assertEquals("Log in", text(login, R.id.login_btn_login));
        click(login.findViewById(R.id.login_layout_language));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        click(findText(popup, "Deutsch"));
        waitUntil(() -> "de".equals(SharedPreferencesUtil.get(context(), "language")));
        // Read from AppManager's current activity, since the German text may appear on a recreated
        // screen rather than the one started.
        waitUntil(() -> "Anmelden".equals(text(AppManager.getInstance().currentActivity(), R.id.login_btn_login)));
        String tempToken = (String) SharedPreferencesUtil.get(context(), "tempToken");
        // The server holds German for the temporary token used before login.
        assertEquals("de", api("checkUpdate", "token", tempToken).get("userLangIso").getAsString());
    }

    @Test
    public void clearingTheCacheShowsTheSmallerSize() throws Exception {
        logIn("13400000031", "Ann");
        File cached = new File(context().getCacheDir(), "picture-cache.bin");
        // A 300 KB file, so the size shown before clearing is in KB.
        Files.write(cached.toPath(), new byte[300 * 1024]);
        SettingActivity settings = start(SettingActivity.class, null);
        String before = text(settings, R.id.setting_txt_cacheValue);
        click(settings.findViewById(R.id.setting_layout_clearCache));
        // The file is checked right after the click, so clearing happens without waiting.
        assertFalse(cached.exists());
        assertNotEquals(before, text(settings, R.id.setting_txt_cacheValue));
        // The size shown before ends in KB and the one after never in MB.
        assertTrue(before.endsWith("KB") && !text(settings, R.id.setting_txt_cacheValue).endsWith("MB"));
    }

    @Test
    public void aboutShowsTheAppAndOpensTermsAndPrivacyNotice() throws Exception {
        logIn("13400000041", "Ann");
        Activity about = fromSettings(R.id.setting_layout_aboutus);
        assertEquals("1.2.9", text(about, R.id.about_txt_version));
        assertTrue(text(about, R.id.about_txt_aboutApp).startsWith("Melnotra connects your Melnotra devices"));
        assertEquals("Copyright © Melnotra. All rights reserved.", text(about, R.id.about_txt_copyright));
        click(about.findViewById(R.id.about_txt_aboutusUserTerm));
        // The terms row opens a web screen whose page holds the terms heading.
        assertTrue(page(follow(about), R.id.userTerms_webView).contains("<h1>User terms</h1>"));
        click(about.findViewById(R.id.about_txt_aboutusPrivacyNotice));
        Activity privacy = follow(about);
        assertTrue(privacy instanceof PrivacyNoticeActivity);
        assertTrue(page(privacy, R.id.privacyNotice_webView).contains("<h1>Privacy notice</h1>"));
    }

    @Test
    public void contactUsOpensTheChatWithTheOfficialUser() throws Exception {
        logIn("13400000051", "Ann");
        SettingActivity settings = start(SettingActivity.class, null);
        click(settings.findViewById(R.id.setting_layout_contactus));
        // The chat starts only after a wait, so the test polls for it before following.
        waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Activity chat = follow(settings);
        assertTrue(chat instanceof ChatActivity);
        // The chat's title names the support account it opened with.
        assertEquals("Melnotra Support", text(chat, R.id.title_txt_name));
    }
}
