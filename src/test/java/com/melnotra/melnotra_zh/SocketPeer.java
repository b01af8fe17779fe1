package com.melnotra.melnotra_zh;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The other end of a socket of the server stand-in (a web controller, another phone, a room member): sends frames, keeps those it gets. */
class SocketPeer extends WebSocketClient {

    private static final Gson GSON = new Gson();
    /**
     * onMessage runs on the client's reader thread while tests read frames on their own thread,
     * hence the concurrent list.
     */
    final List<JsonObject> frames = new CopyOnWriteArrayList<>();

    SocketPeer(String url) throws Exception {
        super(URI.create(url));
        // Returns after the handshake, so say() can send straight away.
        connectBlocking();
    }

    /** Sends one frame of the given keys and values. */
    void say(Object... keyValues) {
        JsonObject frame = new JsonObject();
        // Arguments alternate a String key and a value. say("type", "x", "n", 1) sends
        // {"type":"x","n":1}, and an odd count throws.
        for (int i = 0; i < keyValues.length; i += 2) {
            frame.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
        }
        send(frame.toString());
    }

    @Override
    public void onMessage(String message) {
        // Every frame must be a JSON object; anything else throws here.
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
