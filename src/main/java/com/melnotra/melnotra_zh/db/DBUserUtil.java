/*
 * Keeps profile fields of users in message_user, keyed by the unique userId, and reads one profile
 * back by id. Each method opens its own helper and handles and closes them before returning.
 */
package com.melnotra.melnotra_zh.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.model.UserModel;

public class DBUserUtil {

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

	public static void insertDBMessageUserByUserDetails(UserModel mUserModel) {
		open();
		ContentValues values = new ContentValues();
		values.put("userId", mUserModel.getUserId());
		values.put("king", mUserModel.getKing());
		values.put("gradeIcon", mUserModel.getGradeIcon());
		// A non-empty alias is stored in the name column in place of the real name, so
		// selectUserById later returns the alias as the name.
		if (TextUtils.isEmpty(mUserModel.getAlias())) {
			values.put("name", mUserModel.getName());
		} else {
			values.put("name", mUserModel.getAlias());
		}
		values.put("gender", mUserModel.getGender());
		values.put("constellation", mUserModel.getConstellation());
		values.put("headIcon", mUserModel.getHeadIcon());
		// userId is unique, so replace overwrites any earlier profile for the same user.
		dbWrite.replace(DatabaseHelper.TABLE_MESSAGE_USER, null, values);
		closeAll();
	}

	/**
	 * Returns null when no row has this id. userId itself is not copied into the result.
	 */
	public static UserModel selectUserById(int id) {
		open();
		UserModel user = null;
		Cursor cursor = dbRead.query(DatabaseHelper.TABLE_MESSAGE_USER, null, "userId = ?",
				new String[] { id + "" }, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			user = new UserModel();
			user.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
			user.setKing(cursor.getInt(cursor.getColumnIndexOrThrow("king")));
			// The gradeIcon column is added by the version 10 upgrade. getColumnIndex returns -1
			// when the column is missing, so the value is read only when the column exists.
			if (cursor.getColumnIndex("gradeIcon") != -1) {
				user.setGradeIcon(cursor.getString(cursor.getColumnIndexOrThrow("gradeIcon")));
			}
			user.setHeadIcon(cursor.getString(cursor.getColumnIndexOrThrow("headIcon")));
			user.setGender(cursor.getInt(cursor.getColumnIndexOrThrow("gender")));
			user.setConstellation(cursor.getString(cursor.getColumnIndexOrThrow("constellation")));
			cursor.close();
		}
		closeAll();
		return user;
	}

}
