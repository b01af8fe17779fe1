package com.melnotra.stubs.server;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;

import cn.smssdk.SMSSDK;

/**
 * 账号与个人资料：登录、微信登录、扫码登录网页、注册、找回密码、改密码、换手机、注销、语言、getUserInfo、setUserInfo
 */
final class AccountApi {

    private final Store mStore;
    private final RefData mRef;

    AccountApi(Api api) {
        mStore = api.store;
        mRef = api.ref;
        api.open("userLogin", this::login);
        api.open("userOauthLogin", this::oauthLogin);
        api.open("userRegister", this::register);
        api.open("forgotPass", this::forgotPass);
        api.open("setUserLang", this::setUserLang);
        api.on("changePass", this::changePass);
        api.on("changePhone", this::changePhone);
        api.on("removeAccount", this::removeAccount);
        api.on("getUserInfo", this::getUserInfo);
        api.on("setUserInfo", this::setUserInfo);
        api.on("qrcode.html", this::qrcodeLogin);
    }

    private void login(Call c) {
        User user = mStore.byAccount(c.str("userName").trim());
        if (user == null || user.password == null || !user.password.equals(c.str("userPass"))) {
            throw Call.fail("loginFailed", "Wrong account or password");
        }
        signIn(c, user);
    }

    private void signIn(Call c, User user) {
        c.put("token", mStore.newSession(user));
        c.put("userLangIso", user.lang == null ? "" : user.lang);
    }

    /** 第三方登录：按 (source, sourceToken) 找用户，没有就建一个 */
    private void oauthLogin(Call c) {
        String key = c.text("source", "Missing source") + ":" + c.text("sourceToken", "Missing sourceToken");
        User user = mStore.users.values().stream().filter(u -> key.equals(u.oauthKey)).findFirst().orElse(null);
        if (user == null) {
            user = mStore.newUser();
            user.oauthKey = key;
        }
        signIn(c, user);
    }

    private void register(Call c) {
        String phone = c.text("phone", "Please enter your phone number");
        if (mStore.byPhone(phone) != null) throw Call.fail("phoneExists", "This phone number is already registered");
        String password = password(c);
        checkCode(c, phone);
        User user = mStore.newUser();
        user.phone = phone;
        user.password = password;
        signIn(c, user);
    }

    private void forgotPass(Call c) {
        String phone = c.text("phone", "Please enter your phone number");
        User user = mStore.byPhone(phone);
        if (user == null) throw Call.fail("userNotFound", "No account uses this phone number");
        String password = password(c);
        checkCode(c, phone);
        user.password = password;
        signIn(c, user);
    }

    private void changePass(Call c) {
        if (c.me.password != null && !c.me.password.equals(c.str("oldPassword"))) {
            throw Call.fail("wrongPassword", "The current password is wrong");
        }
        c.me.password = password(c);
    }

    /** 验证码发到新手机号 */
    private void changePhone(Call c) {
        String phone = c.text("phone", "Please enter the new phone number");
        User owner = mStore.byPhone(phone);
        if (owner != null && owner != c.me) throw Call.fail("phoneExists", "This phone number is already registered");
        checkCode(c, phone);
        c.me.phone = phone;
    }

    /** 验证码发到本人手机号 */
    private void removeAccount(Call c) {
        if (c.me.phone == null) throw Call.fail("noPhone", "Bind a phone number before deleting the account");
        checkCode(c, c.me.phone);
        mStore.removeUser(c.me);
    }

    /** 扫码登录网页：扫到的地址 qrcode.html?code=… 带着 app 的 token 提交，记下这个 code 由本人登录 */
    private void qrcodeLogin(Call c) {
        mStore.webLogins.put(c.text("code", "Invalid QR code"), c.me.id);
    }

    /** 登录后用真 token，登录页用 checkUpdate 发的临时 token */
    private void setUserLang(Call c) {
        String iso = c.str("userLang");
        boolean known = false;
        for (JsonElement pack : mRef.arr("languages")) {
            known |= iso.equals(pack.getAsJsonObject().get("iso").getAsString());
        }
        if (!known) throw Call.fail("badRequest", "Unknown language " + iso);
        String token = c.opt("token");
        if (c.me != null) {
            c.me.lang = iso;
        } else if (token != null && mStore.tempTokens.containsKey(token)) {
            mStore.tempTokens.put(token, iso);
        } else {
            throw Call.fail("relogin", "Please log in again");
        }
    }

    private void getUserInfo(Call c) {
        if (c.has("userId")) {
            c.out.putAll(Views.user(c, c.user("userId")));
            return;
        }
        if (c.has("androidToken")) c.me.androidToken = c.opt("androidToken");
        if (c.has("appVersion")) c.me.appVersion = c.opt("appVersion");
        c.out.putAll(Views.user(c, c.me));
    }

    /** 只改带来的字段 */
    private void setUserInfo(Call c) {
        User u = c.me;
        if (c.has("name")) u.name = c.text("name", "Please enter a nickname");
        if (c.has("gender")) u.gender = range(c, "gender", 0, 2);
        if (c.has("interestedIn")) u.interestedIn = range(c, "interestedIn", -1, 2);
        if (c.has("birthday")) {
            String birthday = c.str("birthday").trim();
            if (!birthday.isEmpty() && Views.birthday(birthday) == null) throw Call.fail("badRequest", "The birthday must be yyyy-MM-dd");
            u.birthday = birthday;
        }
        if (c.has("email")) u.email = c.str("email").trim();
        if (c.has("headIcon")) u.headIcon = c.str("headIcon");
        if (c.has("bios")) u.bios = c.str("bios");
        if (c.has("photos")) {
            u.photos = new ArrayList<>(Arrays.asList(c.str("photos").split(",")));
            u.photos.removeIf(url -> url.trim().isEmpty());
        }
        if (c.has("voice")) {
            u.voice = c.str("voice");
            u.voiceLength = u.voice.isEmpty() ? 0 : c.num("voiceLength", 0);
        }
        if (c.has("countryId")) u.countryId = c.num("countryId");
        if (c.has("cityId")) u.cityId = c.num("cityId");
        for (String key : u.settings.keySet()) {
            if (c.has(key)) u.settings.put(key, c.flag(key));
        }
    }

    private static int range(Call c, String key, int min, int max) {
        int value = c.num(key);
        if (value < min || value > max) throw Call.fail("badRequest", "Field " + key + " is out of range");
        return value;
    }

    private static String password(Call c) {
        String password = c.str("password");
        if (password.length() < 6) throw Call.fail("badRequest", "The password must be at least 6 characters");
        return password;
    }

    /** 只认短信 SDK 替身报告发给这个手机号的验证码（code 以 Integer 发来时前导 0 会丢，按数值也算对） */
    private static void checkCode(Call c, String phone) {
        String sent = SMSSDK.getSentCode(phone);
        String code = c.str("code").trim();
        boolean ok = sent != null && (sent.equals(code)
                || sent.matches("\\d{1,18}") && code.matches("\\d{1,18}") && Long.parseLong(sent) == Long.parseLong(code));
        if (!ok) throw Call.fail("codeError", "Wrong verification code");
    }
}
