/*
 * List item with an icon, a name and a new flag; the share id given to ShareModel is always 0.
 */
package com.melnotra.melnotra_zh.model;

/**
 * 动作列表项，isNew 时显示红点
 */
public class ActionModel extends ShareModel {

    private boolean isNew;

    public ActionModel(int logoInt, String name, boolean isNew) {
        super(logoInt, name, 0);
        this.isNew = isNew;
    }

    public boolean isNew() {
        return isNew;
    }
}
