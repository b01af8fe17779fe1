/*
 * Robolectric tests of the chat, settings, account-security, sensitive-content, scanned-text and
 * WeChat-callback screens. Each test signs users in through AppTestCase helpers, drives a screen
 * and then checks both the views and what the server recorded, read through server lookups or
 * direct api calls. Second users are made with register, whose token is used only for API calls on
 * their behalf.
 */
package com.melnotra.melnotra_zh;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.utils.Constans;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.wxapi.WXEntryActivity;
import com.melnotra.stubs.server.User;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat, settings, account-security, sensitive-content, scanned-text and WeChat-callback screens. */
public class ScreensTest extends AppTestCase {

    @Test
    public void chatSendsATextToTheUserAndRecallsIt() throws Exception {
        // logIn signs in the user of the device; register below makes a second account whose token
        // serves only the API checks.
        logIn("13900000001", "Ann");
        String tokenB = register("13900000002", "Bea");
        int a = server.findUserByPhone("13900000001").id;
        int b = server.findUserByPhone("13900000002").id;
        // The details screen opens for the second user's id.
        Activity details = start(UserDetailsActivity2.class, new Intent().putExtra("userId", b));
        waitUntil(() -> texts(details.getWindow().getDecorView()).contains("Bea"));
        click(details.findViewById(R.id.details_layout_chat));
        ChatActivity chat = (ChatActivity) follow(details);
        assertEquals("Bea", ((TextView) chat.findViewById(R.id.title_txt_name)).getText().toString());

        ((EditText) chat.findViewById(R.id.chat_edit_content)).setText("hello Bea");
        click(chat.findViewById(R.id.chat_txt_send));
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        // The send is done when the only row's progress indicator no longer shows.
        waitUntil(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.chat_item_progress).getVisibility() != View.VISIBLE);
        assertEquals("hello Bea", ((TextView) list.getChildAt(0).findViewById(R.id.chat_item_txt_content)).getText().toString());
        // a first message to a stranger reaches B's chat-up list
        JsonArray toB = api("msgFirstChat", "token", tokenB).getAsJsonArray("firstChat");
        // Exactly one chat-up entry, from the sender's id, with the text sent.
        assertEquals(1, toB.size());
        assertEquals(a, toB.get(0).getAsJsonObject().get("userId").getAsInt());
        assertEquals("hello Bea", toB.get(0).getAsJsonObject().get("content").getAsString());

        // A long press on the message opens a popup holding the Recall item.
        list.getChildAt(0).findViewById(R.id.chat_item_txt_content).performLongClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        click(findText(popup, "Recall"));
        // The recall reaches the recipient's new-messages feed as one revoked id, then the
        // sender's list shows the recalled notice.
        waitUntil(() -> api("messageNew_v1", "token", tokenB).getAsJsonArray("revokeIds").size() == 1);
        waitUntil(() -> texts(list).contains("You recalled a message"));
    }

    @Test
    public void sensitiveContentSwitchIsSavedOnTheServerAndLocally() throws Exception {
        logIn("13900000011", "Ann");
        Activity settings = start(SettingActivity.class, null);
        click(settings.findViewById(R.id.setting_layout_viewSex));
        Activity sex = follow(settings);
        // The sensitive-content row leads to SexSettingsActivity.
        assertTrue(sex instanceof SexSettingsActivity);

        click(sex.findViewById(R.id.sex_img_viewSex));
        User ann = server.findUserByPhone("13900000011");
        // The switch is checked on the server, then in the in-memory user model, then in the
        // stored copy.
        waitUntil(() -> ann.settings.get("viewSex") == 1);
        waitUntil(() -> MyApplication.getApplication().getmUserModel().getViewSex() == 1);
        // The user model is stored as a JSON string and parsed with Gson here.
        String saved = (String) SharedPreferencesUtil.get(context(), "userModel");
        assertEquals(1, new Gson().fromJson(saved, UserModel.class).getViewSex());
    }

    @Test
    public void scannedTextOpensTextScreen() throws Exception {
        // qrPicture writes a PNG QR code for the text; its non-ASCII characters check that
        // decoding keeps them.
        File png = qrPicture("Melnotra 你好");
        // With the read-media permission granted, the picture button goes straight to the picker,
        // as the next assertion expects.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        QRCodeActivity scan = start(QRCodeActivity.class, null);
        click(scan.findViewById(R.id.scan_img_pic));
        Intent pick = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked file comes back as the picker's result.
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Activity text = follow(scan);
        assertTrue(text instanceof TextActivity);
        assertEquals("Melnotra 你好", ((TextView) text.findViewById(R.id.text_txt_content)).getText().toString());
        // The scanner finishes after handing the text to TextActivity.
        assertTrue(scan.isFinishing());
    }

    @Test
    public void blockedUserIsListedInAccountSecurityAndUnblocked() throws Exception {
        String tokenA = logIn("13900000021", "Ann");
        register("13900000022", "Cleo");
        int c = server.findUserByPhone("13900000022").id;
        // The block is set through the API, so the test starts from an already blocked user.
        api("setUserBlackList", "token", tokenA, "userId", String.valueOf(c));

        MainActivity main = start(MainActivity.class, null);
        click(meTab(main).findViewById(R.id.title_img_setting));
        Activity settings = follow(main);
        assertTrue(settings instanceof SettingActivity);
        click(settings.findViewById(R.id.setting_layout_security));
        Activity security = follow(settings);
        assertTrue(security instanceof SecurityActivity);

        RecyclerView list = security.findViewById(R.id.security_recycler_view);
        waitUntil(() -> texts(list).contains("Cleo"));
        // Selecting the row shows the unblock button.
        click(list.getChildAt(0));
        TextView unblock = security.findViewById(R.id.security_txt_remove);
        assertEquals("Unblock", unblock.getText().toString());
        click(unblock);
        waitUntil(() -> list.getChildCount() == 0);
        JsonObject cleo = api("getUserInfo", "token", tokenA, "userId", String.valueOf(c));
        // The server confirms the unblock as isBlocked 0.
        assertEquals(0, cleo.get("isBlocked").getAsInt());
    }

    @Test
    public void weChatAuthorizationLogsInThroughLoginScreen() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        // A successful authorization response carrying a code and the login state constant the app
        // expects.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wx-code-1";
        resp.state = Constans.wxLoginState;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The token key marks the bundle as a message for the SDK's handling.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // WeChat answers by starting <package>.wxapi.WXEntryActivity through the SDK's channel
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context().getPackageName();
        args.bundle = bundle;
        // send returns true once it starts the app's WXEntryActivity, read next from the
        // application.
        assertTrue(MMessageActV2.send(context(), args));
        Intent callback = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), callback.getComponent().getClassName());

        WXEntryActivity entry = start(WXEntryActivity.class, callback);
        // The entry screen finishes at once, and the login screen goes on with the result.
        assertTrue(entry.isFinishing());
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent terms = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginTermsActivity.class.getName(), terms.getComponent().getClassName());
        // The terms screen receives a non-empty login token.
        assertFalse(terms.getStringExtra("token").isEmpty());
        // The server made a user keyed by the wechat prefix and the code sent.
        assertTrue(server.getUsers().stream().anyMatch(u -> "wechat:wx-code-1".equals(u.oauthKey)));
    }
}
