/*
 * Response holding the blacklist, where each user carries every FansFocusModel.User field plus a
 * local checked flag.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

/**
 * 黑名单（getUserBlackList）
 */
public class BlackModel extends HttpModel {

    private User[] users;

    public User[] getUsers() {
        return users;
    }

    /**
     * Adds only checked, an int that stays 0 until setChecked is called.
     */
    public static class User extends FansFocusModel.User {
        private int checked;//本地选中状态

        public int getChecked() {
            return checked;
        }

        public void setChecked(int checked) {
            this.checked = checked;
        }
    }
}
