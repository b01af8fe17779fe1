/*
 * Defines the app's SQLite schema for the database db_melnotra_zh at version 12 and migrates older
 * databases to it. onCreate builds the full current schema in one pass. onUpgrade applies each
 * version step from oldVersion + 1 up to newVersion, so the CREATE statements and the upgrade
 * steps must describe the same end state. Table names are static fields read by the DB util
 * classes.
 */
package com.melnotra.melnotra_zh.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.melnotra.melnotra_zh.utils.LogUtil;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static String TABLE_MESSAGE_LAST = "message_last";
    public static String TABLE_MESSAGE = "message";
    public static String TABLE_MESSAGE_USER = "message_user";
    public static String TABLE_MESSAGE_CONVERSATION = "message_conversation";
    public static String TABLE_TOPIC_DRAFT = "topic_draft";

    public DatabaseHelper(Context context) {
        // SQLiteOpenHelper compares 12 with the stored version and calls onUpgrade when the stored
        // one is lower. Raising it needs a matching case in onUpgrade.
        super(context, "db_melnotra_zh", null, 12);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // sendUserId is unique, which is what makes replace keep one row per user.
        db.execSQL("CREATE TABLE " + TABLE_MESSAGE_LAST
                + " (id integer primary key autoincrement, sendUserId integer unique, msgLastId integer)");
        db.execSQL("CREATE TABLE "
                + TABLE_MESSAGE
                + " (id integer primary key autoincrement, msgId integer unique, userId integer, sendUserId integer,type text,voiceLength integer,content text,date text,revoke integer,reject integer,androidRead integer,androidSend integer,localPath text,alias text)");
        db.execSQL("CREATE TABLE "
                + TABLE_MESSAGE_USER
                + " (id integer primary key autoincrement, userId integer unique, king integer, gradeIcon text, name text, gender integer,age text,constellation text,headIcon text)");
        db.execSQL("CREATE TABLE "
                + TABLE_TOPIC_DRAFT
                + " (id integer primary key autoincrement, userId integer , title text , content text , contentImage text , contentText text , date text ,  categorieId text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step assumes the tables from the earlier versions already exist.
        LogUtil.e("onUpgrade() oldVersion:" + oldVersion + ", newVersion:" + newVersion);
        int count = oldVersion + 1;
        while (count <= newVersion) {
            switch (count) {
                case 6:
                    break;
                case 7:
                    upgradeToVersion07(db);
                    break;
                case 8:
                    upgradeToVersion08(db);
                    break;
                case 9:
                    upgradeToVersion09(db);
                    break;
                case 10:
                    upgradeToVersion10(db);
                    break;
                case 11:
                    upgradeToVersion11(db);
                    break;
                case 12:
                    upgradeToVersion12(db);
                    break;
                default:
                    break;
            }
            count++;
        }
    }

    /* Upgrade to database version 7. Create message_last table. */
    private void upgradeToVersion07(SQLiteDatabase db) {
        // Must match the message_last definition in onCreate, so that fresh and upgraded databases
        // end up the same.
        db.execSQL("CREATE TABLE " + TABLE_MESSAGE_LAST
                + " (id integer primary key autoincrement, sendUserId integer unique, msgLastId integer)");
    }

    /* Upgrade to database version 8. Alter message table. */
    private void upgradeToVersion08(SQLiteDatabase db) {
        // ALTER TABLE ADD COLUMN leaves existing rows with NULL in the new column.
        db.execSQL("ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN localPath text");
    }

    /* Upgrade to database version 9. Alter message table. */
    private void upgradeToVersion09(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN reject integer");
    }

    /* Upgrade to database version 10. Alter message_user table. */
    private void upgradeToVersion10(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE_MESSAGE_USER + " ADD COLUMN gradeIcon text");
    }

    /* Upgrade to database version 11. Create topic_draft table. */
    private void upgradeToVersion11(SQLiteDatabase db) {
        // Must stay identical to the topic_draft definition in onCreate.
        db.execSQL("CREATE TABLE "
                + TABLE_TOPIC_DRAFT
                + " (id integer primary key autoincrement, userId integer , title text , content text , contentImage text , contentText text , date text ,  categorieId text)");
    }

    /* Upgrade to database version 12. Alter message table. */
    private void upgradeToVersion12(SQLiteDatabase db) {
        // Existing messages get a NULL alias.
        db.execSQL("ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN alias text");
    }

    /*
     * 向指定的表中添加字段
     */
    private void addColumn(SQLiteDatabase db, String[] colnames, String tablename) {
        //当需要增加的字段不为空时，进行处理，否则什么都不做
        if (db != null && colnames != null && colnames.length >= 1 && !TextUtils.isEmpty(tablename)) {
            // select * is used only to read the table's current column names, in the order the
            // table declares them.
            Cursor cursor = null;   //获取游标
            String sql = "select * from " + tablename;
            cursor = db.rawQuery(sql, null);
            if (cursor == null) {
                return;
            }

            //用于获取要添加字段的表，表的字段名字的数组
            String[] columnnames = cursor.getColumnNames();
            //备份表明的定义
            String tmp_tablename = "_temp_" + tablename;
            //执行重命名操作
            db.execSQL("alter table " + tablename + " rename to " + tmp_tablename);
            if (columnnames.length < 1) {
                return;
            }
            StringBuffer sb = new StringBuffer();
            sb.append("create table if not exists " + tablename + "(");
            //组成创建表的sql语句，主要是新增的字段默认值是 " "
            for (int i = 0; i < columnnames.length; i++) {
                //主键情况特殊处理
                if (i == 0) {
                    // The first existing column is declared again as the autoincrement integer
                    // key. The other existing columns and the new ones are given no type.
                    sb.append(columnnames[i] + " integer primary key autoincrement,");
                } else {
                    sb.append(columnnames[i] + ",");
                }
            }
            // The new names are appended after the existing ones. For example, columns id and x
            // plus colnames {"a"} give "create table if not exists t(id integer primary key
            // autoincrement,x,a)".
            for (int i = 0; i < colnames.length; i++) {
                if (i == colnames.length - 1) {
                    sb.append(colnames[i] + ")");
                } else {
                    sb.append(colnames[i] + ",");
                }
            }
            //执行创建新表
            db.execSQL(sb.toString());
            // Clears the buffer so it can be reused for the insert statement.
            sb.delete(0, sb.length());
            // select * copies the old columns in order, and each new column receives a one-space
            // string. With colnames {"a","b"} on table t this builds "insert into t select *,' ','
            // ' from _temp_t".
            sb.append("insert into " + tablename + " select *,");
            for (int i = 0; i < colnames.length; i++) {
                if (i == colnames.length - 1) {
                    sb.append("' ' from " + tmp_tablename);
                } else {
                    sb.append("' '" + ",");
                }
            }
            //将数据导入新表
            db.execSQL(sb.toString());
            //删除临时表
            db.execSQL("drop table " + tmp_tablename);
            // The cursor is closed only once the copy has finished and the temporary table has
            // been dropped.
            cursor.close();
        }
    }
}
