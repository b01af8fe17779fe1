/*
 * Describes a room: the owner's id, name and icon, a member count and follow value, the member
 * list as RoomInfoUserModel entries, and a Play block with the current playback settings. Values
 * flow in only through setters and out through getters, and the nested classes hold no logic.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

import java.util.Arrays;

public class LineRoomInfoModel extends HttpModel {

    private String userId;
    private String userName;
    private String userHeadIcon;
    /**
     * userCount is stored separately from user, so nothing here keeps it equal to user.length, and
     * either one may be 0 or null on its own.
     */
    private int userCount;//成员数
    /**
     * This is an int, not a boolean, so readers compare it against the numeric values the response
     * uses.
     */
    private int isFollow;//是否关注
    private RoomInfoUserModel[] user;//所有成员
    private Play play;//当前播放

    @Override
    public String toString() {
        return "LineRoomInfoModel{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", userHeadIcon='" + userHeadIcon + '\'' +
                ", userCount=" + userCount +
                ", isFollow=" + isFollow +
                ", user=" + Arrays.toString(user) +
                '}';
    }

    public int getIsFollow() {
        return isFollow;
    }

    public void setIsFollow(int isFollow) {
        this.isFollow = isFollow;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserHeadIcon() {
        return userHeadIcon;
    }

    public void setUserHeadIcon(String userHeadIcon) {
        this.userHeadIcon = userHeadIcon;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public RoomInfoUserModel[] getUser() {
        return user;
    }

    public void setUser(RoomInfoUserModel[] user) {
        this.user = user;
    }

    public Play getPlay() {
        return play;
    }

    public void setPlay(Play play) {
        this.play = play;
    }

    /**
     * One member entry. captain is a per-member int, and the entry repeats the userId, userName
     * and userHeadIcon fields that the owner has.
     */
    public class RoomInfoUserModel {
        private int captain;
        private String userId;
        private String userName;
        private String userHeadIcon;

        @Override
        public String toString() {
            return "RoomInfoUserModel{" +
                    "captain=" + captain +
                    ", userId='" + userId + '\'' +
                    ", userName='" + userName + '\'' +
                    ", userHeadIcon='" + userHeadIcon + '\'' +
                    '}';
        }

        public int getCaptain() {
            return captain;
        }

        public void setCaptain(int captain) {
            this.captain = captain;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getUserHeadIcon() {
            return userHeadIcon;
        }

        public void setUserHeadIcon(String userHeadIcon) {
            this.userHeadIcon = userHeadIcon;
        }
    }

    /**
     * Holds the current playback settings: mode with its modeData, modePoints and modeTime
     * strings, the modeStop, speed and vspeed ints, and playTime as a float. It has no toString of
     * its own, so printing it shows Object's default class name and hash.
     */
    public class Play {
        private int mode;
        private String modeData;
        private String modePoints;
        /**
         * modeTime is kept as text while playTime is a float, so the two must be converted before
         * they can be compared.
         */
        private String modeTime;//时间
        private int modeStop;
        private int speed;
        private int vspeed;
        private float playTime;//当前时间

        public int getModeStop() {
            return modeStop;
        }

        public void setModeStop(int modeStop) {
            this.modeStop = modeStop;
        }

        public int getSpeed() {
            return speed;
        }

        public void setSpeed(int speed) {
            this.speed = speed;
        }

        public int getVspeed() {
            return vspeed;
        }

        public void setVspeed(int vspeed) {
            this.vspeed = vspeed;
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public String getModeData() {
            return modeData;
        }

        public void setModeData(String modeData) {
            this.modeData = modeData;
        }

        public String getModePoints() {
            return modePoints;
        }

        public void setModePoints(String modePoints) {
            this.modePoints = modePoints;
        }

        public String getModeTime() {
            return modeTime;
        }

        public void setModeTime(String modeTime) {
            this.modeTime = modeTime;
        }

        public float getPlayTime() {
            return playTime;
        }

        public void setPlayTime(float playTime) {
            this.playTime = playTime;
        }
    }

}
