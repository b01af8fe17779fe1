/*
 * Holds a user's profile together with flags describing the viewer's relation to that user,
 * follower counts, privacy and notification switches, and a description of a startup ad. Most
 * fields have a getter and setter pair. headSex, country, city, uPhotos and the ads fields are
 * read-only here, and friendCount can be set but not read. clone returns the result of super.clone
 * cast to UserModel, so a caller can edit a copy through the setters.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

/**
 * Implementing Cloneable is what lets Object.clone copy this object instead of throwing
 * CloneNotSupportedException.
 */
public class UserModel extends HttpModel implements Cloneable {

    private int userId;
    private String name;
    private String alias;//备注名
    private String headIcon;
    /**
     * Works with viewSex and with the sex flag on each UserPhotosModel; this class only stores the
     * values and applies no blurring.
     */
    private int headSex;//头像是否性感（按viewSex模糊）
    private int king;//会员等级
    private String gradeIcon;
    private int gender;//0女 1男 2跨性别
    /**
     * If the field is never assigned it holds the int default 0, which this encoding reads as
     * female, not as "not set" (-1).
     */
    private int interestedIn;//-1未设置 0女 1男 2跨性别
    private String birthday;
    private String constellation;
    private String country;
    private String city;
    private String phone;
    private String email;
    private String bios;
    private String voice;//语音签名url
    private int voiceLength;
    /**
     * Null until assigned. When super.clone reaches Object.clone, this array reference is copied,
     * so a clone shares the same array with the original.
     */
    private UserPhotosModel[] uPhotos;
    private int fansCount;
    private int focusCount;
    private int friendCount;
    private int isFans;//1我已关注对方
    private int isBlocked;//1我已拉黑对方
    private int viewSex;
    private int chatUpState;
    private int stealth;
    private int playLogs;
    private int mutuallyRemind;
    private int focusRemind;
    private int messageRemind;
    private int productAds;
    /**
     * A null value, the default when unassigned, is different from an empty string, so callers
     * testing only for emptiness must also handle null.
     */
    private String adsVersion;//为空表示无广告
    private String adsImage;
    private String adsContent;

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

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getHeadIcon() {
        return headIcon;
    }

    public void setHeadIcon(String headIcon) {
        this.headIcon = headIcon;
    }

    public int getHeadSex() {
        return headSex;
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

    public int getInterestedIn() {
        return interestedIn;
    }

    public void setInterestedIn(int interestedIn) {
        this.interestedIn = interestedIn;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getConstellation() {
        return constellation;
    }

    public void setConstellation(String constellation) {
        this.constellation = constellation;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBios() {
        return bios;
    }

    public void setBios(String bios) {
        this.bios = bios;
    }

    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public int getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(int voiceLength) {
        this.voiceLength = voiceLength;
    }

    public UserPhotosModel[] getuPhotos() {
        return uPhotos;
    }

    public int getFansCount() {
        return fansCount;
    }

    public void setFansCount(int fansCount) {
        this.fansCount = fansCount;
    }

    public int getFocusCount() {
        return focusCount;
    }

    public void setFocusCount(int focusCount) {
        this.focusCount = focusCount;
    }

    public void setFriendCount(int friendCount) {
        this.friendCount = friendCount;
    }

    public int getIsFans() {
        return isFans;
    }

    public void setIsFans(int isFans) {
        this.isFans = isFans;
    }

    public int getIsBlocked() {
        return isBlocked;
    }

    public void setIsBlocked(int isBlocked) {
        this.isBlocked = isBlocked;
    }

    public int getViewSex() {
        return viewSex;
    }

    public void setViewSex(int viewSex) {
        this.viewSex = viewSex;
    }

    public int getChatUpState() {
        return chatUpState;
    }

    public void setChatUpState(int chatUpState) {
        this.chatUpState = chatUpState;
    }

    public int getStealth() {
        return stealth;
    }

    public void setStealth(int stealth) {
        this.stealth = stealth;
    }

    public int getPlayLogs() {
        return playLogs;
    }

    public void setPlayLogs(int playLogs) {
        this.playLogs = playLogs;
    }

    public int getMutuallyRemind() {
        return mutuallyRemind;
    }

    public void setMutuallyRemind(int mutuallyRemind) {
        this.mutuallyRemind = mutuallyRemind;
    }

    public int getFocusRemind() {
        return focusRemind;
    }

    public void setFocusRemind(int focusRemind) {
        this.focusRemind = focusRemind;
    }

    public int getMessageRemind() {
        return messageRemind;
    }

    public void setMessageRemind(int messageRemind) {
        this.messageRemind = messageRemind;
    }

    public int getProductAds() {
        return productAds;
    }

    public void setProductAds(int productAds) {
        this.productAds = productAds;
    }

    public String getAdsVersion() {
        return adsVersion;
    }

    public String getAdsImage() {
        return adsImage;
    }

    public String getAdsContent() {
        return adsContent;
    }

    /**
     * When super.clone resolves to Object.clone, the copy is field by field. Primitive fields are
     * independent afterwards, but uPhotos and the strings are shared references. Replace the
     * uPhotos array on a clone rather than changing its elements.
     */
    @Override
    public UserModel clone() {
        try {
            return (UserModel) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not expected to be reached, because the class implements Cloneable; wrapping the
            // exception in AssertionError spares callers a checked exception.
            throw new AssertionError(e);
        }
    }
}
