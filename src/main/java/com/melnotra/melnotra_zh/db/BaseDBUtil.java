/*
 * Runs single database statements for subclasses as an open, write, close cycle on the app
 * database, building a new helper for each call. The three handles are static, so every subclass
 * and caller shares them, and they are only usable between open() and closeAll().
 */
package com.melnotra.melnotra_zh.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.melnotra.melnotra_zh.application.MyApplication;

public class BaseDBUtil {

    protected static DatabaseHelper dbHepler;
    protected static SQLiteDatabase dbWrite;
    protected static SQLiteDatabase dbRead;

    /**
     * Must run before dbWrite or dbRead is touched; both handles come from the one helper made
     * here.
     */
    protected static void open() {
        dbHepler = new DatabaseHelper(MyApplication.getApplication());
        dbWrite = dbHepler.getWritableDatabase();
        dbRead = dbHepler.getReadableDatabase();
    }

    protected static void closeAll() {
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
     * replace() inserts the row, or first deletes any row that clashes on a unique column and then
     * inserts.
     */
    protected static void insertData(String tableName, ContentValues values) {
        open();
        dbWrite.replace(tableName, null, values);
        closeAll();
    }

    protected static void deleteData(String tableName, String whereClause, String[] whereArgs) {
        open();
        dbWrite.delete(tableName, whereClause, whereArgs);
        closeAll();
    }
}
