/*
 * Chat function entry: the icon is stored as ShareModel's logo, the share id is always 0, and type
 * identifies the action.
 */
package com.melnotra.melnotra_zh.model;

/**
 * 聊天页更多功能列表项，点击时把 type 回调给 ChatActivity
 */
public class ChatFunModel extends ShareModel {

    private String type;

    public ChatFunModel(int icon, String name, String type) {
        super(icon, name, 0);
        this.type = type;
    }

    /**
     * Reads the same value as getLogoInt.
     */
    public int getIcon() {
        return getLogoInt();
    }

    public String getType() {
        return type;
    }
}
