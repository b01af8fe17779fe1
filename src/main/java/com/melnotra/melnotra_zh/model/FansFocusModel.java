/*
 * Paged response for fan or follow lists: page, totalPage and totalCount describe the paging, and
 * users holds one row per person. User is extended by BlackModel.User. Its setters let a row's
 * follow state be changed locally without a new response.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

public class FansFocusModel extends HttpModel {

    private int page;
    private int totalPage;
    private int totalCount;
    private User[] users;

    public int getPage() {
        return page;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public User[] getUsers() {
        return users;
    }

    /**
     * 列表用户，UserSearchModel.User / BlackModel.User 也用它
     */
    public static class User {
        private int userId;
        private String name;
        private String headIcon;
        private int king;
        private String gradeIcon;
        private int gender;
        /**
         * Has no setter, so it keeps the value loaded into it.
         */
        private int online;
        private int isField;//粉丝列表：1我已回关
        private int follow;//关注列表：当前关注状态
        private int followStatus;//1关注请求中

        /**
         * Every User field except online has a setter, so a row can be patched in place.
         */
        public int getUserId() {
            return userId;
        }

        public void setUserId(int userId) {
            this.userId = userId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getHeadIcon() {
            return headIcon;
        }

        public void setHeadIcon(String headIcon) {
            this.headIcon = headIcon;
        }

        public int getKing() {
            return king;
        }

        public void setKing(int king) {
            this.king = king;
        }

        public String getGradeIcon() {
            return gradeIcon;
        }

        public void setGradeIcon(String gradeIcon) {
            this.gradeIcon = gradeIcon;
        }

        public int getGender() {
            return gender;
        }

        public void setGender(int gender) {
            this.gender = gender;
        }

        public int getOnline() {
            return online;
        }

        public int getIsField() {
            return isField;
        }

        public void setIsField(int isField) {
            this.isField = isField;
        }

        /**
         * The getter for this field is IsFollow, not getFollow.
         */
        public void setFollow(int follow) {
            this.follow = follow;
        }

        public int getFollowStatus() {
            return followStatus;
        }

        public void setFollowStatus(int followStatus) {
            this.followStatus = followStatus;
        }

        /**
         * Returns the follow field written by setFollow.
         */
        public int IsFollow() {
            return follow;
        }
    }
}
