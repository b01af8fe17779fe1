package com.melnotra.stubs.server;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 返回给客户端的 JSON 形状（键名与 app 的 model 一致）和日期、时长格式
 */
final class Views {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final String[] SIGNS = {"Capricorn", "Aquarius", "Pisces", "Aries", "Taurus", "Gemini", "Cancer", "Leo",
            "Virgo", "Libra", "Scorpio", "Sagittarius", "Capricorn"};
    private static final int[] SIGN_START = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};

    private Views() {
    }

    /** UTC 的 yyyy-MM-dd HH:mm:ss */
    static String date(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis));
    }

    /** mm:ss，满一小时为 h:mm:ss */
    static String duration(long millis) {
        long s = millis / 1000;
        return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format("%02d:%02d", s / 60, s % 60);
    }

    static LocalDate birthday(String text) {
        try {
            return text == null || text.isEmpty() ? null : LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static int age(String birthday) {
        LocalDate date = birthday(birthday);
        return date == null ? 0 : Period.between(date, LocalDate.now(ZoneOffset.UTC)).getYears();
    }

    static String constellation(String birthday) {
        LocalDate date = birthday(birthday);
        if (date == null) return "";
        int month = date.getMonthValue() - 1;
        return SIGNS[date.getDayOfMonth() < SIGN_START[month] ? month : month + 1];
    }

    /** getUserInfo：自己看自己带设置和广告字段，看别人带备注、是否关注、是否拉黑 */
    static Map<String, Object> user(Call c, User u) {
        Store s = c.store;
        List<Map<String, Object>> photos = new ArrayList<>();
        for (String url : u.photos) {
            photos.add(Json.o("url", url, "sex", 0));
        }
        Map<String, Object> m = Json.o("userId", u.id, "name", u.name, "headIcon", u.headIcon, "headSex", 0, "king", u.king,
                "gradeIcon", u.gradeIcon, "gender", u.gender, "interestedIn", u.interestedIn, "birthday", u.birthday,
                "age", age(u.birthday), "constellation", constellation(u.birthday), "country", c.ref.place(u.countryId, 0),
                "city", u.cityId == 0 ? "" : c.ref.place(u.countryId, u.cityId), "bios", u.bios, "voice", u.voice,
                "voiceLength", u.voiceLength, "uPhotos", photos, "fansCount", s.fans(u.id).size(),
                "focusCount", s.focus(u.id).size(), "friendCount", friends(s, u.id).size(), "online", s.online(u) ? 1 : 0);
        if (u == c.me) {
            m.put("phone", u.phone == null ? "" : u.phone);
            m.put("email", u.email == null ? "" : u.email);
            m.putAll(u.settings);
            JsonObject ads = c.ref.obj("app").getAsJsonObject("ads");
            boolean showAds = u.settings.get("productAds") == 1;
            m.put("adsVersion", showAds ? c.ref.str(ads, "version") : "");
            m.put("adsImage", showAds ? c.ref.str(ads, "image") : "");
            m.put("adsContent", showAds ? c.ref.str(ads, "content") : "");
        } else {
            m.put("alias", s.aliases.getOrDefault(c.me.id + ">" + u.id, ""));
            m.put("isFans", s.follows(c.me.id, u.id) ? 1 : 0);
            m.put("isBlocked", s.blocks.contains(c.me.id + ">" + u.id) ? 1 : 0);
        }
        return m;
    }

    /** 互相关注的人 */
    static List<User> friends(Store s, int id) {
        List<User> list = s.focus(id);
        list.removeIf(other -> !s.follows(other.id, id));
        return list;
    }

    /** 粉丝/关注/好友/搜索/黑名单列表里的用户；isField 为我是否关注了他 */
    static Map<String, Object> lite(Call c, User u) {
        return Json.o("userId", u.id, "name", u.name, "headIcon", u.headIcon, "king", u.king, "gradeIcon", u.gradeIcon,
                "gender", u.gender, "online", c.store.online(u) ? 1 : 0, "isField", c.store.follows(c.me.id, u.id) ? 1 : 0);
    }

    /** 评论、点赞用户、模式作者 */
    static Map<String, Object> author(User u) {
        return Json.o("userId", u.id, "userName", u.name, "userHeadIcon", u.headIcon, "userKing", u.king,
                "gradeIcon", u.gradeIcon, "userGender", u.gender);
    }

    /** 消息、搭讪、互动里发送者的资料 */
    static Map<String, Object> sender(User u) {
        return Json.o("userId", u.id, "name", u.name, "headIcon", u.headIcon, "king", u.king, "gradeIcon", u.gradeIcon,
                "gender", u.gender, "age", age(u.birthday), "constellation", constellation(u.birthday));
    }
}
