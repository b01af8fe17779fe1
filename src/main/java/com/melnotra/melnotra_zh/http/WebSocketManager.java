/*
 * Wraps a single private OkHttp WebSocket reference.
 */
package com.melnotra.melnotra_zh.http;

import okhttp3.WebSocket;

public class WebSocketManager {

    private WebSocket webSocket;

}
