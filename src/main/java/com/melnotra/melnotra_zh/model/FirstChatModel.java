/*
 * Message record that also carries the sender's profile, so one object holds both the message and
 * its sender's header. MessageModel.Message builds on it in turn.
 */
package com.melnotra.melnotra_zh.model;

/**
 * 搭讪消息：消息 + 发送人信息
 */
public class FirstChatModel extends MsgSendModel {

    private String name;
    private String headIcon;
    private int king;
    private String gradeIcon;
    private int gender;
    /**
     * Unlike the other profile fields, age has no setter, so it keeps only the value loaded in.
     */
    private int age;
    private String constellation;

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

    public int getAge() {
        return age;
    }

    public String getConstellation() {
        return constellation;
    }

    public void setConstellation(String constellation) {
        this.constellation = constellation;
    }
}
