package com.melnotra.melnotra_zh;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.manager.AudioSocketManager;
import com.melnotra.melnotra_zh.manager.LineAudioManager;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job F: the online lobby (PlayLineActivity, started as Android starts a declared activity) and line rooms with voice.
 * The user on the phone works the app's screens; the other members are test clients speaking server-api §4.3 and §5.
 */
public class LinePlayTest extends AppTestCase {

    private final List<Member> members = new ArrayList<>();
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void phoneWithBluetooth() {
        bluetoothOn();
    }

    @After
    public void release() throws Exception {
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        for (Member member : members) member.closeBlocking();
        ShadowAudioRecord.clearSource();
        AudioSocketManager.getInstance().closeSocket();
        Field instance = AudioSocketManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BleManager.getInstance(context()).release();
    }

    @Test
    public void lobbyListsUsersAndRoomsAndCarriesTheWorldChat() throws Exception {
        Member bea = online("13800001801", "Bea");
        bea.say("action", "createRoom", "roomName", "Bea's room", "userLimit", 3, "isPublic", 1);
        PlayLineActivity lobby = openLobby(named("13800001802", "Al"));

        RecyclerView rooms = lobby.findViewById(R.id.play_line_recycler_view);
        waitUntil(() -> texts(layOut(rooms)).containsAll(List.of("Bea's room", "Bea", "1-3")));
        bea.waitFor("worldUsers", "\"userName\":\"Al\"");
        click(lobby.findViewById(R.id.img_peoples_bg));
        assertTrue(texts(layOut(latestDialog().findViewById(R.id.recycler_view))).containsAll(List.of("Bea", "Al")));

        send(lobby.findViewById(R.id.play_line_edit_message), "");
        send(lobby.findViewById(R.id.play_line_edit_message), "hello lobby");
        bea.say("action", "worldMessage", "message", "hi Al");
        RecyclerView chat = lobby.findViewById(R.id.play_line_recycler_message);
        waitUntil(() -> texts(layOut(chat)).equals(List.of("Al: hello lobby", "Bea: hi Al")));
        assertEquals("hello lobby", bea.waitFor("worldMessage", "").get("message").getAsString());
    }

    // ------------------------------------------------------------------------------------------------ helpers

    /** Signs a user up and gives them a nickname (api/setUserInfo); returns the token. */
    private static String named(String phone, String name) throws Exception {
        String token = signUp(phone, "123456");
        post("setUserInfo", "token", token, "name", name);
        return token;
    }

    private static JsonObject post(String path, String... keyValues) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < keyValues.length; i += 2) form.add(keyValues[i], keyValues[i + 1]);
        Request request = new Request.Builder().url(server.getBaseUrl() + "api/" + path).post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** A named user on another phone, in the lobby (onlinePlay) through a test client. */
    private Member online(String phone, String name) throws Exception {
        String token = named(phone, name);
        Member member = new Member(server.getSocketUrl(), token);
        member.say("action", "onlinePlay", "token", token, "appBrand", "", "productId", "2101");
        member.waitFor("onlinePlay", "");
        return member;
    }

    /** The app signed in with its toy connected, then the lobby started by an intent to the declared activity. */
    private PlayLineActivity openLobby(String token) throws Exception {
        startWithRememberedToy(token);
        waitUntil(() -> MyApplication.getApplication().getmUserModel() != null
                && "1".equals(SharedPreferencesUtil.get(context(), "roomVoice")));
        return build(PlayLineActivity.class, new Intent(context(), PlayLineActivity.class));
    }

    private <T extends android.app.Activity> T build(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Types a line into a chat box and presses the keyboard's send key. */
    private static void send(EditText box, String text) {
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle(100);
    }

    /** The generated layouts carry no sizes: gives a view the size it has on a phone screen. */
    private static <T extends View> T layOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 400);
        return view;
    }

    /** Another user's phone: a WebSocket client that keeps every frame it receives. */
    private final class Member extends WebSocketClient {

        private final Gson gson = new Gson();
        final List<JsonObject> frames = new CopyOnWriteArrayList<>();
        final String token;

        Member(String url, String token) throws Exception {
            super(URI.create(url));
            this.token = token;
            members.add(this);
            connectBlocking();
        }

        int id() {
            return server.findUserByToken(token).id;
        }

        void say(Object... keyValues) {
            JsonObject frame = new JsonObject();
            for (int i = 0; i < keyValues.length; i += 2) {
                frame.add((String) keyValues[i], gson.toJsonTree(keyValues[i + 1]));
            }
            send(frame.toString());
        }

        /** The first frame with this action whose text holds the given part, once it came. */
        JsonObject waitFor(String action, String part) {
            waitUntil(() -> find(action, part) != null);
            return find(action, part);
        }

        JsonObject find(String action, String part) {
            for (JsonObject frame : frames) {
                if (frame.has("action") && frame.get("action").getAsString().equals(action) && frame.toString().contains(part)) {
                    return frame;
                }
            }
            return null;
        }

        @Override
        public void onMessage(String message) {
            frames.add(JsonParser.parseString(message).getAsJsonObject());
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
