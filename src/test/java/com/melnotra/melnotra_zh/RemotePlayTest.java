package com.melnotra.melnotra_zh;

import android.app.Activity;
import android.content.ClipboardManager;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.fragment.remote.RemoteCC_SMVPlayFragment;
import com.melnotra.melnotra_zh.utils.LanguageUtil;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job E1: remote play by a shared link, the controller's web page played by a plain WebSocket client (server-api §4.2). */
public class RemotePlayTest extends AppTestCase {

    private Controller controller;

    @Before
    public void phoneWithBluetooth() {
        bluetoothOn();
    }

    @After
    public void release() throws Exception {
        if (controller != null) controller.closeBlocking();
        BleManager.getInstance(context()).release();
    }

    @Test
    public void copiedLinkLetsTheControllerDriveTheToy() throws Exception {
        MainActivity main = startWithRememberedToy(signUp("13800001601", "123456"));
        Activity remote = shareBy(main, "copyLink");
        String link = context().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.startsWith(server.getBaseUrl() + "remote?gameToken="));

        controller = new Controller(link);
        waitUntil(() -> controlFragment(remote) instanceof RemoteCC_SMVPlayFragment);
        int from = toy.received().size();
        controller.say("action", "setSpeed", "type", "S", "speed", 40, "onlyRead", 0);

        waitUntil(() -> commands(from).contains("CC03282B"));
        waitUntil(() -> controller.got("setSpeed", "onlyRead", 1, "speed", 40));
    }

    /** Main's centre button, "remotePlay", then the share dialog's item with the given language key. */
    private static Activity shareBy(MainActivity main, String key) throws Exception {
        shadowOf(main).clearNextStartedActivities();
        click(main.findViewById(R.id.play_img_play));
        click(main.findViewById(R.id.play_img_remotePlay));
        String name = LanguageUtil.getLanguageByKey(main, key);
        View root = main.getWindow().getDecorView();
        waitUntil(() -> findText(root, name) != null);
        click((View) findText(root, name).getParent());
        return follow(main);
    }

    private static Object controlFragment(Activity remote) {
        return ((FragmentActivity) remote).getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /** The controller's web page: joins with the link's gameToken and keeps every frame it receives. */
    private static final class Controller extends WebSocketClient {

        private static final Gson GSON = new Gson();
        final List<JsonObject> frames = new CopyOnWriteArrayList<>();

        Controller(String link) throws Exception {
            super(URI.create(server.getSocketUrl()));
            connectBlocking();
            say("action", "connection", "gameToken", Uri.parse(link).getQueryParameter("gameToken"));
        }

        void say(Object... keyValues) {
            JsonObject frame = new JsonObject();
            for (int i = 0; i < keyValues.length; i += 2) {
                frame.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
            }
            send(frame.toString());
        }

        /** Whether a frame with this action and these values came */
        boolean got(String action, Object... keyValues) {
            for (JsonObject frame : frames) {
                boolean match = action.equals(frame.has("action") ? frame.get("action").getAsString() : "");
                for (int i = 0; i < keyValues.length && match; i += 2) {
                    match = frame.has((String) keyValues[i]) && frame.get((String) keyValues[i]).getAsString().equals(String.valueOf(keyValues[i + 1]));
                }
                if (match) return true;
            }
            return false;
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
