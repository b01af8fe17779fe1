package com.melnotra.stubs.server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * 设备：产品列表、单个产品、固件版本与固件数据
 */
final class DeviceApi {

    private final RefData mRef;

    DeviceApi(Api api) {
        mRef = api.ref;
        api.open("getProducts", c -> c.put("products", mRef.arr("products")));
        api.open("getProduct", this::getProduct);
        api.on("firmwareVersion", this::firmwareVersion);
    }

    private void getProduct(Call c) {
        JsonObject product = mRef.product(c.str("code"));
        if (product == null) throw Call.fail("productNotFound", "Unknown product");
        c.putAll(product);
    }

    /** GV 只给版本，GF 再给密码和混淆过的固件 */
    private void firmwareVersion(Call c) {
        String action = c.str("action");
        String productId = c.str("productId");
        JsonObject firmware = mRef.obj("firmware").getAsJsonObject(productId);
        if (firmware == null) throw Call.fail("firmwareNotFound", "No firmware for this product");
        if (!action.equals("GV") && !action.equals("GF")) throw Call.fail("badRequest", "Unknown action " + action);
        c.put("action", action);
        c.put("productId", productId);
        c.put("fwVersion", mRef.str(firmware, "fwVersion"));
        if (action.equals("GF")) {
            String pass = mRef.str(firmware, "fwPass");
            c.put("fwPass", pass);
            c.put("fwData", encode(Base64.getDecoder().decode(mRef.str(firmware, "firmware")), pass));
        }
    }

    /**
     * 客户端 decodeFirmwareForByte 的逆运算：D = base64(固件)，按 k = 1..min(密码长,32) 把 md5(密码) 的第 k 个字符
     * 插到 D 的 (字符码 % D长) 处，再整体 base64
     */
    static String encode(byte[] firmware, String pass) {
        StringBuilder data = new StringBuilder(Base64.getEncoder().encodeToString(firmware));
        String md5 = md5(pass);
        for (int k = 1; k <= Math.min(pass.length(), 32); k++) {
            char ch = md5.charAt(k - 1);
            data.insert(ch % data.length(), ch);
        }
        return Base64.getEncoder().encodeToString(data.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
