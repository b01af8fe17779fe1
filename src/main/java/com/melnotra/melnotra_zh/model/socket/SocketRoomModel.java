/*
 * A read-only room entry in the online-play lobby. userName and userHeadIcon describe the room
 * owner, not the viewer.
 */
package com.melnotra.melnotra_zh.model.socket;

/**
 * 在线玩房间；userName/userHeadIcon 为房主
 */
public class SocketRoomModel {
    private int roomId;
    private String roomName;
    private int isPublic;//1 公开 0 需申请
    /**
     * Kept as two separate values; nothing here checks that userCount stays at or below userLimit
     * or marks a room as full.
     */
    private int userCount;
    private int userLimit;
    private String userName;
    private String userHeadIcon;

    public int getRoomId() {
        return roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public int getIsPublic() {
        return isPublic;
    }

    public int getUserCount() {
        return userCount;
    }

    public int getUserLimit() {
        return userLimit;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserHeadIcon() {
        return userHeadIcon;
    }
}
