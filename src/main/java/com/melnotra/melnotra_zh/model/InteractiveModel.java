/*
 * Paged list of interaction notices. Each Interactive identifies who acted and carries two mutable
 * flags, followed and status, so a row's follow state can change without reloading the page. Every
 * other Interactive field has only a getter.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

/**
 * 互动消息（关注、点赞、评论等）
 */
public class InteractiveModel extends HttpModel {

    private int page;
    private int totalPage;
    private Interactive[] interactive;//新的在前

    public int getPage() {
        return page;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public Interactive[] getInteractive() {
        return interactive;
    }

    /**
     * A notice carries both id and userId, which are separate values; use userId to act on the
     * person.
     */
    public static class Interactive {
        private int id;
        private int userId;
        private int followed;//1已回关
        private int status;//1关注请求中
        private String name;//发起互动的人
        private String headIcon;
        private int king;
        private String gradeIcon;
        private int gender;

        public int getId() {
            return id;
        }

        public int getUserId() {
            return userId;
        }

        public String getName() {
            return name;
        }

        public String getHeadIcon() {
            return headIcon;
        }

        public int getKing() {
            return king;
        }

        public String getGradeIcon() {
            return gradeIcon;
        }

        public int getGender() {
            return gender;
        }

        public int getFollowed() {
            return followed;
        }

        /**
         * Only followed and status have setters; every other field keeps its loaded value, with
         * ints at 0 and strings at null when absent.
         */
        public void setFollowed(int followed) {
            this.followed = followed;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
