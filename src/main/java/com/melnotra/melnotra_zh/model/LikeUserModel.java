/*
 * Paged list of users who liked a comment. Its User names its fields with a user prefix, except
 * gradeIcon, so it is a separate type from FansFocusModel.User and the two are not
 * interchangeable.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

/**
 * 评论点赞的用户列表
 */
public class LikeUserModel extends HttpModel {

    private int page;
    private int totalPage;
    private User[] users;

    public int getPage() {
        return page;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public User[] getUsers() {
        return users;
    }

    /**
     * All fields are read-only; they keep whatever was loaded, with ints at 0 and strings at null
     * when absent.
     */
    public static class User {
        private int userId;
        private String userName;
        private String userHeadIcon;
        private int userKing;
        private String gradeIcon;
        private int userGender;

        public int getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getUserHeadIcon() {
            return userHeadIcon;
        }

        public int getUserKing() {
            return userKing;
        }

        public String getGradeIcon() {
            return gradeIcon;
        }

        public int getUserGender() {
            return userGender;
        }
    }
}
