package com.melnotra.melnotra_zh;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.fragment.PlaySMSFragment2;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.service.HuDongPlayService;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two-way play with a chat friend ("hudong"). Each test drives one phone's app; the other phone is
 * a client doing over HTTP and the main socket what its app sends.
 */
public class HuDongPlayTest extends AppTestCase {

    private OtherPhone other;
    private ServiceController<HuDongPlayService> service;
    /** The invitation screen the service opened */
    private ActivityController<? extends Activity> screen;
    /**
     * Uptime when the invitation screen opened; the 60 s checks count from it.
     */
    private long mOpened;
    /** The toy's writes before that screen opened */
    private int mWrites;
    /** The app has seen its main socket close */
    private volatile boolean mSocketClosed;

    @Before
    public void phoneWithBluetooth() {
        bluetoothOn();
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
        context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // |= keeps the flag set once a close is seen; other socket messages never clear
                // it.
                mSocketClosed |= "onClosed".equals(intent.getStringExtra(SocketManager.EXTRA_SOCKET_DATA));
            }
        }, new IntentFilter(SocketManager.RECEIVER_SOCKET_NOTIFY), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void release() throws Exception {
        // The other phone's socket closes first, then the service ends, then Bluetooth is
        // released.
        if (other != null) other.closeBlocking();
        if (service != null) service.destroy();
        BleManager.getInstance(context()).release();
    }

    @Test
    public void inviterAsksFromTheChatAndTheFriendDrivesTheToy() throws Exception {
        String tokenB = register("13800001701", "Bea");
        startWithRememberedToy(logIn("13800001702", "Ann"));
        Activity chat = chatWith("13800001701");
        Activity sponsor = invite(chat);
        assertTrue(sponsor instanceof ControlSponsorActivity2);

        // B's poll holds the invitation; B accepts with its gameToken
        JsonObject invitation = call(tokenB, "messageNew_v1", "lastMsgId", "0").getAsJsonArray("message").get(0).getAsJsonObject();
        assertEquals("remoteplay", invitation.get("type").getAsString());
        other = new OtherPhone();
        // B joins with the gameToken the invitation carried as its content.
        other.say("token", tokenB, "action", "connection", "gameToken", invitation.get("content").getAsString(), "width", 0, "height", 0,
                "appBrand", "", "modeStatus", 1);
        // Both sides have to be ready: A's play fragment and B's connection reply.
        waitUntil(() -> playFragment(sponsor) instanceof PlaySMSFragment2 && other.last("serverConnection") != null);
        assertEquals("CC_SMV", other.last("serverConnection").getAsJsonObject("product").get("type").getAsString());

        // A lowers its speed limit in the settings; B's full speed reaches A's toy at that limit
        click(sponsor.findViewById(R.id.img_setting));
        View handle = latestDialog().findViewById(R.id.layout_speed_max);
        // The handle is dragged left by half the bar's width, taking the limit from 100 to 50.
        int width = latestDialog().findViewById(R.id.progress_speed).getWidth();
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -width / 2f, 0, 0));
        assertEquals("50", ((TextView) latestDialog().findViewById(R.id.txt_speed_max)).getText().toString());
        int from = toy.received().size();
        // B asks for 100 and A's toy gets 50: 0x32 with checksum 0x03 + 0x32 = 0x35.
        other.say("action", "setSpeed", "type", "S", "speed", 100, "onlyRead", 0);
        waitUntil(() -> commands(from).contains("CC033235"));
    }

    @Test
    public void inviteeAcceptsAndSharesItsToyWithTheInviter() throws Exception {
        String tokenA = register("13800001703", "Ann");
        startWithRememberedToy(logIn("13800001704", "Bea"));
        invitedBy(tokenA, "13800001704");
        Activity accept = runService();
        assertTrue(accept instanceof ControlAcceptActivity2);
        assertEquals("Ann", ((TextView) accept.findViewById(R.id.title_txt_name)).getText().toString());

        click(accept.findViewById(R.id.img_accept));
        waitUntil(() -> playFragment(accept) instanceof PlaySMSFragment2);
        waitUntil(() -> other.last("clientConnection") != null);
        // Before sharing, B's connection carries no toy.
        assertFalse(other.last("clientConnection").has("product"));
        // sharing B's toy re-sends the connection with its state; A's command then drives it
        click(accept.findViewById(R.id.switch_hudong));
        waitUntil(() -> other.last("clientConnection").has("product"));
        assertEquals("CC_SMV", other.last("clientConnection").getAsJsonObject("product").get("type").getAsString());
        int from = toy.received().size();
        other.say("action", "setSpeed", "type", "S", "speed", 30, "onlyRead", 0);
        // 30 is 0x1E, with checksum 0x03 + 0x1E = 0x21.
        waitUntil(() -> commands(from).contains("CC031E21"));
    }

    @Test
    public void inviterGivesUpWhenDeclinedOrHangingUpOrUnanswered() throws Exception {
        String tokenB = register("13800001705", "Bea");
        String tokenA = logIn("13800001706", "Ann");
        // without a connected toy (A's phone remembers it, but it is off) the remote item only says so
        SharedPreferencesUtil.putStringList(context(), "bluetoothConnAddress", Collections.singletonList(TOY_ADDRESS));
        Activity chat = chatWith("13800001705");
        click(chat.findViewById(R.id.chat_img_more));
        click((View) findText(chat.findViewById(R.id.chat_recycler_fun), "Remote play").getParent());
        assertEquals("No device connected", ShadowToast.getTextOfLatestToast());

        // From here A's toy is connected for the invitations that follow.
        startWithRememberedToy(tokenA);
        // B declines: A's poll closes A's screen, and A's service and socket end with it
        invite(chat);
        call(tokenB, "msgAction", "msgId", latestTo(tokenB), "action", "rejectRP");
        waitClosed();
        serviceEnded();
        waitUntil(() -> mSocketClosed);
        // The flag is reset so the next socket close is seen as new.
        mSocketClosed = false;
        // A hangs up: B's poll lists the invitation as revoked (and A's socket closes before A asks again)
        click(invite(chat).findViewById(R.id.img_refuse));
        waitClosed();
        // The revoke and the socket close are checked in one wait, since their order is not fixed.
        waitUntil(() -> ids(tokenB, "revokeIds").contains(latestTo(tokenB)) && mSocketClosed);
        // nobody answers: A gives up after 60 s
        invite(chat);
        givesUpAfterAMinute();
        assertEquals("The other side did not respond", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteeClosesWhenDecliningOrTheInviterHangsUpOrNobodyAnswers() throws Exception {
        String tokenA = register("13800001707", "Ann");
        startWithRememberedToy(logIn("13800001708", "Bea"));
        // B declines: A's poll lists the invitation as rejected
        String msgId = invitedBy(tokenA, "13800001708");
        click(runService().findViewById(R.id.img_refuse));
        waitClosed();
        // msgId is reassigned below, so the lambda gets a fixed copy.
        String declined = msgId;
        waitUntil(() -> ids(tokenA, "rejectIds").contains(declined));
        // A hangs up before B answers: B's poll closes B's screen
        msgId = invitedBy(tokenA, "13800001708");
        runService();
        call(tokenA, "msgAction", "msgId", msgId, "action", "revoke");
        waitClosed();
        serviceEnded();
        // nobody answers: B gives up after 60 s
        invitedBy(tokenA, "13800001708");
        runService();
        givesUpAfterAMinute();
    }

    /** The inviter's phone opens a session with its toy on the main socket and sends its gameToken as a remoteplay message. */
    private String invitedBy(String token, String phone) throws Exception {
        // One socket serves one invitation; any earlier one is closed first.
        if (other != null) other.closeBlocking();
        other = new OtherPhone();
        other.say("token", token, "action", "getRemoteUrl", "appBrand", "", "width", 0, "height", 0, "productId", "2101",
                "productName", "Eropair Cup", "speed", 0, "mode", 0, "vspeed", 0, "vibration", 0, "modeStatus", 1);
        waitUntil(() -> other.last("gameToken") != null);
        String gameToken = other.last("gameToken").get("gameToken").getAsString();
        // The invitee is found by phone number. The msgId comes back so the invitation can be
        // revoked later.
        return call(token, "msgSend", "localId", gameToken, "userId", String.valueOf(server.findUserByPhone(phone).id), "content", gameToken,
                "voiceLength", "0", "type", "remoteplay").get("msgId").getAsString();
    }

    /** The chat's more panel, its remote item; then runs the service the invitation starts and returns the screen it opens. */
    private Activity invite(Activity chat) throws Exception {
        click(chat.findViewById(R.id.chat_img_more));
        click((View) findText(chat.findViewById(R.id.chat_recycler_fun), "Remote play").getParent());
        return runService();
    }

    /**
     * Runs the HuDongPlayService the app started as Android would (a new one once the app or the service stopped it, else
     * the running one gets the start) and lets screens bind to it; builds the screen it opens.
     */
    private Activity runService() throws Exception {
        Application app = (Application) context();
        // the screens' bindService is recorded as a start too: take the startService with its extras
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda store the intent. Starts without a "type" extra
        // come from bindService and are skipped.
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null && started[0].hasExtra("type"));
        Intent intent = started[0];
        shadowOf(app).clearNextStartedActivities();
        // A service that stopped itself or was stopped is destroyed and built again, as Android
        // would do.
        if (service != null && (shadowOf(service.get()).isStoppedBySelf() || shadowOf(app).getNextStoppedService() != null)) {
            service.destroy();
            service = null;
        }
        if (service == null) {
            service = Robolectric.buildService(HuDongPlayService.class, intent).create();
            // Registering the binder lets the screens' bindService reach this instance.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HuDongPlayService.class), service.get().onBind(intent));
        }
        service.withIntent(intent).startCommand(0, 1);
        // The opening time and the toy's write count are recorded for the close and timeout
        // checks.
        mOpened = SystemClock.uptimeMillis();
        mWrites = toy.received().size();
        Intent next = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        idle(0);
        return screen.get();
    }

    /** The invitation screen closes before the 60 s no-answer time is up (and is destroyed, as Android then does). */
    private void waitClosed() {
        waitUntil(() -> screen.get().isFinishing());
        // Closing after 60 s would be the no-answer timeout, not the close being tested.
        assertTrue(SystemClock.uptimeMillis() - mOpened < 60_000);
        // A finished screen is taken through pause, stop and destroy, as Android does.
        screen.pause().stop().destroy();
    }

    /** The service ended with the screen, before its 60 s were up: no no-answer toast or toy write follows when they would be. */
    private void serviceEnded() {
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(SystemClock.uptimeMillis() - mOpened < 60_000);
        service.destroy(); // as Android does with a service that stopped itself
        service = null;
        // The stop command is type 0x02, value 0, checksum 0x02.
        waitUntil(() -> commands(mWrites).contains("CC020002")); // the exit's own shutdown
        int toasts = ShadowToast.shownToastCount();
        // A whole minute passes; any timeout toast or toy write would show up here.
        idle(60_000);
        assertEquals(List.of("CC020002"), commands(mWrites));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** Nobody answers: the invitation screen closes when the 60 s are up, not before. */
    private void givesUpAfterAMinute() {
        // Time runs to 100 ms before the 60 s mark after opening.
        idle(mOpened + 59_900 - SystemClock.uptimeMillis());
        assertFalse(screen.get().isFinishing());
        // The last 100 ms reaches 60 s, and the screen has to close.
        idle(100);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    private static Object playFragment(Activity screen) {
        // The play fragment sits in layout_frame.
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.layout_frame);
    }

    /** A chat with the user of that phone, as a friend's (not a first chat). */
    private static Activity chatWith(String phone) {
        UserModel user = new UserModel();
        user.setUserId(server.findUserByPhone(phone).id);
        user.setName(server.findUserByPhone(phone).name);
        return start(ChatActivity.class, new Intent().putExtra("userModel", user));
    }

    /** The msgId of the latest message to the user with this token. */
    private static String latestTo(String token) {
        JsonArray messages = call(token, "messageNew_v1", "lastMsgId", "0").getAsJsonArray("message");
        // The last message in the poll is taken as the latest one.
        return messages.get(messages.size() - 1).getAsJsonObject().get("msgId").getAsString();
    }

    /** The msgIds the user's poll lists under revokeIds or rejectIds. */
    private static List<String> ids(String token, String key) {
        List<String> ids = new ArrayList<>();
        for (JsonElement id : call(token, "messageNew_v1", "lastMsgId", "0").getAsJsonArray(key)) {
            ids.add(id.getAsJsonObject().get("msgId").getAsString());
        }
        return ids;
    }

    /** The server's API as the other phone's app calls it. */
    private static JsonObject call(String token, String path, String... fields) {
        // The token goes first as a name/value pair; fields must also alternate names and values.
        String[] form = new String[fields.length + 2];
        form[0] = "token";
        form[1] = token;
        System.arraycopy(fields, 0, form, 2, fields.length);
        return api(path, form);
    }

    /** The other phone's main socket; keeps every frame it receives. */
    private static final class OtherPhone extends SocketPeer {

        OtherPhone() throws Exception {
            super(server.getSocketUrl());
        }

        /** The latest frame that has this key, or null. */
        JsonObject last(String key) {
            // The search runs from the newest frame back.
            for (int i = frames.size() - 1; i >= 0; i--) {
                if (frames.get(i).has(key)) return frames.get(i);
            }
            return null;
        }
    }
}
