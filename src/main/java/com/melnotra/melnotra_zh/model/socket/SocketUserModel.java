/*
 * Describes a user shown in the lobby or a room. Server-supplied fields are read-only. captain,
 * isFollow and followStatus have setters, so the local list can mark captain changes and pending
 * follow requests without a new message.
 */
package com.melnotra.melnotra_zh.model.socket;

/**
 * 在线玩（大厅/房间）socket 用户
 */
public class SocketUserModel {
    private int userId;
    private String userName;
    private String userHeadIcon;
    /**
     * Stored as a String, not an int, so compare it with equals against "1" or "2", not with == or
     * numeric checks.
     */
    private String userGender;//1 男 2 跨性别
    private int king;
    private int captain;//是否房间队长
    private int isFollow;//我是否关注
    private int followStatus;//本地：关注请求中
    /**
     * userFans and userFocus are read-only and are not changed by setIsFollow. A caller that flips
     * isFollow and shows these counts must adjust the display itself.
     */
    private int userFans;
    private int userFocus;

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserHeadIcon() {
        return userHeadIcon;
    }

    public String getUserGender() {
        return userGender;
    }

    public int getKing() {
        return king;
    }

    public int getCaptain() {
        return captain;
    }

    public void setCaptain(int captain) {
        this.captain = captain;
    }

    public int getIsFollow() {
        return isFollow;
    }

    public void setIsFollow(int isFollow) {
        this.isFollow = isFollow;
    }

    public int getFollowStatus() {
        return followStatus;
    }

    public void setFollowStatus(int followStatus) {
        this.followStatus = followStatus;
    }

    public int getUserFans() {
        return userFans;
    }

    public int getUserFocus() {
        return userFocus;
    }
}
