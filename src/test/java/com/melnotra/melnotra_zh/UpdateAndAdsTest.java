package com.melnotra.melnotra_zh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;
import android.webkit.WebView;
import android.widget.TextView;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.utils.CacheUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check at start, here with a forced update on the server, and the splash ad. */
public class UpdateAndAdsTest extends AppTestCase {

    @BeforeClass
    public static void announceAForcedUpdate() {
        server.setAppSetting("newVersion", "1.2.10"); // this app is 1.2.9: newer by its third part, as a number
        // Both flags set to 1; the forced-update test expects a dialog that cannot be cancelled.
        server.setAppSetting("newVersionForcibly", 1);
        server.setAppSetting("newVersionPrompt", 1);
    }

    @Test
    public void startStoresTheServersSettingsAndLanguagePacks() {
        // The language JSON being present marks the start-up requests as answered; the preferences
        // read below are written by them.
        waitUntil(() -> MyApplication.getApplication().getLanguageJson() != null);
        assertEquals(server.getBaseUrl() + "cms/store", SharedPreferencesUtil.get(context(), "storeUrl"));
        assertEquals(server.getUsers().get(0).id, SharedPreferencesUtil.get(context(), "contactUserId", 0));
        assertFalse(((String) SharedPreferencesUtil.get(context(), "tempToken")).isEmpty());
        assertEquals("1.2.10", SharedPreferencesUtil.get(context(), "newVersion"));
        assertTrue(CacheUtil.readJson(context(), "allLanguages").contains("\"iso\":\"en\""));
        assertEquals("English", LanguageUtil.getCurrLanguageName("en"));
        assertEquals("Log in", LanguageUtil.getLanguageByKey(context(), "login"));
    }

    @Test
    public void forcedUpdateOnlyLetsTheUserLeave() {
        LoginActivity login = start(LoginActivity.class, null);
        // The upgrade dialog appears once the version answer reaches the open screen.
        waitUntil(() -> latestDialog() != null);
        Dialog upgrade = latestDialog();
        assertEquals("1.2.10", ((TextView) upgrade.findViewById(R.id.dialog_upgrade_txt_version)).getText().toString());
        assertFalse(shadowOf(upgrade).isCancelable());

        click(upgrade.findViewById(R.id.dialog_upgrade_txt_upgrade));
        // The upgrade button opens the store page for the package, and the dialog stays up because
        // the update is forced.
        assertEquals("market://details?id=com.melnotra.melnotra_zh", shadowOf(login).getNextStartedActivity().getDataString());
        assertTrue(upgrade.isShowing());
        // Cancelling finishes the screen and kills the process, which ShadowProcess records.
        click(upgrade.findViewById(R.id.dialog_upgrade_txt_cancel));
        assertTrue(login.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void cachedAdIsShownAtStartThenLeadsHome() throws Exception {
        // Logged in, privacy notice agreed, and ad version 7 cached with an image and html holding
        // an image placeholder, so the splash goes to the ad.
        SharedPreferencesUtil.put(context(), "token", signUp("13800000031", "secret1"));
        SharedPreferencesUtil.put(context(), "agree_privacy_notice", true);
        SharedPreferencesUtil.put(context(), "adsVersion", "7");
        CacheUtil.saveAds(context(), "7", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "<img src=\"MELNOTRA_ADS_IMAGE\">");

        waitUntil(() -> MyApplication.getApplication().getLanguageJson() != null); // the update answer first: with no screen open, no dialog
        LunchActivity splash = start(LunchActivity.class, null);
        // The splash waits before moving on; two seconds let it start the ad screen.
        idle(2000);
        Activity ads = follow(splash);
        assertTrue(ads instanceof AdsActivity);
        // The ad html is expected to point at the cached image file under the cache directory,
        // folder melnotra_zh_ads/7.
        String image = Uri.fromFile(new File(context().getCacheDir(), "melnotra_zh_ads/7/MELNOTRA_ZH_ADS_IMAGE.jpg")).toString();
        assertEquals("<img src=\"" + image + "\">", shadowOf((WebView) ads.findViewById(R.id.web_ads)).getLastLoadDataWithBaseURL().data);
        // The skip label starts a countdown at 5.
        assertTrue(((TextView) ads.findViewById(R.id.txt_skip)).getText().toString().startsWith("5 "));

        // After the five-second countdown the ad screen starts MainActivity.
        idle(5000);
        Intent next = shadowOf(ads).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
