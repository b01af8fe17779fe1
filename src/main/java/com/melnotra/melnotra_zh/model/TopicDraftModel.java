/*
 * Mutable draft record holding a title, raw content, an array of photos, plain text, a date and a
 * category. Every field is written through a setter, and every field except userId can be read
 * back.
 */
package com.melnotra.melnotra_zh.model;

/**
 * 话题草稿，DBTopicDraftUtil 的一行
 */
public class TopicDraftModel {
    private int id;
    /**
     * Has a setter but no getter, so it can be written into a draft but not read back through this
     * class.
     */
    private int userId;
    private String title;
    private String content;
    private String[] contentPhoto;//对应 contentImage 列，逗号分隔
    /**
     * Stored apart from content, so updating one does not change the other.
     */
    private String contentText;
    private String date;
    /**
     * The category id is kept as a String, not an int.
     */
    private String categorieId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String[] getContentPhoto() {
        return contentPhoto;
    }

    public void setContentPhoto(String[] contentPhoto) {
        // Stores the array reference as passed, so later changes to that array show through.
        this.contentPhoto = contentPhoto;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCategorieId() {
        return categorieId;
    }

    public void setCategorieId(String categorieId) {
        this.categorieId = categorieId;
    }
}
