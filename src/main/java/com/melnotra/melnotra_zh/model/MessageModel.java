/*
 * Response of a message poll: new private messages, the ids of messages that were revoked or
 * rejected, and unread counts for the first-chat, interactive and notice tabs. Message extends
 * FirstChatModel, so each message carries the sent-message fields and the sender profile, plus
 * local delivery and read state. MsgIdBean pairs an id with a type, so a revoke or reject can be
 * matched to a stored message.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

import java.io.Serializable;

public class MessageModel extends HttpModel {

    private Message[] message;//升序，msgId > lastMsgId
    private MsgIdBean[] revokeIds;//被撤回的消息
    private MsgIdBean[] rejectIds;//被拒绝的消息
    /**
     * Unread counters per tab; they are 0 when absent because they are primitive ints.
     */
    private int firstChatCount;
    private int interactiveCount;
    private int noticeCount;

    public Message[] getMessage() {
        return message;
    }

    public MsgIdBean[] getRevokeIds() {
        return revokeIds;
    }

    public MsgIdBean[] getRejectIds() {
        return rejectIds;
    }

    public int getFirstChatCount() {
        return firstChatCount;
    }

    public int getInteractiveCount() {
        return interactiveCount;
    }

    public int getNoticeCount() {
        return noticeCount;
    }

    /**
     * 单条私信，也存入本地数据库；非静态内部类（调用方写 model.new Message()）
     */
    public class Message extends FirstChatModel {
        private String alias;
        private int revoke;//1已撤回
        /**
         * Has a setter like revoke, so a stored message can be marked after a matching rejectIds
         * entry arrives.
         */
        private int reject;
        private int status;//本地发送状态
        private int androidSend;//1发送 0接收
        private int androidRead;
        private int androidReadCount;//未读数
        /**
         * Null until set, for example for messages that have no local file.
         */
        private String localPath;//本地图片/语音文件

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public int getRevoke() {
            return revoke;
        }

        public void setRevoke(int revoke) {
            this.revoke = revoke;
        }

        public int getReject() {
            return reject;
        }

        public void setReject(int reject) {
            this.reject = reject;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getAndroidSend() {
            return androidSend;
        }

        public void setAndroidSend(int androidSend) {
            this.androidSend = androidSend;
        }

        public int getAndroidRead() {
            return androidRead;
        }

        public void setAndroidRead(int androidRead) {
            this.androidRead = androidRead;
        }

        public int getAndroidReadCount() {
            return androidReadCount;
        }

        public void setAndroidReadCount(int androidReadCount) {
            this.androidReadCount = androidReadCount;
        }

        public String getLocalPath() {
            return localPath;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }
    }

    /**
     * Serializable with only String fields, so instances can be written through Java
     * serialization, for example as Intent extras.
     */
    public static class MsgIdBean implements Serializable {
        /**
         * A String here, while MsgSendModel stores msgId as an int, so matching a revoke to a
         * message needs a conversion, for example "42" to 42.
         */
        private String msgId;
        private String type;

        public String getMsgId() {
            return msgId;
        }

        public String getType() {
            return type;
        }
    }
}
