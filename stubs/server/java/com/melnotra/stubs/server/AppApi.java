package com.melnotra.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 应用级接口：checkUpdate（配置、临时 token、语言包）、国家、举报原因与举报、错误上报；以及 /cms/ 下的网页
 */
final class AppApi implements HttpHandler {

    private final Store mStore;
    private final RefData mRef;

    AppApi(Api api) {
        mStore = api.store;
        mRef = api.ref;
        api.open("checkUpdate", this::checkUpdate);
        api.open("getCountry", c -> c.put("countrys", mRef.arr("countries")));
        api.open("complaintReasons", c -> c.put("complaintReasons", mRef.obj("complaintReasons")));
        api.open("submitError", this::submitError);
        api.on("complaint", this::complaint);
    }

    /** 总是发临时 token（带来的仍有效就沿用）；allLangs 回客户端缺的或比客户端新的语言包，客户端有而服务器没有的给 null */
    private void checkUpdate(Call c) {
        String token = c.opt("token");
        if (token == null || !mStore.tempTokens.containsKey(token)) {
            token = Store.newToken();
            mStore.tempTokens.put(token, null);
        }
        for (Map.Entry<String, JsonElement> entry : mRef.obj("app").entrySet()) {
            if (!entry.getKey().equals("ads")) c.put(entry.getKey(), entry.getValue());
        }
        c.put("contactUserId", mStore.supportUserId);
        c.put("token", token);
        c.put("allLangs", languages(c.opt("allLangs")));
        c.put("complaintReasons", mRef.obj("complaintReasons"));
        String lang = c.me != null ? c.me.lang : mStore.tempTokens.get(token);
        c.put("userLangIso", lang == null ? "" : lang);
    }

    /** versions 是 {iso: version}；解析不了时全部下发 */
    private JsonObject languages(String versions) {
        JsonObject have = null;
        try {
            have = JsonParser.parseString(versions).getAsJsonObject();
        } catch (RuntimeException e) {
            // 格式不认识：当作本地一个语言包也没有
        }
        JsonObject send = new JsonObject();
        for (JsonElement element : mRef.arr("languages")) {
            JsonObject pack = element.getAsJsonObject();
            String iso = pack.get("iso").getAsString();
            JsonElement version = have == null ? null : have.get(iso);
            if (version == null || !version.isJsonPrimitive() || newer(pack.get("version").getAsString(), version.getAsString())) {
                send.add(iso, pack);
            }
        }
        if (have != null) {
            for (String iso : have.keySet()) {
                boolean known = false;
                for (JsonElement pack : mRef.arr("languages")) {
                    known |= iso.equals(pack.getAsJsonObject().get("iso").getAsString());
                }
                if (!known) send.add(iso, JsonNull.INSTANCE);
            }
        }
        return send;
    }

    /** 按点分数字比较版本，非数字时不相等即算新 */
    private static boolean newer(String server, String client) {
        String[] a = server.split("\\.");
        String[] b = client.split("\\.");
        try {
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                long x = i < a.length ? Long.parseLong(a[i].trim()) : 0;
                long y = i < b.length ? Long.parseLong(b[i].trim()) : 0;
                if (x != y) return x > y;
            }
            return false;
        } catch (NumberFormatException e) {
            return !server.equals(client);
        }
    }

    private void submitError(Call c) {
        mStore.errorReports.add(Json.o("userId", c.me == null ? 0 : c.me.id, "app", c.opt("app"), "appVersion", c.opt("appVersion"),
                "message", c.text("message", "Missing message"), "date", Views.date(System.currentTimeMillis())));
    }

    /** type 为 user / playMode / topic / review，reason 必须是 complaintReasons 里的键 */
    private void complaint(Call c) {
        int id = c.num("id");
        String type = c.str("type");
        boolean exists = switch (type) {
            case "user" -> mStore.users.containsKey(id);
            case "playMode" -> mStore.modes.containsKey(id);
            case "topic" -> mStore.topics.containsKey(id);
            case "review" -> mStore.reviews.containsKey(id);
            default -> throw Call.fail("badRequest", "Unknown type " + type);
        };
        if (!exists) throw Call.fail("notFound", "The reported content does not exist");
        String reason = c.str("reason");
        if (!mRef.obj("complaintReasons").has(reason)) throw Call.fail("badRequest", "Unknown reason " + reason);
        mStore.complaints.add(Json.o("userId", c.me.id, "id", id, "type", type, "reason", reason, "content", c.opt("content"),
                "date", Views.date(System.currentTimeMillis())));
    }

    /** /cms/user-terms、/cms/privacy-notice 等（数据文件 pages 里的页），忽略 ?app&language= */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject page = mRef.obj("pages").getAsJsonObject(exchange.getRequestURI().getPath().substring("/cms/".length()));
        if (page == null) {
            Api.send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String title = mRef.str(page, "title");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h1>" + title + "</h1>" + mRef.str(page, "html") + "</body></html>";
        Api.send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
