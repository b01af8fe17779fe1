package com.melnotra.melnotra_zh.model;

import com.google.gson.JsonElement;
import com.melnotra.melnotra_zh.http.HttpModel;

public class CheckUpdateModel extends HttpModel {

    /**
     * This is a boxed Integer, so it stays null when never set, whereas the int fields below
     * default to 0. Callers must null-check it before unboxing.
     */
    private Integer storeStatus;
    private String storeUrl;
    private String roomVoice;
    private int contactUserId;
    /**
     * Kept as a raw Gson JsonElement, so its shape (object, array or primitive) is not fixed by
     * this class, and callers must inspect it before reading.
     */
    private JsonElement allLangs;
    private String userTermsVersion;
    private String mainBackgroundUrl;
    private String token;
    private String newVersion;
    /**
     * newVersionForcibly and newVersionPrompt are plain ints, not booleans. The meaning of each
     * value is decided by the code that reads them.
     */
    private int newVersionForcibly;
    private int newVersionPrompt;
    private String newVersionDesc;
    private String aboutApp;
    private String copyright;
    /**
     * Has the same name and type as the single field of ComplaintReasonsModel, so both responses
     * carry this value in the same raw form.
     */
    private JsonElement complaintReasons;
    private String userLangIso;

    @Override
    public String toString() {
        return "CheckUpdateModel{" +
                "storeStatus=" + storeStatus +
                ", storeUrl='" + storeUrl + '\'' +
                ", roomVoice='" + roomVoice + '\'' +
                ", contactUserId=" + contactUserId +
                ", allLangs=" + allLangs +
                ", userTermsVersion='" + userTermsVersion + '\'' +
                ", mainBackgroundUrl='" + mainBackgroundUrl + '\'' +
                ", token='" + token + '\'' +
                ", newVersion='" + newVersion + '\'' +
                ", newVersionForcibly=" + newVersionForcibly +
                ", newVersionPrompt=" + newVersionPrompt +
                ", newVersionDesc='" + newVersionDesc + '\'' +
                ", aboutApp='" + aboutApp + '\'' +
                ", copyright='" + copyright + '\'' +
                ", complaintReasons=" + complaintReasons +
                ", userLangIso='" + userLangIso + '\'' +
                '}';
    }

    public int getNewVersionPrompt() {
        return newVersionPrompt;
    }

    public void setNewVersionPrompt(int newVersionPrompt) {
        this.newVersionPrompt = newVersionPrompt;
    }

    public int getContactUserId() {
        return contactUserId;
    }

    public void setContactUserId(int contactUserId) {
        this.contactUserId = contactUserId;
    }

    public String getUserLangIso() {
        return userLangIso;
    }

    public void setUserLangIso(String userLangIso) {
        this.userLangIso = userLangIso;
    }

    /**
     * Returns the boxed value as is. Assigning it to an int while it is unset throws
     * NullPointerException.
     */
    public Integer getStoreStatus() {
        return storeStatus;
    }

    public void setStoreStatus(Integer storeStatus) {
        this.storeStatus = storeStatus;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public String getRoomVoice() {
        return roomVoice;
    }

    public void setRoomVoice(String roomVoice) {
        this.roomVoice = roomVoice;
    }

    public JsonElement getAllLangs() {
        return allLangs;
    }

    public void setAllLangs(JsonElement allLangs) {
        this.allLangs = allLangs;
    }

    public String getUserTermsVersion() {
        return userTermsVersion;
    }

    public void setUserTermsVersion(String userTermsVersion) {
        this.userTermsVersion = userTermsVersion;
    }

    public String getMainBackgroundUrl() {
        return mainBackgroundUrl;
    }

    public void setMainBackgroundUrl(String mainBackgroundUrl) {
        this.mainBackgroundUrl = mainBackgroundUrl;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public int getNewVersionForcibly() {
        return newVersionForcibly;
    }

    public void setNewVersionForcibly(int newVersionForcibly) {
        this.newVersionForcibly = newVersionForcibly;
    }

    public String getNewVersionDesc() {
        return newVersionDesc;
    }

    public void setNewVersionDesc(String newVersionDesc) {
        this.newVersionDesc = newVersionDesc;
    }

    public String getAboutApp() {
        return aboutApp;
    }

    public void setAboutApp(String aboutApp) {
        this.aboutApp = aboutApp;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public JsonElement getComplaintReasons() {
        return complaintReasons;
    }

    public void setComplaintReasons(JsonElement complaintReasons) {
        this.complaintReasons = complaintReasons;
    }

}
