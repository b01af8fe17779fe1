/*
 * One class covers every online-play socket message, both lobby user and room updates and chat.
 * Fields a message does not carry keep their defaults: 0 for ints and null for arrays and strings.
 * Callers must therefore null-check users, rooms, delUser and delRoom before use.
 */
package com.melnotra.melnotra_zh.model.socket;

/**
 * 在线玩 socket 消息：大厅用户/房间增删（worldUsers/worldRooms）与聊天（worldMessage/roomMessage）
 */
public class PlayLineSocketModel {
    private int home;//1 清空本地列表
    private SocketUserModel[] users;
    /**
     * Holds bare int ids rather than SocketUserModel objects, so entries are removed by comparing
     * ids; delRoom does the same for rooms.
     */
    private int[] delUser;
    private SocketRoomModel[] rooms;
    private int[] delRoom;
    /**
     * userId, userName and message are the only fields with setters, so a chat message can be
     * built locally from these three.
     */
    private int userId;
    private String userName;
    private String message;

    public int getHome() {
        return home;
    }

    public SocketUserModel[] getUsers() {
        return users;
    }

    public int[] getDelUser() {
        return delUser;
    }

    public SocketRoomModel[] getRooms() {
        return rooms;
    }

    public int[] getDelRoom() {
        return delRoom;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
