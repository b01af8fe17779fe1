package com.melnotra.stubs.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

/**
 * 主 socket 上的在线联机：大厅（onlinePlay 连上的用户、世界聊天、房间列表）与房间（创建、进入与私密房间的申请、邀请、踢人、
 * 队长、房间聊天、队长拖动的速度与放的模式发给其他成员、退出与房主关闭）。房间的变化推给大厅，成员的变化推 roomInfo。
 * 断线的成员在房间里保留 GRACE_MS，期间重连时 onlinePlay 带回 userRoomId，app 自己再进房间
 */
final class LinePlay {

    static final long GRACE_MS = 60_000;
    /** 与远程控制共用的 action：不在大厅的连接发来时不理 */
    private static final Set<String> SHARED = Set.of("setSpeed", "setStrokeType");

    /** 一个房间；队长默认是房主 */
    private static final class Room {
        final int id;
        final String name;
        final int ownerId;
        final int isPublic;
        final int userLimit;
        int captainId;
        final List<Integer> members = new ArrayList<>();
        final Set<Integer> applicants = new LinkedHashSet<>();
        final Set<Integer> invited = new HashSet<>();
        /** 队长拖动或放过模式后才有 play */
        boolean played;
        int speed;
        int vspeed;
        /** 正在放的模式，队长拖动后为 null */
        PlayMode mode;
        int modeStop;
        /** playSince 时放到的秒数 */
        float playTime;
        long playSince;

        Room(int id, String name, int ownerId, int isPublic, int userLimit) {
            this.id = id;
            this.name = name;
            this.ownerId = ownerId;
            this.isPublic = isPublic;
            this.userLimit = userLimit;
            this.captainId = ownerId;
        }
    }

    private interface LineAction {
        void handle(User me, JsonObject frame);
    }

    private final Store mStore;
    /** 大厅：用户 id → 他的联机连接 */
    private final Map<Integer, MainSocket.Peer> mHall = new LinkedHashMap<>();
    private final Map<Integer, Room> mRooms = new LinkedHashMap<>();
    /** 断线时还在房间里的用户 → 断线时间 */
    private final Map<Integer, Long> mGone = new HashMap<>();

    LinePlay(MainSocket socket) {
        mStore = socket.store;
        socket.on("onlinePlay", this::onlinePlay);
        on(socket, "worldUsers", this::worldUsers);
        on(socket, "worldRooms", this::worldRooms);
        on(socket, "worldMessage", this::worldMessage);
        on(socket, "createRoom", this::createRoom);
        on(socket, "enterRoom", this::enterRoom);
        on(socket, "agreeUserRoom", this::agreeUserRoom);
        on(socket, "inviteUserRoom", this::inviteUserRoom);
        on(socket, "removeUserRoom", this::removeUserRoom);
        on(socket, "roomCaptain", this::roomCaptain);
        on(socket, "exitRoom", this::exitRoom);
        on(socket, "roomUser", this::roomUser);
        on(socket, "hallUser", this::hallUser);
        on(socket, "roomMessage", this::roomMessage);
        on(socket, "roomSetMode", this::roomSetMode);
        on(socket, "roomStopMode", this::roomStopMode);
        on(socket, "setSpeed", this::captainDrag);
        on(socket, "setStrokeType", this::captainDrag);
        socket.onLeave(this::leave);
    }

    /** 要先 onlinePlay 进了大厅的 action */
    private void on(MainSocket socket, String action, LineAction handler) {
        socket.on(action, (peer, frame) -> {
            expire();
            if (peer.user == null || mHall.get(peer.user.id) != peer) {
                if (SHARED.contains(action)) return;
                throw Call.fail("notOnline", "Please enter the games lobby first");
            }
            handler.handle(peer.user, frame);
        });
    }

    /** 语音 socket 用：同一房间里的其他成员 */
    List<Integer> roommates(int userId) {
        expire();
        Room room = roomOf(userId);
        List<Integer> list = room == null ? new ArrayList<>() : new ArrayList<>(room.members);
        list.remove(Integer.valueOf(userId));
        return list;
    }

    private void onlinePlay(MainSocket.Peer peer, JsonObject frame) {
        expire();
        User me = peer.user;
        MainSocket.Peer old = mHall.put(me.id, peer);
        mGone.remove(me.id);
        Room room = roomOf(me.id);
        peer.send(Json.o("success", 1, "action", "onlinePlay", "userNum", mHall.size(), "new", 1, "room", rooms(),
                "userRoomId", room == null ? 0 : room.id));
        if (old == null) {
            toHall(me.id, viewer -> worldUsers(0, List.of(user(me, viewer, null)), List.of()));
        }
    }

    /** new 为 true 时整份列表（home 1），否则没有更多 */
    private static boolean isNew(JsonObject frame) {
        String value = RefData.str(frame, "new");
        return value.equals("true") || value.equals("1");
    }

    private void worldUsers(User me, JsonObject frame) {
        List<Map<String, Object>> users = new ArrayList<>();
        if (isNew(frame)) {
            for (int id : mHall.keySet()) {
                users.add(user(mStore.users.get(id), me.id, null));
            }
        }
        send(me.id, worldUsers(isNew(frame) ? 1 : 0, users, List.of()));
    }

    private Map<String, Object> worldUsers(int home, List<Map<String, Object>> users, List<Integer> delUser) {
        return Json.o("success", 1, "action", "worldUsers", "home", home, "users", users, "delUser", delUser, "userNum", mHall.size());
    }

    private void worldRooms(User me, JsonObject frame) {
        send(me.id, Json.o("success", 1, "action", "worldRooms", "home", isNew(frame) ? 1 : 0,
                "rooms", isNew(frame) ? rooms() : List.of(), "delRoom", List.of()));
    }

    private void worldMessage(User me, JsonObject frame) {
        Map<String, Object> out = Json.o("success", 1, "action", "worldMessage", "userId", me.id, "userName", me.name,
                "message", RefData.str(frame, "message"));
        toHall(0, viewer -> out);
    }

    private void createRoom(User me, JsonObject frame) {
        String name = RefData.str(frame, "roomName").trim();
        int limit = MainSocket.num(frame, "userLimit");
        if (name.isEmpty()) throw Call.fail("roomNameEmpty", "Please enter a room name");
        if (limit < 2 || limit > 5) throw Call.fail("badUserLimit", "A room holds 2 to 5 users");
        Room old = roomOf(me.id);
        if (old != null) leaveRoom(old, me.id);
        Room room = new Room(mStore.nextId("room"), name, me.id, MainSocket.num(frame, "isPublic") == 0 ? 0 : 1, limit);
        mRooms.put(room.id, room);
        send(me.id, Json.o("success", 1, "action", "createRoom", "roomId", room.id, "isPublic", room.isPublic));
        join(room, me);
    }

    /** 公开房间、受邀或房主直接进，私密房间先申请，由队长同意 */
    private void enterRoom(User me, JsonObject frame) {
        Room room = mRooms.get(MainSocket.num(frame, "roomId"));
        if (room == null) throw Call.fail("roomNotFound", "The room does not exist");
        if (!room.members.contains(me.id) && room.members.size() >= room.userLimit) {
            throw Call.fail("roomFull", "The room is full");
        }
        if (room.members.contains(me.id) || room.isPublic == 1 || room.invited.contains(me.id) || room.ownerId == me.id) {
            join(room, me);
            return;
        }
        room.applicants.add(me.id);
        send(me.id, Json.o("success", 1, "action", "enterRoomWait"));
        send(room.captainId, Json.o("success", 1, "action", "enterRoomApply", "userId", me.id, "userName", me.name));
    }

    private void join(Room room, User user) {
        Room old = roomOf(user.id);
        if (old != null && old != room) leaveRoom(old, user.id);
        if (!room.members.contains(user.id)) room.members.add(user.id);
        room.applicants.remove(user.id);
        room.invited.remove(user.id);
        send(user.id, Json.o("success", 1, "action", "enterRoom", "roomId", room.id, "isPublic", room.isPublic,
                "userId", user.id, "welcomeMsg", "[" + user.name + "] entered " + room.name));
        roomInfo(room);
        roomChanged(room);
    }

    private void agreeUserRoom(User me, JsonObject frame) {
        Room room = captainsRoom(me);
        int id = MainSocket.num(frame, "userId");
        if (!room.applicants.contains(id)) throw Call.fail("noApplication", "This user has not applied to enter");
        if (room.members.size() >= room.userLimit) throw Call.fail("roomFull", "The room is full");
        join(room, mStore.users.get(id));
    }

    private void inviteUserRoom(User me, JsonObject frame) {
        Room room = myRoom(me);
        int id = MainSocket.num(frame, "userId");
        if (!mHall.containsKey(id)) throw Call.fail("userOffline", "This user is not in the games lobby");
        room.invited.add(id);
        send(id, Json.o("success", 1, "action", "inviteUserRoom", "roomId", room.id, "userName", me.name));
    }

    /** 房主或队长把成员移出房间 */
    private void removeUserRoom(User me, JsonObject frame) {
        Room room = captainsRoom(me);
        int id = MainSocket.num(frame, "userId");
        if (!room.members.contains(id) || id == room.ownerId) throw Call.fail("notInRoom", "This user cannot be removed");
        room.members.remove(Integer.valueOf(id));
        if (room.captainId == id) room.captainId = room.ownerId;
        send(id, Json.o("success", 1, "action", "removeRoom"));
        roomInfo(room);
        roomChanged(room);
    }

    /** 房主或队长把队长交给某个成员，userId 为 0 时交回房主 */
    private void roomCaptain(User me, JsonObject frame) {
        Room room = captainsRoom(me);
        int id = MainSocket.num(frame, "userId");
        if (id != 0 && !room.members.contains(id)) throw Call.fail("notInRoom", "This user is not in the room");
        room.captainId = id == 0 ? room.ownerId : id;
        roomInfo(room);
    }

    private void exitRoom(User me, JsonObject frame) {
        Room room = roomOf(me.id);
        if (room == null) return;
        leaveRoom(room, me.id);
        send(me.id, Json.o("success", 1, "action", "exitRoom"));
    }

    /** 成员离开；房主离开时房间关闭 */
    private void leaveRoom(Room room, int id) {
        room.members.remove(Integer.valueOf(id));
        if (id == room.ownerId) {
            mRooms.remove(room.id);
            for (int member : room.members) {
                send(member, Json.o("success", 1, "action", "closeRoom"));
            }
            toHall(0, viewer -> Json.o("success", 1, "action", "worldRooms", "home", 0, "rooms", List.of(), "delRoom", List.of(room.id)));
            return;
        }
        if (room.captainId == id) room.captainId = room.ownerId;
        roomInfo(room);
        roomChanged(room);
    }

    private void roomUser(User me, JsonObject frame) {
        Room room = myRoom(me);
        List<Map<String, Object>> users = new ArrayList<>();
        for (int id : room.members) {
            users.add(user(mStore.users.get(id), me.id, room));
        }
        send(me.id, Json.o("success", 1, "action", "roomUser", "users", users));
    }

    /** 大厅里不在这个房间的用户（可邀请的人） */
    private void hallUser(User me, JsonObject frame) {
        Room room = myRoom(me);
        List<Map<String, Object>> users = new ArrayList<>();
        for (int id : mHall.keySet()) {
            if (!room.members.contains(id)) users.add(user(mStore.users.get(id), me.id, null));
        }
        send(me.id, Json.o("success", 1, "action", "hallUser", "users", users));
    }

    private void roomMessage(User me, JsonObject frame) {
        Room room = myRoom(me);
        Map<String, Object> out = Json.o("success", 1, "action", "roomMessage", "userId", me.id, "userName", me.name,
                "message", RefData.str(frame, "message"));
        for (int id : room.members) {
            send(id, out);
        }
    }

    /** 队长给全房间放一个保存的模式，playTime 为开始的秒数 */
    private void roomSetMode(User me, JsonObject frame) {
        Room room = captainsRoom(me);
        PlayMode mode = mStore.modes.get(MainSocket.num(frame, "modeId"));
        if (mode == null || mode.shared == 0 && mode.userId != me.id) throw Call.fail("modeNotFound", "The mode does not exist");
        String playTime = RefData.str(frame, "playTime");
        room.played = true;
        room.mode = mode;
        room.modeStop = 0;
        room.playTime = playTime.isEmpty() ? 0 : Float.parseFloat(playTime);
        room.playSince = System.currentTimeMillis();
        Map<String, Object> out = Json.o("success", 1, "action", "roomSetMode", "modeId", mode.id, "modeData", mode.data.segments,
                "modePoints", mode.data.points, "modeTime", Views.duration(mode.data.durationMs), "playTime", room.playTime);
        for (int id : room.members) {
            send(id, out);
        }
    }

    private void roomStopMode(User me, JsonObject frame) {
        Room room = captainsRoom(me);
        if (room.mode != null && room.modeStop == 0) {
            room.playTime = position(room);
            room.modeStop = 1;
        }
        for (int id : room.members) {
            send(id, Json.o("success", 1, "action", "roomStopMode"));
        }
    }

    /** 队长拖动速度/振动（或改加速度）：记下并发给其他成员，拖动会停掉正在放的模式；不是队长时不理 */
    private void captainDrag(User me, JsonObject frame) {
        Room room = roomOf(me.id);
        if (room == null || room.captainId != me.id) return;
        if (RefData.str(frame, "action").equals("setSpeed")) {
            room.played = true;
            room.mode = null;
            if (RefData.str(frame, "type").equals("V")) {
                room.vspeed = MainSocket.num(frame, "speed");
            } else {
                room.speed = MainSocket.num(frame, "speed");
            }
        }
        JsonObject out = frame.deepCopy();
        out.remove("token");
        out.addProperty("success", 1);
        for (int id : room.members) {
            if (id != me.id) send(id, out);
        }
    }

    private Room myRoom(User me) {
        Room room = roomOf(me.id);
        if (room == null) throw Call.fail("notInRoom", "You are not in a room");
        return room;
    }

    /** 房主也能做队长的事 */
    private Room captainsRoom(User me) {
        Room room = myRoom(me);
        if (room.captainId != me.id && room.ownerId != me.id) throw Call.fail("notCaptain", "Only the captain can do this");
        return room;
    }

    private Room roomOf(int userId) {
        for (Room room : mRooms.values()) {
            if (room.members.contains(userId)) return room;
        }
        return null;
    }

    /** close 或断线：离开大厅，房间成员身份保留 GRACE_MS */
    private void leave(MainSocket.Peer peer) {
        if (peer.user == null || mHall.get(peer.user.id) != peer) return;
        int id = peer.user.id;
        mHall.remove(id);
        if (roomOf(id) != null) mGone.put(id, System.currentTimeMillis());
        toHall(0, viewer -> worldUsers(0, List.of(), List.of(id)));
    }

    /** 断线超过 GRACE_MS 的成员离开房间 */
    private void expire() {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<Integer, Long>> it = mGone.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Long> gone = it.next();
            if (now - gone.getValue() <= GRACE_MS) continue;
            it.remove();
            Room room = roomOf(gone.getKey());
            if (room != null) leaveRoom(room, gone.getKey());
        }
    }

    private void send(int userId, Object frame) {
        MainSocket.Peer peer = mHall.get(userId);
        if (peer != null) peer.send(frame);
    }

    /** 发给大厅里除 except 外的每个人，帧按收的人生成 */
    private void toHall(int except, IntFunction<Object> frameFor) {
        for (Map.Entry<Integer, MainSocket.Peer> entry : new ArrayList<>(mHall.entrySet())) {
            if (entry.getKey() != except) entry.getValue().send(frameFor.apply(entry.getKey()));
        }
    }

    /** 成员变化后推给房间里每个人 */
    private void roomInfo(Room room) {
        User owner = mStore.users.get(room.ownerId);
        List<Map<String, Object>> users = new ArrayList<>();
        for (int id : room.members) {
            User u = mStore.users.get(id);
            users.add(Json.o("captain", room.captainId == id ? 1 : 0, "userId", String.valueOf(id), "userName", u.name,
                    "userHeadIcon", u.headIcon));
        }
        for (int id : room.members) {
            send(id, Json.o("success", 1, "action", "roomInfo", "userId", String.valueOf(owner.id), "userName", owner.name,
                    "userHeadIcon", owner.headIcon, "userCount", room.members.size(), "isFollow", mStore.follows(id, owner.id) ? 1 : 0,
                    "user", users, "play", play(room)));
        }
    }

    /** 房间人数等变了：大厅列表按 id 删掉旧的再加上新的 */
    private void roomChanged(Room room) {
        Map<String, Object> out = Json.o("success", 1, "action", "worldRooms", "home", 0, "rooms", List.of(room(room)),
                "delRoom", List.of(room.id));
        toHall(0, viewer -> out);
    }

    private Map<String, Object> play(Room room) {
        if (!room.played) return null;
        PlayMode mode = room.mode;
        return Json.o("mode", mode == null ? 0 : mode.id, "modeData", mode == null ? "" : mode.data.segments,
                "modePoints", mode == null ? "" : mode.data.points, "modeTime", mode == null ? "" : Views.duration(mode.data.durationMs),
                "modeStop", room.modeStop, "speed", room.speed, "vspeed", room.vspeed, "playTime", position(room));
    }

    /** 模式循环播放，现在放到的秒数 */
    private static float position(Room room) {
        if (room.mode == null) return 0;
        float seconds = room.playTime + (room.modeStop == 1 ? 0 : (System.currentTimeMillis() - room.playSince) / 1000f);
        return seconds % Math.max(0.1f, room.mode.data.durationMs / 1000f);
    }

    private List<Map<String, Object>> rooms() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Room room : mRooms.values()) {
            list.add(room(room));
        }
        return list;
    }

    /** SocketRoomModel：名字和头像是房主的 */
    private Map<String, Object> room(Room room) {
        User owner = mStore.users.get(room.ownerId);
        return Json.o("roomId", room.id, "roomName", room.name, "isPublic", room.isPublic, "userCount", room.members.size(),
                "userLimit", room.userLimit, "userName", owner.name, "userHeadIcon", owner.headIcon);
    }

    /** 联机列表里的用户；isFollow 为看的人是否关注了他，captain 只在房间成员列表里有意义 */
    private Map<String, Object> user(User u, int viewer, Room room) {
        return Json.o("userId", u.id, "userName", u.name, "userHeadIcon", u.headIcon, "userGender", String.valueOf(u.gender),
                "king", u.king, "captain", room != null && room.captainId == u.id ? 1 : 0, "isFollow", mStore.follows(viewer, u.id) ? 1 : 0,
                "userFans", mStore.fans(u.id).size(), "userFocus", mStore.focus(u.id).size());
    }
}
