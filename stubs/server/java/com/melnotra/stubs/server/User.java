package com.melnotra.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务器保存的用户
 */
public final class User {

    public final int id;
    public String phone;
    public String email;
    public String password;
    /** 第三方登录的 "source:sourceToken" */
    public String oauthKey;
    public String lang;
    public String androidToken;
    public String appVersion;
    public String name = "";
    public String headIcon = "";
    public String gradeIcon = "";
    public String bios = "";
    public String voice = "";
    public String birthday = "";
    public int voiceLength;
    /** 0 女 1 男 2 跨性别 */
    public int gender;
    /** -1 未设置 0 女 1 男 2 跨性别 */
    public int interestedIn = -1;
    public int countryId;
    public int cityId;
    public int king;
    public List<String> photos = new ArrayList<>();
    /** 0/1 开关，键名即 UserModel 字段名 */
    public final Map<String, Integer> settings = new LinkedHashMap<>();
    long lastSeen;
    /** 打开搭讪列表时看到的最大消息 id */
    int firstChatSeen;

    User(int id) {
        this.id = id;
        for (String key : new String[]{"viewSex", "chatUpState", "stealth", "playLogs", "mutuallyRemind", "focusRemind",
                "messageRemind", "productAds"}) {
            settings.put(key, key.equals("viewSex") || key.equals("stealth") ? 0 : 1);
        }
    }
}
