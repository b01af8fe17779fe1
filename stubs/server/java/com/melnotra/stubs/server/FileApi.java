package com.melnotra.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 上传（multipart 的 uploadFile）与取回：/files/&lt;id&gt;/&lt;文件名&gt;，GET 和 POST 都返回原字节（app 的 download 用空 POST）
 */
final class FileApi implements HttpHandler {

    private final Store mStore;

    FileApi(Api api) {
        mStore = api.store;
        api.on("uploadFile", this::upload);
    }

    private void upload(Call c) {
        Forms.Part part = c.file;
        if (part == null) throw Call.fail("badRequest", "No file uploaded");
        String name = part.fileName().substring(part.fileName().lastIndexOf('/') + 1).trim();
        if (name.isEmpty()) name = "file";
        String type = URLConnection.guessContentTypeFromName(name);
        if (type == null) type = part.contentType() == null ? "application/octet-stream" : part.contentType();
        String id = String.valueOf(mStore.nextId("file"));
        mStore.files.put(id, new Store.Upload(c.me.id, name, type, part.bytes()));
        c.put("fileUrl", c.base + "files/" + id + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
        c.put("requestId", c.opt("requestId"));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String[] path = exchange.getRequestURI().getPath().split("/");
        Store.Upload upload;
        synchronized (mStore) {
            upload = path.length > 2 ? mStore.files.get(path[2]) : null;
        }
        if (upload == null) {
            Api.send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            Api.send(exchange, 200, upload.contentType(), upload.bytes());
        }
    }
}
