/*
 * Comment detail response holding the main comment's author and text, its like count and flag, a
 * short list of likers, and all replies. Review extends Reply, and each Review may point to the
 * Reply it answered, so a thread is flat with at most one quoted level. Both the main comment and
 * each reply have setters for the like count and like flag, so these can be changed locally.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

/**
 * 评论详情（topicReviewDetails）：主评论、点赞用户与全部回复
 */
public class ReviewDetailsModel extends HttpModel {
    /**
     * The boxed ids are null when missing, while the int fields default to 0.
     */
    private Integer id;
    private Integer topicId;
    private String topicTitle;
    private Integer userId;
    private String userName;
    private String userHeadIcon;
    private int userKing;
    private String gradeIcon;
    private String createDate;
    private String content;
    private int likeCount;
    private Integer likeed;//是否已点赞
    private String likeNote;//点赞说明文字
    private LikeUser[] likeUser;
    /**
     * Each entry is a Review; making one by hand needs an enclosing instance, as in model.new
     * Review().
     */
    private Review[] replys;

    public Integer getId() {
        return id;
    }

    public Integer getTopicId() {
        return topicId;
    }

    public String getTopicTitle() {
        return topicTitle;
    }

    public Integer getUserId() {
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

    public String getCreateDate() {
        return createDate;
    }

    public String getContent() {
        return content;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    /**
     * An Integer here but an int in Review, so the main comment's flag can be null when absent
     * while a reply's flag is 0.
     */
    public Integer getLikeed() {
        return likeed;
    }

    public void setLikeed(Integer likeed) {
        this.likeed = likeed;
    }

    public String getLikeNote() {
        return likeNote;
    }

    public LikeUser[] getLikeUser() {
        return likeUser;
    }

    public Review[] getReplys() {
        return replys;
    }

    /**
     * Carries only an avatar, king level and grade icon, with no user id or name.
     */
    public static class LikeUser {
        private String userHeadIcon;
        private int userKing;
        private String gradeIcon;

        public String getUserHeadIcon() {
            return userHeadIcon;
        }

        public int getUserKing() {
            return userKing;
        }

        public String getGradeIcon() {
            return gradeIcon;
        }
    }

    /**
     * 被回复的评论
     */
    public class Reply {
        /**
         * Reply and Review are inner classes, so each instance holds a hidden reference to an
         * enclosing ReviewDetailsModel.
         */
        private Integer id;
        private Integer userId;
        private String userName;
        private String userHeadIcon;
        private int userKing;
        /**
         * The main comment has no gender field; only replies and quoted comments carry one.
         */
        private int userGender;
        private String content;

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

        public int getUserGender() {
            return userGender;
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
    }

    /**
     * 回复：被回复评论的字段 + 时间、点赞与所回复的评论
     */
    public class Review extends Reply {
        /**
         * New in Review, because Reply has no grade icon.
         */
        private String gradeIcon;
        private String createDate;
        private int likeCount;
        private int likeed;//是否已点赞
        /**
         * Typed as Reply, not Review, so the quoted comment carries no date, likes, grade icon or
         * further reply, and the chain stops at one level.
         */
        private Reply reply;

        /**
         * gradeIcon has no setter, while the other Review fields do.
         */
        public String getGradeIcon() {
            return gradeIcon;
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

        public Reply getReply() {
            return reply;
        }

        public void setReply(Reply reply) {
            this.reply = reply;
        }
    }
}
