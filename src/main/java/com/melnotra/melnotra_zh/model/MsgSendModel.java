/*
 * Base message record returned by message sending. Every field has both a getter and a setter, so
 * subclasses and callers can fill a message field by field. FirstChatModel and
 * MessageModel.Message extend it.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

/**
 * msgSend 接口返回的消息；FirstChatModel、MessageModel.Message 在此基础上加字段
 */
public class MsgSendModel extends HttpModel {

    private int msgId;
    /**
     * The other party's id is stored whichever side sent the message, so the direction has to come
     * from elsewhere, such as androidSend in MessageModel.Message.
     */
    private int userId;//对方用户id
    private String type;//text / voice / image / remoteplay …
    private String content;//文字、文件url或remoteplay的gameToken
    private String date;//UTC yyyy-MM-dd HH:mm:ss
    /**
     * Length of a voice clip; it stays 0 until set.
     */
    private int voiceLength;

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(int voiceLength) {
        this.voiceLength = voiceLength;
    }
}
