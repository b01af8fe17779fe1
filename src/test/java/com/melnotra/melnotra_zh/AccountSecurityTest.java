package com.melnotra.melnotra_zh;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import cn.smssdk.SMSSDK;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Changing the password and the phone, deleting the account, and logging out. */
public class AccountSecurityTest extends AppTestCase {

    /** Signs up on the server and keeps the login as LoginTermsActivity stores it; waits for the language pack. */
    private static void logIn(String phone) throws Exception {
        SharedPreferencesUtil.put(context(), "token", signUp(phone, "secret1"));
        SharedPreferencesUtil.put(context(), "account", phone);
        waitUntil(() -> MyApplication.getApplication().getLanguageJson() != null);
    }

    /** Opens one of the account-security rows and returns the screen it leads to. */
    private static Activity fromSecurity(int row) throws Exception {
        SecurityActivity security = start(SecurityActivity.class, null);
        click(security.findViewById(row));
        return follow(security);
    }

    private static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void passwordIsChangedWithTheCurrentOne() throws Exception {
        logIn("13800000021");
        Activity reset = fromSecurity(R.id.security_txt_password);
        assertEquals("13800000021", ((TextView) reset.findViewById(R.id.reset_txt_phoneValue)).getText().toString());
        type(reset, R.id.reset_edit_originalPassword, "secret1");
        type(reset, R.id.reset_edit_NewPassword, "newpass1");
        type(reset, R.id.reset_edit_confirmPassword, "newpass1");
        click(reset.findViewById(R.id.reset_btn_complete));
        waitUntil(reset::isFinishing);
        assertEquals("newpass1", server.findUserByPhone("13800000021").password);
    }

    @Test
    public void changingThePasswordChecksTheRepeatAndTheCurrentPassword() throws Exception {
        logIn("13800000022");
        ResetActivity reset = start(ResetActivity.class, null);
        type(reset, R.id.reset_edit_originalPassword, "secret1");
        type(reset, R.id.reset_edit_NewPassword, "newpass1");
        type(reset, R.id.reset_edit_confirmPassword, "newpass2");
        click(reset.findViewById(R.id.reset_btn_complete));
        assertEquals("Please confirm the password", ShadowToast.getTextOfLatestToast());

        type(reset, R.id.reset_edit_originalPassword, "secret9");
        type(reset, R.id.reset_edit_confirmPassword, "newpass1");
        click(reset.findViewById(R.id.reset_btn_complete));
        waitUntil(() -> "The current password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reset.isFinishing());
        assertEquals("secret1", server.findUserByPhone("13800000022").password);
    }

    @Test
    public void phoneIsChangedWithACodeSentToTheNewNumber() throws Exception {
        logIn("13800000023");
        Activity change = fromSecurity(R.id.security_txt_phone);
        assertEquals("13800000023", ((TextView) change.findViewById(R.id.reset_phone_txt_phoneValue)).getText().toString());
        type(change, R.id.reset_phone_edit_new_phoneValue, "13900000023");
        click(change.findViewById(R.id.reset_phone_btn_getcode));
        type(change, R.id.reset_phone_edit_verificationCode, SMSSDK.getSentCode("13900000023"));
        click(change.findViewById(R.id.reset_phone_btn_complete));
        waitUntil(change::isFinishing);
        assertNull(server.findUserByPhone("13800000023"));
        assertEquals("secret1", server.findUserByPhone("13900000023").password);
        assertEquals("13900000023", SharedPreferencesUtil.get(context(), "account"));
    }

    @Test
    public void changingThePhoneChecksTheNumber() throws Exception {
        logIn("13800000024");
        ResetPhoneActivity change = start(ResetPhoneActivity.class, null);
        type(change, R.id.reset_phone_edit_new_phoneValue, "139000000");
        click(change.findViewById(R.id.reset_phone_btn_getcode));
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertNull(SMSSDK.getSentCode("139000000"));
    }

    @Test
    public void accountIsDeletedWithACodeSentToItsPhoneAndTheAppLogsOut() throws Exception {
        logIn("13800000025");
        SharedPreferencesUtil.put(context(), "agree_privacy_notice", true);
        Activity delete = fromSecurity(R.id.security_txt_unsubscribe);
        click(delete.findViewById(R.id.unsubscribe_btn_code));
        type(delete, R.id.unsubscribe_edit_code, SMSSDK.getSentCode("13800000025"));
        click(delete.findViewById(R.id.unsubscribe_btn_submit));
        waitUntil(() -> shadowOf(delete).peekNextStartedActivity() != null);

        assertEquals(LoginActivity.class.getName(), nextScreen(delete));
        assertNull(server.findUserByPhone("13800000025"));
        assertNull(SharedPreferencesUtil.get(context(), "token"));
        assertTrue((boolean) SharedPreferencesUtil.get(context(), "agree_privacy_notice", false));
    }

    @Test
    public void deletingAnAccountWithoutAPhoneAsksToBindOne() throws Exception {
        logIn("13800000026");
        SharedPreferencesUtil.put(context(), "account", "");
        UnsubscribeActivity delete = start(UnsubscribeActivity.class, null);
        assertEquals(View.VISIBLE, delete.findViewById(R.id.unsubscribe_layout_empty).getVisibility());
        assertEquals(View.GONE, delete.findViewById(R.id.unsubscribe_layout_edit).getVisibility());
        click(delete.findViewById(R.id.unsubscribe_btn_error));
        assertEquals(ResetPhoneActivity.class.getName(), shadowOf(delete).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void loggingOutForgetsTheLoginButKeepsTheAppSettings() throws Exception {
        logIn("13800000027");
        SharedPreferencesUtil.put(context(), "agree_privacy_notice", true);
        SettingActivity setting = start(SettingActivity.class, null);
        click(setting.findViewById(R.id.setting_layout_logout));
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Are you sure you want to log out?"));
        click(latestDialog().findViewById(R.id.dialog_confirm_btn_confirm));

        assertEquals(LoginActivity.class.getName(), nextScreen(setting));
        assertNull(SharedPreferencesUtil.get(context(), "token"));
        assertNull(SharedPreferencesUtil.get(context(), "account"));
        assertTrue((boolean) SharedPreferencesUtil.get(context(), "agree_privacy_notice", false));
    }
}
