package com.melnotra.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * /api/&lt;接口名&gt;（和 /qrcode.html）的分发。总是 HTTP 200 + {success, errors[], 其余字段平铺}，需要登录的接口遇到未知 token 回 relogin
 */
final class Api implements HttpHandler {

    interface Endpoint {
        void handle(Call call);
    }

    final Store store;
    final RefData ref;
    final String base;
    private final Map<String, Endpoint> mEndpoints = new HashMap<>();
    private final Set<String> mOpen = new HashSet<>();

    Api(Store store, RefData ref, String base) {
        this.store = store;
        this.ref = ref;
        this.base = base;
    }

    /** 需要有效 token 的接口 */
    void on(String name, Endpoint endpoint) {
        mEndpoints.put(name, endpoint);
    }

    /** 不要求 token 的接口（带了有效 token 时 call.me 仍然有值） */
    void open(String name, Endpoint endpoint) {
        on(name, endpoint);
        mOpen.add(name);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.startsWith("/api/") ? "/api/".length() : 1);
        Endpoint endpoint = mEndpoints.get(name);
        Map<String, Object> reply = new LinkedHashMap<>();
        if (endpoint == null) {
            error(reply, "notFound", "Unknown endpoint " + name);
            send(exchange, 404, "application/json; charset=utf-8", Json.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Call call = new Call(exchange, this);
        byte[] body;
        synchronized (store) {
            try {
                call.me = store.byToken(call.opt("token"));
                if (call.me == null && !mOpen.contains(name)) throw Call.fail("relogin", "Please log in again");
                if (call.me != null) call.me.lastSeen = System.currentTimeMillis();
                endpoint.handle(call);
                reply.put("success", 1);
                reply.put("errors", List.of());
                reply.putAll(call.out);
            } catch (Call.ApiError e) {
                error(reply, e.code, e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                error(reply, "server error", String.valueOf(e));
            }
            body = Json.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, "application/json; charset=utf-8", body);
    }

    private static void error(Map<String, Object> reply, String code, String message) {
        reply.clear();
        reply.put("success", 0);
        reply.put("errors", List.of(Json.o("errorCode", code, "errorMessage", message)));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
