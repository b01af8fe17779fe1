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
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isDestroyed()) controllers.get(i).pause().stop().destroy();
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

    @Test
    public void roomCarriesChatTheCaptainsDragsAndModesAndVoice() throws Exception {
        String token = named("13800001803", "Al");
        String mode = post("playModeSave", "token", token, "name", "Slow wave", "code", "2101",
                "modeData", "V01T64**32A**1EA").get("modeId").getAsString();
        PlayLineActivity lobby = openLobby(token);
        Member bea = online("13800001804", "Bea");
        LineRoomActivity room = createRoom(lobby, "Evening", R.id.txt_limit3, false);
        assertEquals("Al", text(room, R.id.line_room_txt_owner_name));

        int roomId = bea.waitFor("worldRooms", "Evening").getAsJsonArray("rooms").get(0).getAsJsonObject().get("roomId").getAsInt();
        assertEquals("ID: " + roomId, text(room, R.id.line_room_txt_room_id));
        bea.say("action", "enterRoom", "roomId", roomId);
        waitUntil(() -> text(room, R.id.line_room_txt_user_count).equals("2"));

        send(room.findViewById(R.id.line_room_edit_message), "hi all");
        bea.say("action", "roomMessage", "message", "hi Al");
        RecyclerView chat = room.findViewById(R.id.line_room_recycler_message);
        waitUntil(() -> texts(layOut(chat)).equals(List.of("Al entered Evening", "Al: hi all", "Bea: hi Al")));

        int from = toy.received().size();
        swipeUpHalf(room.findViewById(R.id.line_room_playView));
        swipeUpHalf(room.findViewById(R.id.line_room_playView_vibrate));
        assertEquals(List.of("CC033235", "CC053237"), commands(from));
        assertTrue(bea.waitFor("setSpeed", "\"type\":\"S\"").getAsJsonObject("lines").has("L0"));
        assertEquals(50, bea.waitFor("setSpeed", "\"type\":\"V\"").get("speed").getAsInt());

        click(room.findViewById(R.id.line_room_img_mode));
        View modes = room.findViewById(R.id.pager);
        waitUntil(() -> findText(layOut(modes), "Slow wave") != null);
        click((View) findText(modes, "Slow wave").getParent());
        assertEquals("V01T64**32A**1EA", bea.waitFor("roomSetMode", "").get("modePoints").getAsString());
        assertEquals(mode, bea.find("roomSetMode", "").get("modeId").getAsString());
        waitUntil(() -> room.findViewById(R.id.dialog_preview_img_pause) != null);
        click(room.findViewById(R.id.dialog_preview_img_pause));
        bea.waitFor("roomStopMode", "");

        Member beasVoice = new Member("ws://127.0.0.1:" + server.getAudioSocketPort() + "/", bea.token);
        beasVoice.say("action", "openSound", "token", bea.token);
        shadowOf((Application) context()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) buffer[offset + i] = TONE[i % TONE.length];
                SystemClock.sleep(20);
                return size;
            }
        });
        click(room.findViewById(R.id.line_room_img_voice));
        JsonObject voice = beasVoice.waitFor("roomVoice", "");
        assertEquals(String.valueOf(server.findUserByToken(token).id), voice.get("userId").getAsString());
        assertArrayEquals(repeat(TONE, 8), Base64.decode(voice.get("voiceData").getAsString(), Base64.NO_WRAP));

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.write(bytes, 0, bytes.length));
        byte[] words = repeat(new byte[]{1, 2, 3, 4}, 400);
        beasVoice.say("action", "roomVoice", "voiceData", Base64.encodeToString(words, Base64.NO_WRAP));
        waitUntil(() -> Arrays.equals(words, played.toByteArray()));
    }

    // ------------------------------------------------------------------------------------------------ helpers

    /** A 16-bit tone of 100 samples: what the phone's microphone hears. */
    private static final byte[] TONE = new byte[200];

    static {
        for (int i = 0; i < 100; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * i / 100));
            TONE[2 * i] = (byte) sample;
            TONE[2 * i + 1] = (byte) (sample >> 8);
        }
    }

    private static byte[] repeat(byte[] part, int times) {
        byte[] out = new byte[part.length * times];
        for (int i = 0; i < times; i++) System.arraycopy(part, 0, out, i * part.length, part.length);
        return out;
    }

    /** The lobby's create dialog: name, limit, public or private, confirm; returns the room screen the lobby opens. */
    private LineRoomActivity createRoom(PlayLineActivity lobby, String name, int limit, boolean isPrivate) throws Exception {
        click(lobby.findViewById(R.id.title_img_more));
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_line_create_edit_room_name)).setText(name);
        click(dialog.findViewById(limit));
        if (isPrivate) click(dialog.findViewById(R.id.dialog_line_create_txt_room_private));
        click(dialog.findViewById(R.id.dialog_line_create_btn_complete));
        return enteredRoom(lobby);
    }

    /** The room screen the lobby starts on enterRoom. */
    private LineRoomActivity enteredRoom(PlayLineActivity lobby) {
        waitUntil(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        return build(LineRoomActivity.class, shadowOf(lobby).getNextStartedActivity());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Slides a finger up half the height of a play pad. */
    private static void swipeUpHalf(View pad) {
        layOut(pad);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 400, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 150, 200, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 150, 200, 0));
        idle(100);
    }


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
