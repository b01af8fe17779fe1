/*
 * Carries one play mode record and passes it between Android components as a Parcelable. The
 * record holds its counters, the current user's like, collect and share flags, and the author's
 * profile. writeToParcel and CREATOR.createFromParcel must stay in lockstep: both walk the same 23
 * fields in the same order, with matching int, String and float calls. The settings JSON arrives
 * as the modeSetting string and becomes a ModeSettingModel only when initModeSettingsModel is
 * called. The parsed object is never written to the parcel, so a copy rebuilt from a parcel has it
 * null until that method runs again.
 */
package com.melnotra.melnotra_zh.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;

public class PlayModeModel implements Parcelable {
    private int modeId;
    private String modeName;
    private String code;
    private String productLogo;
    private String createDate;
    /**
     * playCount, likeCount and collectCount are kept as text, so compare or add them only after
     * parsing, and expect null when unset.
     */
    private String playCount;
    private String likeCount;
    private int liked;
    private String collectCount;
    private int collected;
    private int shared;
    private String modeData;
    private String modePoints;
    private String modeSetting;
    /**
     * Parsed form of modeSetting, filled only by initModeSettingsModel. It has no setter and is
     * not parceled, so it is null on a new or unparcelled instance until that method runs.
     */
    private ModeSettingModel modeSettingsModel;
    private String modeTime;
    private int userId;
    private int userKing;
    private String gradeIcon;
    private String userName;
    private int userGender;
    private String userHeadIcon;
    private int isFollow;
    /**
     * The only float field: it is written last with writeFloat and must be read last with
     * readFloat, since values are read back strictly by position.
     */
    private float playTime;

    /**
     * Leaves the ints at 0, playTime at 0.0 and every reference null; createFromParcel relies on
     * this and then fills the fields through the setters.
     */
    public PlayModeModel() {
    }

    /**
     * The flags argument is not used, and every field except modeSettingsModel is written. Adding
     * a field means adding a write here and a read at the same position in createFromParcel. For
     * example, inserting a String after modeName without a matching read shifts code and every
     * later value by one slot.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(modeId);
        parcel.writeString(modeName);
        parcel.writeString(code);
        parcel.writeString(productLogo);
        parcel.writeString(createDate);
        parcel.writeString(playCount);
        parcel.writeString(likeCount);
        parcel.writeInt(liked);
        parcel.writeString(collectCount);
        parcel.writeInt(collected);
        parcel.writeInt(shared);
        parcel.writeString(modeData);
        parcel.writeString(modePoints);
        parcel.writeString(modeSetting);
        parcel.writeString(modeTime);
        parcel.writeInt(userId);
        parcel.writeInt(userKing);
        parcel.writeString(gradeIcon);
        parcel.writeString(userName);
        parcel.writeInt(userGender);
        parcel.writeString(userHeadIcon);
        parcel.writeInt(isFollow);
        parcel.writeFloat(playTime);
    }
    /**
     * Rebuilds an instance by reading values in exactly the order writeToParcel wrote them: int
     * modeId, then the strings modeName, code, productLogo and createDate, and so on down to the
     * float playTime.
     */
    public static final Parcelable.Creator<PlayModeModel> CREATOR = new Parcelable.Creator<PlayModeModel>() {
        @Override
        public PlayModeModel createFromParcel(Parcel source) {
            PlayModeModel playModeModel = new PlayModeModel();
            playModeModel.setModeId(source.readInt());
            playModeModel.setModeName(source.readString());
            playModeModel.setCode(source.readString());
            playModeModel.setProductLogo(source.readString());
            playModeModel.setCreateDate(source.readString());
            playModeModel.setPlayCount(source.readString());
            playModeModel.setLikeCount(source.readString());
            playModeModel.setLiked(source.readInt());
            playModeModel.setCollectCount(source.readString());
            playModeModel.setCollected(source.readInt());
            playModeModel.setShared(source.readInt());
            playModeModel.setModeData(source.readString());
            playModeModel.setModePoints(source.readString());
            playModeModel.setModeSetting(source.readString());
            playModeModel.setModeTime(source.readString());
            playModeModel.setUserId(source.readInt());
            playModeModel.setUserKing(source.readInt());
            playModeModel.setGradeIcon(source.readString());
            playModeModel.setUserName(source.readString());
            playModeModel.setUserGender(source.readInt());
            playModeModel.setUserHeadIcon(source.readString());
            playModeModel.setIsFollow(source.readInt());
            playModeModel.setPlayTime(source.readFloat());

            return playModeModel;
        }

        @Override
        public PlayModeModel[] newArray(int i) {
            return new PlayModeModel[i];
        }
    };

    @Override
    public String toString() {
        return "PlayModeModel{" +
                "modeId=" + modeId +
                ", modeName='" + modeName + '\'' +
                ", code='" + code + '\'' +
                ", productLogo='" + productLogo + '\'' +
                ", createDate='" + createDate + '\'' +
                ", playCount=" + playCount +
                ", likeCount=" + likeCount +
                ", liked=" + liked +
                ", collectCount=" + collectCount +
                ", collected=" + collected +
                ", shared=" + shared +
                ", modeData='" + modeData + '\'' +
                ", modePoints='" + modePoints + '\'' +
                ", modeSetting='" + modeSetting + '\'' +
                ", modeTime='" + modeTime + '\'' +
                ", userId=" + userId +
                ", userKing=" + userKing +
                ", gradeIcon='" + gradeIcon + '\'' +
                ", userName='" + userName + '\'' +
                ", userGender=" + userGender +
                ", userHeadIcon='" + userHeadIcon + '\'' +
                ", isFollow=" + isFollow +
                ", playTime=" + playTime +
                '}';
    }

    public ModeSettingModel getModeSettingsModel() {
        return modeSettingsModel;
    }

    /**
     * Parses modeSetting with a new Gson instance. If modeSetting is null or "", the method does
     * nothing, so any earlier modeSettingsModel stays in place rather than being cleared.
     * Malformed JSON makes Gson throw a JsonSyntaxException, which is not caught here. Call this
     * after setModeSetting, or after unparcelling, and before getModeSettingsModel.
     */
    public void initModeSettingsModel() {
        if (!TextUtils.isEmpty(modeSetting)) {
            Gson gson = new Gson();
            modeSettingsModel = gson.fromJson(modeSetting, ModeSettingModel.class);
        }
    }

    public String getModeSetting() {
        return modeSetting;
    }

    /**
     * Changing the raw JSON does not update modeSettingsModel; call initModeSettingsModel again to
     * reparse it.
     */
    public void setModeSetting(String modeSetting) {
        this.modeSetting = modeSetting;
    }

    public int getIsFollow() {
        return isFollow;
    }

    public void setIsFollow(int isFollow) {
        this.isFollow = isFollow;
    }

    public String getGradeIcon() {
        return gradeIcon;
    }

    public void setGradeIcon(String gradeIcon) {
        this.gradeIcon = gradeIcon;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getProductLogo() {
        return productLogo;
    }

    public void setProductLogo(String productLogo) {
        this.productLogo = productLogo;
    }

    public String getModeTime() {
        return modeTime;
    }

    public void setModeTime(String modeTime) {
        this.modeTime = modeTime;
    }

    public int getModeId() {
        return modeId;
    }

    public void setModeId(int modeId) {
        this.modeId = modeId;
    }

    public String getModeName() {
        return modeName;
    }

    public void setModeName(String modeName) {
        this.modeName = modeName;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getPlayCount() {
        return playCount;
    }

    public void setPlayCount(String playCount) {
        this.playCount = playCount;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(String likeCount) {
        this.likeCount = likeCount;
    }

    public String getCollectCount() {
        return collectCount;
    }

    public void setCollectCount(String collectCount) {
        this.collectCount = collectCount;
    }

    public int getLiked() {
        return liked;
    }

    public void setLiked(int liked) {
        this.liked = liked;
    }

    public int getCollected() {
        return collected;
    }

    public void setCollected(int collected) {
        this.collected = collected;
    }

    public int getShared() {
        return shared;
    }

    public void setShared(int shared) {
        this.shared = shared;
    }

    public String getModeData() {
        return modeData;
    }

    public void setModeData(String modeData) {
        this.modeData = modeData;
    }

    public String getModePoints() {
        return modePoints;
    }

    public void setModePoints(String modePoints) {
        this.modePoints = modePoints;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserKing() {
        return userKing;
    }

    public void setUserKing(int userKing) {
        this.userKing = userKing;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getUserGender() {
        return userGender;
    }

    public void setUserGender(int userGender) {
        this.userGender = userGender;
    }

    public String getUserHeadIcon() {
        return userHeadIcon;
    }

    public void setUserHeadIcon(String userHeadIcon) {
        this.userHeadIcon = userHeadIcon;
    }

    public float getPlayTime() {
        return playTime;
    }

    public void setPlayTime(float playTime) {
        this.playTime = playTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
