package com.melnotra.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 关注、粉丝/关注/好友列表、拉黑与黑名单、备注、搜索用户
 */
final class SocialApi {

    private final Store mStore;

    SocialApi(Api api) {
        mStore = api.store;
        api.on("follow", this::follow);
        api.on("getFansFocus", this::getFansFocus);
        api.on("setUserBlackList", this::setUserBlackList);
        api.on("getUserBlackList", this::getUserBlackList);
        api.on("setUserAlias", this::setUserAlias);
        api.on("userSearch", this::userSearch);
    }

    private User other(Call c) {
        User user = c.user("userId");
        if (user == c.me) throw Call.fail("badRequest", "You cannot do this to yourself");
        return user;
    }

    private void follow(Call c) {
        User target = other(c);
        String key = c.me.id + ">" + target.id;
        if (c.flag("follow") == 1) {
            if (mStore.blocked(c.me.id, target.id)) throw Call.fail("blocked", "You cannot follow this user");
            if (!mStore.follows.containsKey(key)) {
                mStore.follows.put(key, System.currentTimeMillis());
                mStore.notify(target.id, c.me.id, "follow", "", 0, 0);
            }
        } else {
            mStore.follows.remove(key);
        }
        c.put("follow", mStore.follows(c.me.id, target.id) ? 1 : 0);
    }

    private void getFansFocus(Call c) {
        String mode = c.str("mode");
        List<User> users = switch (mode) {
            case "fans" -> mStore.fans(c.me.id);
            case "focus" -> mStore.focus(c.me.id);
            case "friend" -> Views.friends(mStore, c.me.id);
            default -> throw Call.fail("badRequest", "Unknown mode " + mode);
        };
        c.put("users", lite(c, c.page(users)));
    }

    /** remove=1 解除拉黑，否则拉黑并解除双方的关注 */
    private void setUserBlackList(Call c) {
        User target = other(c);
        String key = c.me.id + ">" + target.id;
        if (c.num("remove", 0) == 1) {
            mStore.blocks.remove(key);
        } else {
            mStore.blocks.add(key);
            mStore.follows.remove(key);
            mStore.follows.remove(target.id + ">" + c.me.id);
        }
        c.put("isBlocked", mStore.blocks.contains(key) ? 1 : 0);
    }

    /** 我拉黑的人（按注册先后），page 从 1 开始，最后一页之后为空列表 */
    private void getUserBlackList(Call c) {
        List<User> blocked = new ArrayList<>();
        for (User user : mStore.users.values()) {
            if (mStore.blocks.contains(c.me.id + ">" + user.id)) blocked.add(user);
        }
        c.put("users", lite(c, c.page(blocked)));
    }

    private void setUserAlias(Call c) {
        User target = other(c);
        String alias = c.str("userAlias").trim();
        if (alias.isEmpty()) {
            mStore.aliases.remove(c.me.id + ">" + target.id);
        } else {
            mStore.aliases.put(c.me.id + ">" + target.id, alias);
        }
    }

    /** 按昵称（包含，不分大小写）或用户 id 搜索，不含自己和拉黑关系的人 */
    private void userSearch(Call c) {
        String key = c.str("key").trim().toLowerCase();
        List<User> found = new ArrayList<>();
        for (User user : mStore.users.values()) {
            if (!key.isEmpty() && user != c.me && !mStore.blocked(c.me.id, user.id)
                    && (user.name.toLowerCase().contains(key) || String.valueOf(user.id).equals(key))) {
                found.add(user);
            }
        }
        c.put("users", lite(c, c.page(found)));
    }

    private static List<Map<String, Object>> lite(Call c, List<User> users) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (User user : users) {
            list.add(Views.lite(c, user));
        }
        return list;
    }
}
