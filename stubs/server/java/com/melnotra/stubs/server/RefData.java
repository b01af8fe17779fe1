package com.melnotra.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 参考数据：classpath 上的 melnotra-server-data.json（产品、固件、国家、语言包、举报原因、帖子分类、模式片段、
 * checkUpdate 配置、网页），其中的 {base} 换成服务器自己的地址
 */
final class RefData {

    static final String RESOURCE = "/melnotra-server-data.json";

    private final JsonObject mRoot;

    RefData(String base) throws IOException {
        try (InputStream in = RefData.class.getResourceAsStream(RESOURCE)) {
            if (in == null) throw new IOException(RESOURCE + " is not on the classpath");
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", base);
            mRoot = JsonParser.parseString(text).getAsJsonObject();
        }
    }

    JsonObject obj(String key) {
        return mRoot.getAsJsonObject(key);
    }

    JsonArray arr(String key) {
        return mRoot.getAsJsonArray(key);
    }

    static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** 按设备号找产品，没有时为 null */
    JsonObject product(String code) {
        for (JsonElement product : arr("products")) {
            if (product.getAsJsonObject().get("code").getAsString().equals(code)) return product.getAsJsonObject();
        }
        return null;
    }

    /** 国家名（cityId 为 0）或该国下的城市名，找不到为空串 */
    String place(int countryId, int cityId) {
        JsonObject country = find(arr("countries"), countryId, false);
        if (cityId == 0) return str(country, "name");
        return str(find(country == null ? arr("countries") : country.getAsJsonArray("citys"), cityId, true), "name");
    }

    private static JsonObject find(JsonArray list, int id, boolean deep) {
        if (list == null) return null;
        for (JsonElement element : list) {
            JsonObject item = element.getAsJsonObject();
            if (item.get("id").getAsInt() == id) return item;
            JsonObject child = deep ? find(item.getAsJsonArray("citys"), id, true) : null;
            if (child != null) return child;
        }
        return null;
    }
}
