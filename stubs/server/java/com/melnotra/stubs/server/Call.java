package com.melnotra.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一次接口调用：表单字段、当前用户和要平铺在 success 旁边返回的字段
 */
final class Call {

    static final int PAGE_SIZE = 20;

    /** 业务错误：返回 success 0 和 errors[0] */
    static final class ApiError extends RuntimeException {
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    final Map<String, String> f = new HashMap<>();
    final Map<String, Object> out = new LinkedHashMap<>();
    final Store store;
    final RefData ref;
    final String base;
    Forms.Part file;
    User me;

    Call(HttpExchange exchange, Api api) throws IOException {
        store = api.store;
        ref = api.ref;
        base = api.base;
        Forms.parseUrlEncoded(exchange.getRequestURI().getRawQuery(), f);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            file = Forms.parseMultipart(body, type, f);
        } else {
            Forms.parseUrlEncoded(new String(body, StandardCharsets.UTF_8), f);
        }
    }

    static ApiError fail(String code, String message) {
        return new ApiError(code, message);
    }

    boolean has(String key) {
        return f.containsKey(key);
    }

    String opt(String key) {
        return f.get(key);
    }

    String str(String key) {
        String value = f.get(key);
        if (value == null) throw fail("badRequest", "Missing field " + key);
        return value;
    }

    /** 去掉首尾空白后不能为空 */
    String text(String key, String message) {
        String value = str(key).trim();
        if (value.isEmpty()) throw fail("badRequest", message);
        return value;
    }

    int num(String key) {
        return parse(key, str(key));
    }

    int num(String key, int def) {
        String value = f.get(key);
        return value == null || value.trim().isEmpty() ? def : parse(key, value);
    }

    /** 0/1 开关 */
    int flag(String key) {
        int value = num(key);
        if (value != 0 && value != 1) throw fail("badRequest", "Field " + key + " must be 0 or 1");
        return value;
    }

    private static int parse(String key, String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw fail("badRequest", "Field " + key + " must be a number");
        }
    }

    User user(String key) {
        User user = store.users.get(num(key));
        if (user == null) throw fail("userNotFound", "The user does not exist");
        return user;
    }

    void put(String key, Object value) {
        if (value != null) out.put(key, value);
    }

    void putAll(JsonObject object) {
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            out.put(entry.getKey(), entry.getValue());
        }
    }

    /** 页码分页：page 从 1 开始，返回 page、totalPage、totalCount */
    <T> List<T> page(List<T> all) {
        int page = Math.max(1, num("page", 1));
        put("page", page);
        put("totalPage", Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        put("totalCount", all.size());
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    /** 游标分页：new=1 或 requestId 为空从头开始，requestId 回传下一段的起点 */
    <T> List<T> cursor(List<T> all) {
        String requestId = opt("requestId");
        int from = "1".equals(opt("new")) || requestId == null || requestId.isEmpty() ? 0 : Math.max(0, parse("requestId", requestId));
        from = Math.min(from, all.size());
        int to = Math.min(all.size(), from + PAGE_SIZE);
        put("requestId", String.valueOf(to));
        return all.subList(from, to);
    }
}
