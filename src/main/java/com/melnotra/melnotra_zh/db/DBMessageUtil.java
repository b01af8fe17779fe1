/*
 * Stores and queries chat messages for the signed-in user in the message and message_last tables.
 * Each public method opens its own helper and handles, runs one update, insert or query, and
 * closes them before it returns, so the static handles are only valid inside a call. Rows are
 * scoped by sendUserId, which is always filled from the signed-in user's id, while userId is taken
 * from the message. The reject and voiceLength updates are followed by a broadcast on the
 * new-message action that carries the msgId.
 */
package com.melnotra.melnotra_zh.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.model.MessageModel;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

public class DBMessageUtil {

    private static DatabaseHelper dbHepler;
    private static SQLiteDatabase dbWrite;
    private static SQLiteDatabase dbRead;

    private static void open() {
        dbHepler = new DatabaseHelper(MyApplication.getApplication());
        dbWrite = dbHepler.getWritableDatabase();
        dbRead = dbHepler.getReadableDatabase();
    }

    private static void closeAll() {
        if (dbRead != null) {
            dbRead.close();
        }
        if (dbWrite != null) {
            dbWrite.close();
        }
        if (dbHepler != null) {
            dbHepler.close();
        }
    }

    /**
     * Sets the alias only on the newest row (largest msgId) for this userId and sendUserId pair.
     * If the pair has no rows, the subquery yields NULL, msgId = NULL is never true in SQL, and
     * nothing is updated.
     */
    public static void updateDBAlias(int userId, int sendUserId, String alisa) {
        open();
        ContentValues values = new ContentValues();
        values.put("alias", alisa);
        dbWrite.update(DatabaseHelper.TABLE_MESSAGE, values, "msgId = (select max(msgId) from "
                        + DatabaseHelper.TABLE_MESSAGE
                        + " where userId = ? and sendUserId = ?)",
                new String[]{userId + "", sendUserId + ""});
        closeAll();
    }

    public static void updateDBReject(Context mContext, String msgId, String reject) {
        open();
        ContentValues values = new ContentValues();
        values.put("reject", reject);
        dbWrite.update(DatabaseHelper.TABLE_MESSAGE, values, "msgId = ?",
                new String[]{msgId});
        closeAll();
        // The broadcast is sent whether or not any row matched msgId.
        Intent intent = new Intent("com.melnotra.melnotra_zh.action.message.new");
        intent.putExtra("msgId", msgId);
        mContext.sendBroadcast(intent);
    }

    /**
     * Same flow as updateDBReject, but it writes voiceLength. Any exception, including one from
     * the broadcast, is printed and swallowed.
     */
    public static void updateDBRemoteTime(Context context, String msgId, int length) {
        try {
            open();
            ContentValues values = new ContentValues();
            values.put("voiceLength", length);
            dbWrite.update(DatabaseHelper.TABLE_MESSAGE, values, "msgId = ?",
                    new String[]{msgId});
            closeAll();
            Intent intent = new Intent("com.melnotra.melnotra_zh.action.message.new");
            intent.putExtra("msgId", msgId);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void insertDBMessage(Context mContext, MessageModel.Message message) {
        try {
            // deleteSession holds user ids, each wrapped in commas. A new message from a user
            // removes every ",id," entry for that user. For example, ",5,,9," with userId 5
            // becomes ",9,". A failure here is printed and does not stop the insert.
            String deleteValue = SharedPreferencesUtil.get(mContext, "deleteSession").toString();
            if (!TextUtils.isEmpty(deleteValue) && deleteValue.contains("," + message.getUserId() + ",")) {
                deleteValue = deleteValue.replace("," + message.getUserId() + ",", "");
                SharedPreferencesUtil.put(mContext, "deleteSession", deleteValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        open();
        ContentValues values = new ContentValues();
        values.put("msgId", message.getMsgId());
        values.put("userId", message.getUserId());
        values.put("sendUserId", MyApplication.getApplication().getmUserModel().getUserId());
        values.put("type", message.getType());
        values.put("voiceLength", message.getVoiceLength());
        values.put("content", message.getContent());
        values.put("localPath", message.getLocalPath());
        values.put("date", message.getDate());
        values.put("revoke", message.getRevoke());
        values.put("androidSend", message.getAndroidSend());
        // Rows written here are marked read, so getMessageUnReadCount never counts them.
        values.put("androidRead", 1);
        // msgId is unique, so writing the same msgId again replaces the whole earlier row. alias
        // and reject are not set here, so they are null in the new row.
        dbWrite.replace(DatabaseHelper.TABLE_MESSAGE, null, values);
        closeAll();
    }

    public static void insertDBMessageLast(MessageModel.Message message) {
        open();
        ContentValues values = new ContentValues();
        // sendUserId is unique in message_last, so replace keeps one row per signed-in user,
        // holding the msgId written most recently.
        values.put("sendUserId", MyApplication.getApplication().getmUserModel().getUserId());
        values.put("msgLastId", message.getMsgId());
        dbWrite.replace(DatabaseHelper.TABLE_MESSAGE_LAST, null, values);
        closeAll();
    }

    /**
     * Counts messages that are not revoked, are unread (androidRead = 0) and belong to the
     * signed-in user. The aggregate returns a single row, so the loop body runs once. The column
     * is looked up by the text "count(msgId)", which must match the projection.
     */
    public static int getMessageUnReadCount() {
        int messageCount = 0;
        open();
        Cursor cursor = dbRead.query(DatabaseHelper.TABLE_MESSAGE, new String[]{"count(msgId)"},
                "revoke = 0 and androidRead = ? and sendUserId = ?", new String[]{"0",
                        MyApplication.getApplication().getmUserModel().getUserId() + ""}, null,
                null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                messageCount = cursor
                        .getInt(cursor.getColumnIndexOrThrow("count(msgId)"));

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        closeAll();
        return messageCount;
    }

    /**
     * Unlike DBMessageLastUtil, this takes the last id as max(msgId) from the message table
     * itself. Any exception leaves the result at 0.
     */
    public static int getMessageLastId() {
        int messageLastId = 0;
        try {
            open();
            Cursor cursor = dbRead.query(DatabaseHelper.TABLE_MESSAGE, new String[]{"max(msgId)"},
                    "sendUserId = ?", new String[]{MyApplication.getApplication()
                            .getmUserModel().getUserId() + ""}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    messageLastId = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            closeAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageLastId;
    }

    /**
     * Counts the signed-in user's messages whose userId equals the argument, reading the single
     * aggregate column by position. Returns 0 on any exception.
     */
    public static int getMessageCountByUser(int userId) {
        int messageCount = 0;
        try {
            open();
            Cursor cursor = dbRead.query(DatabaseHelper.TABLE_MESSAGE, new String[]{"count(msgId)"},
                    "userId = ? and sendUserId = ?", new String[]{userId + "",
                            MyApplication.getApplication().getmUserModel().getUserId() + ""}, null,
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    messageCount = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            closeAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageCount;
    }
}
