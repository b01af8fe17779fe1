/*
 * Holds one page of first-level comments on a topic. page and totalPage give the paging position,
 * and reviews carries the entries. Each Review holds the author's details, the text, the date and
 * like and reply counts. The outer class has only getters, while Review also has setters, so a
 * caller can change an entry in place, for example its likeed flag or likeCount.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

/**
 * 话题的一级评论列表（topicReviews）
 */
public class TopicReviewModel extends HttpModel {
    private int page;
    private int totalPage;
    /**
     * Never assigned in the shown code, so it stays null unless something outside these methods
     * fills it; check it before iterating.
     */
    private Review[] reviews;

    public int getPage() {
        return page;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public Review[] getReviews() {
        return reviews;
    }

    /**
     * Review is an inner (non-static) class, so creating one needs an enclosing TopicReviewModel
     * instance.
     */
    public class Review {
        /**
         * id and userId are boxed Integer, unlike the int counters, so they can be null; unboxing
         * a null throws NullPointerException.
         */
        private Integer id;
        private Integer userId;
        private String userName;
        private String userHeadIcon;
        private int userKing;
        private String gradeIcon;
        private int userGender;
        private String content;
        private String createDate;
        private int likeCount;
        /**
         * An int flag kept apart from likeCount, so changing one through its setter leaves the
         * other as it was.
         */
        private int likeed;//是否已点赞
        private int replyCount;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public Integer getUserId() {
            return userId;
        }

        public void setUserId(Integer userId) {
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

        public int getUserKing() {
            return userKing;
        }

        public void setUserKing(int userKing) {
            this.userKing = userKing;
        }

        public String getGradeIcon() {
            return gradeIcon;
        }

        public void setUserGender(int userGender) {
            this.userGender = userGender;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getCreateDate() {
            return createDate;
        }

        public void setCreateDate(String createDate) {
            this.createDate = createDate;
        }

        public int getLikeCount() {
            return likeCount;
        }

        public void setLikeCount(int likeCount) {
            this.likeCount = likeCount;
        }

        public int getLikeed() {
            return likeed;
        }

        public void setLikeed(int likeed) {
            this.likeed = likeed;
        }

        public int getReplyCount() {
            return replyCount;
        }

        public void setReplyCount(int replyCount) {
            this.replyCount = replyCount;
        }
    }
}
