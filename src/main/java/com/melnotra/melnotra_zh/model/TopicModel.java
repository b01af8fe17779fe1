/*
 * One topic with its author, images, counters, and the viewer's like, collect and view flags.
 * Counts are Strings while flags are ints. Only the like and collect pairs and their two local
 * status fields have setters, so a like or collect toggle can be shown locally while everything
 * else stays as loaded.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

import java.util.List;

/**
 * 话题：列表项与 topicDetails 详情；reviewXxx 仅 userTopic type=review 时返回
 */
public class TopicModel extends HttpModel {
    /**
     * id and userId are boxed and null when absent; the other ints default to 0.
     */
    private Integer id;
    private String title;
    private String content;
    /**
     * A List, unlike the array fields elsewhere, and null when the response has no images field.
     */
    private List<String> images;
    private String createDate;
    private Integer userId;
    private String userName;
    private String userHeadIcon;
    private int userKing;
    private String gradeIcon;
    /**
     * Because the counts are Strings, changing one after a like means parsing, for example "12" to
     * 12, then storing "13".
     */
    private String likeCount;
    private int likeed;//是否已点赞
    private String collectCount;
    private int collected;//是否已收藏
    private String reviewCount;
    private String viewCount;
    /**
     * Has a getter but no setter, so the viewed flag keeps its loaded value.
     */
    private int viewed;
    /**
     * The review fields stay 0 or null for responses that omit them.
     */
    private int reviewId;
    private int reviewMainId;
    private String reviewContent;
    private String reviewCreateDate;
    private int likeStatus;//本地：点赞请求中
    private int collectStatus;//本地：收藏请求中

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public List<String> getImages() {
        return images;
    }

    public String getCreateDate() {
        return createDate;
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

    public String getLikeCount() {
        return likeCount;
    }

    /**
     * Only the like and collect counts and flags plus likeStatus and collectStatus have setters;
     * the title, review and view counts, and the review fields stay as loaded.
     */
    public void setLikeCount(String likeCount) {
        this.likeCount = likeCount;
    }

    public int getLikeed() {
        return likeed;
    }

    public void setLikeed(int likeed) {
        this.likeed = likeed;
    }

    public String getCollectCount() {
        return collectCount;
    }

    public void setCollectCount(String collectCount) {
        this.collectCount = collectCount;
    }

    public int getCollected() {
        return collected;
    }

    public void setCollected(int collected) {
        this.collected = collected;
    }

    public String getReviewCount() {
        return reviewCount;
    }

    public String getViewCount() {
        return viewCount;
    }

    public int getViewed() {
        return viewed;
    }

    public int getReviewId() {
        return reviewId;
    }

    public int getReviewMainId() {
        return reviewMainId;
    }

    public String getReviewContent() {
        return reviewContent;
    }

    public String getReviewCreateDate() {
        return reviewCreateDate;
    }

    public int getLikeStatus() {
        return likeStatus;
    }

    /**
     * Kept only on this object, so a reloaded topic starts again at 0.
     */
    public void setLikeStatus(int likeStatus) {
        this.likeStatus = likeStatus;
    }

    public int getCollectStatus() {
        return collectStatus;
    }

    public void setCollectStatus(int collectStatus) {
        this.collectStatus = collectStatus;
    }
}
