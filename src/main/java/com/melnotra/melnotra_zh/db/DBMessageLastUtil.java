/*
 * Reads the last recorded message id for the signed-in user from the message_last table. It opens
 * a read-only helper for this one query and closes it afterwards.
 */
package com.melnotra.melnotra_zh.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnotra.melnotra_zh.application.MyApplication;

public class DBMessageLastUtil {

    private static DatabaseHelper dbHepler;
    private static SQLiteDatabase dbRead;

    private static void open() {
        dbHepler = new DatabaseHelper(MyApplication.getApplication());
        dbRead = dbHepler.getReadableDatabase();
    }

    private static void closeAll() {
        if (dbRead != null) {
            dbRead.close();
        }
        if (dbHepler != null) {
            dbHepler.close();
        }
    }

    /**
     * Returns 0 when no row matches or any exception is thrown. The loop keeps the value of the
     * final row, but sendUserId is unique in message_last, so at most one row can match. Appending
     * + "" turns the user id into text so it can be bound as a selection argument.
     */
    public static int getMessageLastId() {
        int messageLastId = 0;
        try {
            open();
            Cursor cursor = dbRead.query(DatabaseHelper.TABLE_MESSAGE_LAST, new String[]{
                    "msgLastId"}, "sendUserId = ?", new String[]{MyApplication.getApplication()
                    .getmUserModel().getUserId() + ""}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    messageLastId = cursor
                            .getInt(cursor.getColumnIndex("msgLastId"));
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
}
