package com.melnotra.melnotra_zh;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import cn.smssdk.SMSSDK;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in, resetting a forgotten password, and logging in on the web by scanning a QR code. */
public class AccountLoginTest extends AppTestCase {

    /** Waits for the language pack checkUpdate brings, so screens show the server's texts. */
    private static void ready() {
        waitUntil(() -> MyApplication.getApplication().getLanguageJson() != null);
    }

    private static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void wrongPasswordShowsTheServersMessageRightOneLogsInThroughTheTerms() throws Exception {
        signUp("13800000001", "secret1");
        ready();
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.login_edit_mail, "13800000001");
        type(login, R.id.login_edit_pwd, "secret2");
        click(login.findViewById(R.id.login_btn_login));
        waitUntil(() -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextScreen(login));

        type(login, R.id.login_edit_pwd, "secret1");
        click(login.findViewById(R.id.login_btn_login));
        waitUntil(() -> nextScreen(login) != null);
        Activity terms = follow(login);
        assertTrue(terms instanceof LoginTermsActivity);
        click(terms.findViewById(R.id.userTerms_txt_agree));
        assertEquals(MainActivity.class.getName(), nextScreen(terms));
        String token = (String) SharedPreferencesUtil.get(context(), "token");
        assertEquals("13800000001", server.findUserByToken(token).phone);
        assertEquals("13800000001", SharedPreferencesUtil.get(context(), "account"));
    }

    @Test
    public void loginNeedsAccountAndPassword() {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.login_edit_mail, "13800000001");
        assertFalse(login.findViewById(R.id.login_btn_login).isEnabled());
        type(login, R.id.login_edit_pwd, "secret1");
        assertTrue(login.findViewById(R.id.login_btn_login).isEnabled());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCodeAndLogsIn() throws Exception {
        signUp("13800000002", "secret1");
        LoginActivity login = start(LoginActivity.class, null);
        click(login.findViewById(R.id.login_txt_forgot));
        Intent request = shadowOf(login).peekNextStartedActivity();
        Activity forgot = follow(login);
        type(forgot, R.id.forgot_edit_phone, "13800000002");
        click(forgot.findViewById(R.id.forgot_btn_getcode));
        type(forgot, R.id.forgot_edit_code, SMSSDK.getSentCode("13800000002"));
        type(forgot, R.id.forgot_edit_pwd, "newpass1");
        type(forgot, R.id.forgot_edit_repwd, "newpass1");
        click(forgot.findViewById(R.id.forgot_btn_forgot));
        waitUntil(forgot::isFinishing);
        assertEquals("newpass1", server.findUserByPhone("13800000002").password);

        shadowOf(login).receiveResult(request, shadowOf(forgot).getResultCode(), shadowOf(forgot).getResultIntent());
        assertEquals(LoginTermsActivity.class.getName(), nextScreen(login));
    }

    @Test
    public void forgotChecksThePhoneAndTheRepeatedPassword() throws Exception {
        signUp("13800000003", "secret1");
        ForgotActivity forgot = start(ForgotActivity.class, null);
        type(forgot, R.id.forgot_edit_phone, "1380000000");
        click(forgot.findViewById(R.id.forgot_btn_getcode));
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertNull(SMSSDK.getSentCode("1380000000"));

        type(forgot, R.id.forgot_edit_phone, "13800000003");
        click(forgot.findViewById(R.id.forgot_btn_getcode));
        type(forgot, R.id.forgot_edit_code, SMSSDK.getSentCode("13800000003"));
        type(forgot, R.id.forgot_edit_pwd, "newpass1");
        type(forgot, R.id.forgot_edit_repwd, "newpass2");
        click(forgot.findViewById(R.id.forgot_btn_forgot));
        assertEquals(forgot.getString(R.string.android_pleaseConfirmPassword), ShadowToast.getTextOfLatestToast());
        idle(500);
        assertEquals("secret1", server.findUserByPhone("13800000003").password);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scanningTheWebsitesQrCodeFromAPictureLogsTheWebIn() throws Exception {
        SharedPreferencesUtil.put(context(), "token", signUp("13800000004", "secret1"));
        ready();
        shadowOf(MyApplication.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        QRCodeActivity scan = start(QRCodeActivity.class, null);
        click(scan.findViewById(R.id.scan_img_pic));
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File picture = qrPicture("https://app.vendor.example/qrcode.html?code=web-7f3a");
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitUntil(scan::isFinishing);
        assertEquals("13800000004", server.findWebLogin("web-7f3a").phone);
        assertEquals("Logged in", ShadowToast.getTextOfLatestToast());
    }
}
