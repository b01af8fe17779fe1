/*
 * Immutable list item made of an icon resource id, a name and a share id, all set in the
 * constructor and read through getters. ActionModel and ChatFunModel both pass 0 as the share id.
 */
package com.melnotra.melnotra_zh.model;

/**
 * 分享/功能列表项：图标、名称、id；ActionModel、ChatFunModel 在此基础上扩展
 */
public class ShareModel {

    private int logoInt;//图标资源id
    private String name;
    private int shareId;

    public ShareModel(int logoInt, String name, int shareId) {
        this.logoInt = logoInt;
        this.name = name;
        this.shareId = shareId;
    }

    public int getLogoInt() {
        return logoInt;
    }

    public String getName() {
        return name;
    }

    public int getShareId() {
        return shareId;
    }
}
