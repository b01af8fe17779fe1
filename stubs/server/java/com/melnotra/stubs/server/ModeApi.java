package com.melnotra.stubs.server;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 玩法模式（保存、列表与筛选、点赞/收藏/发布/改名/删除/播放）、编辑器片段、单人游玩记录
 */
final class ModeApi {

    private final Store mStore;
    private final RefData mRef;

    ModeApi(Api api) {
        mStore = api.store;
        mRef = api.ref;
        api.on("playModeSave", this::playModeSave);
        api.on("playModeList", this::playModeList);
        api.on("playModeAction", this::playModeAction);
        api.on("playModeBlock", this::playModeBlock);
        api.on("setPlayLogs", this::setPlayLogs);
        api.on("playLogs", this::playLogs);
    }

    /** id 为空新建（未发布），否则改自己的 */
    private void playModeSave(Call c) {
        String name = c.text("name", "Please enter a mode name");
        String code = c.text("code", "No device connected");
        ModeData data;
        try {
            data = ModeData.parse(c.str("modeData"));
        } catch (IllegalArgumentException e) {
            throw Call.fail("badModeData", "The mode data is invalid");
        }
        PlayMode mode;
        if (c.opt("id") == null || c.opt("id").isEmpty()) {
            mode = new PlayMode(mStore.nextId("mode"), c.me.id, System.currentTimeMillis());
            mStore.modes.put(mode.id, mode);
        } else {
            mode = mode(c);
            if (mode.userId != c.me.id) throw Call.fail("forbidden", "You can only edit your own modes");
        }
        mode.name = name;
        mode.code = code;
        mode.setting = c.opt("setting") == null ? "" : c.opt("setting");
        mode.data = data;
        c.put("modeId", mode.id);
    }

    /** 别人未发布的模式看不到 */
    private PlayMode mode(Call c) {
        PlayMode mode = mStore.modes.get(c.num("id"));
        if (mode == null || mode.shared == 0 && mode.userId != c.me.id) throw Call.fail("modeNotFound", "The mode does not exist");
        return mode;
    }

    /**
     * type：my / collect（userId 的，默认自己）、new、top（已发布）、history（我播放过的）。带 filterOnlyThisProduct 时按它
     * 决定是否只要 code 这台设备的模式，不带时有 code 就按 code 筛
     */
    private void playModeList(Call c) {
        String type = c.str("type");
        int owner = c.num("userId", c.me.id);
        int me = c.me.id;
        List<PlayMode> list = new ArrayList<>();
        for (PlayMode m : mStore.modes.values()) {
            boolean in = switch (type) {
                case "my" -> m.userId == owner;
                case "collect" -> m.collects.contains(owner);
                case "new", "top" -> m.shared == 1;
                case "history" -> m.played.containsKey(me);
                default -> throw Call.fail("badRequest", "Unknown type " + type);
            };
            if (in && (m.shared == 1 || m.userId == me) && !mStore.blocked(me, m.userId)) list.add(m);
        }
        Comparator<PlayMode> newest = Comparator.comparingInt(m -> -m.id);
        list.sort(switch (type) {
            case "top" -> Comparator.<PlayMode>comparingInt(m -> -m.playCount).thenComparingInt(m -> -m.likes.size()).thenComparing(newest);
            case "history" -> Comparator.comparingLong(m -> -m.played.get(me));
            default -> newest;
        });
        filter(c, list);
        c.put("totalCount", String.valueOf(list.size()));
        List<Map<String, Object>> views = new ArrayList<>();
        for (PlayMode m : c.cursor(list)) {
            views.add(view(c, m));
        }
        c.put("playModes", views);
    }

    private void filter(Call c, List<PlayMode> list) {
        String code = c.opt("code");
        String only = c.opt("filterOnlyThisProduct");
        if (code != null && (only != null ? "1".equals(only) : !code.isEmpty())) list.removeIf(m -> !m.code.equals(code));
        String name = c.opt("filterModeNmae");
        if (name != null && !name.trim().isEmpty()) list.removeIf(m -> !m.name.toLowerCase().contains(name.trim().toLowerCase()));
        long[] seconds = range(c.opt("filterModeTime"));
        list.removeIf(m -> m.data.durationMs / 1000.0 < seconds[0] || m.data.durationMs / 1000.0 > seconds[1]);
        int speed = c.num("filterModeSpeed", 100);
        if (speed < 100) list.removeIf(m -> m.data.maxSpeed > speed);
        long[] plays = range(c.opt("filterModePlayCount"));
        list.removeIf(m -> m.playCount < plays[0] || m.playCount > plays[1]);
        String published = c.opt("filterPublishDate");
        int days = "24Hour".equals(published) ? 1 : "3Day".equals(published) ? 3 : "1Week".equals(published) ? 7 : 0;
        long since = System.currentTimeMillis() - days * 86_400_000L;
        if (days > 0) list.removeIf(m -> m.date < since);
        if (sort(c, "sortModeTime") != 0) list.sort(Comparator.comparingLong(m -> sort(c, "sortModeTime") * m.data.durationMs));
        if (sort(c, "sortPlayCount") != 0) list.sort(Comparator.comparingLong(m -> sort(c, "sortPlayCount") * m.playCount));
    }

    /** "a-b"，缺的一端不限 */
    private static long[] range(String text) {
        long[] range = {0, Long.MAX_VALUE};
        String[] ends = text == null ? new String[0] : text.split("-", -1);
        for (int i = 0; i < Math.min(2, ends.length); i++) {
            if (ends[i].trim().matches("\\d{1,9}")) range[i] = Long.parseLong(ends[i].trim());
        }
        return range;
    }

    private static int sort(Call c, String key) {
        return "up".equals(c.opt(key)) ? 1 : "down".equals(c.opt(key)) ? -1 : 0;
    }

    private Map<String, Object> view(Call c, PlayMode m) {
        User author = mStore.users.get(m.userId);
        return Json.o("modeId", m.id, "modeName", m.name, "code", m.code, "productLogo", mRef.str(mRef.product(m.code), "logo"),
                "createDate", Views.date(m.date), "playCount", String.valueOf(m.playCount),
                "likeCount", String.valueOf(m.likes.size()), "liked", m.likes.contains(c.me.id) ? 1 : 0,
                "collectCount", String.valueOf(m.collects.size()), "collected", m.collects.contains(c.me.id) ? 1 : 0,
                "shared", m.shared, "modeData", m.data.segments, "modePoints", m.data.points, "modeSetting", m.setting,
                "modeTime", Views.duration(m.data.durationMs), "userId", author.id, "userKing", author.king,
                "gradeIcon", author.gradeIcon, "userName", author.name, "userGender", author.gender,
                "userHeadIcon", author.headIcon, "isFollow", mStore.follows(c.me.id, author.id) ? 1 : 0,
                "playTime", m.data.durationMs / 1000f);
    }

    private void playModeAction(Call c) {
        PlayMode m = mode(c);
        boolean owner = m.userId == c.me.id;
        String action = c.str("action");
        switch (action) {
            case "like" -> m.likes.add(c.me.id);
            case "unlike" -> m.likes.remove(c.me.id);
            case "collect" -> m.collects.add(c.me.id);
            case "uncollect" -> m.collects.remove(c.me.id);
            case "share" -> m.shared = owned(owner, 1);
            case "rename" -> m.name = owned(owner, c.text("name", "Please enter a mode name"));
            case "del" -> mStore.modes.remove(owned(owner, m.id));
            case "report" -> mStore.complaints.add(Json.o("userId", c.me.id, "id", m.id, "type", "playMode", "reason", "report",
                    "content", "", "date", Views.date(System.currentTimeMillis())));
            case "play" -> {
                m.playCount++;
                m.played.put(c.me.id, System.currentTimeMillis());
            }
            default -> throw Call.fail("badRequest", "Unknown action " + action);
        }
        c.put("likeCount", String.valueOf(m.likes.size()));
        c.put("collectCount", String.valueOf(m.collects.size()));
    }

    private static <T> T owned(boolean owner, T value) {
        if (!owner) throw Call.fail("forbidden", "You can only change your own modes");
        return value;
    }

    /** 编辑器片段（参考数据），blockId 从 1 起 */
    private void playModeBlock(Call c) {
        JsonArray blocks = mRef.arr("modeBlocks");
        List<Map<String, Object>> all = new ArrayList<>();
        for (int i = 0; i < blocks.size(); i++) {
            ModeData data = ModeData.parse(blocks.get(i).getAsString());
            all.add(Json.o("blockId", i + 1, "blockData", data.points, "blockTime", data.durationMs / 1000.0));
        }
        c.put("modeBlocks", c.cursor(all));
    }

    /**
     * 单人游玩心跳（gameOver=0，约每 60 秒）与结束（gameOver=1）。同一设备 3 分钟内有心跳的记录接着算，否则开新记录；
     * 用户关了 playLogs 时不记
     */
    private void setPlayLogs(Call c) {
        String productId = c.text("productId", "Missing productId");
        long now = System.currentTimeMillis();
        c.put("overMsg", "");
        if (c.me.settings.get("playLogs") == 0) return;
        PlayLog log = null;
        for (PlayLog l : mStore.playLogs) {
            if (l.userId == c.me.id && l.productId.equals(productId) && !l.closed && now - l.last < 180_000) log = l;
        }
        if (log == null) {
            log = new PlayLog(c.me.id, productId, now);
            mStore.playLogs.add(log);
        }
        log.last = now;
        log.closed = c.num("gameOver", 0) == 1;
        c.out.putAll(view(log));
    }

    private Map<String, Object> view(PlayLog log) {
        return Json.o("playDate", Views.date(log.start), "playLong", Views.duration(log.last - log.start),
                "productId", log.productId, "productLogo", mRef.str(mRef.product(log.productId), "logo"));
    }

    private void playLogs(Call c) {
        List<PlayLog> mine = new ArrayList<>();
        for (PlayLog log : mStore.playLogs) {
            if (log.userId == c.me.id) mine.add(0, log);
        }
        c.put("totalCount", String.valueOf(mine.size()));
        List<Map<String, Object>> views = new ArrayList<>();
        for (PlayLog log : c.cursor(mine)) {
            views.add(view(log));
        }
        c.put("playLogs", views);
    }
}
