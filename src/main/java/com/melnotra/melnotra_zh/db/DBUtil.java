/*
 * Accesses message_user through one instance: the constructor opens a helper with write and read
 * handles, and they stay open until closeAll runs. insertDBUser writes one profile row, and
 * readDBUser loads a row into the inner DBUserModel holder. Nothing here is static, so each DBUtil
 * instance owns separate handles.
 */
package com.melnotra.melnotra_zh.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.model.UserModel;

public class DBUtil {

	private DatabaseHelper dbHepler;
	private SQLiteDatabase dbWrite;
	private SQLiteDatabase dbRead;

	/**
	 * Each new instance opens its own helper and both handles at construction. closeAll is what
	 * releases them.
	 */
	public DBUtil() {
		dbHepler = new DatabaseHelper(MyApplication.getApplication());
		dbWrite = dbHepler.getWritableDatabase();
		dbRead = dbHepler.getReadableDatabase();
	}

	private void closeAll() {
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
	 * Unlike DBUserUtil, this stores the real name with no alias substitution. replace overwrites
	 * any row that has the same userId.
	 */
	private void insertDBUser(UserModel mUserModel) {
		ContentValues values = new ContentValues();
		values.put("userId", mUserModel.getUserId());
		values.put("king", mUserModel.getKing());
		values.put("gradeIcon", mUserModel.getGradeIcon());
		values.put("name", mUserModel.getName());
		values.put("gender", mUserModel.getGender());
		values.put("constellation", mUserModel.getConstellation());
		values.put("headIcon", mUserModel.getHeadIcon());
		dbWrite.replace(DatabaseHelper.TABLE_MESSAGE_USER, null, values);
	}

	/**
	 * Fills a new DBUserModel only when a matching row exists; otherwise every field keeps its
	 * Java default.
	 */
	private void readDBUser(int userId) {
		DBUserModel user = new DBUserModel();
		Cursor cursor = dbRead.query(DatabaseHelper.TABLE_MESSAGE_USER, null, "userId = ?", new String[] { userId + "" }, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			user.setUserId(cursor.getInt(cursor.getColumnIndex("userId")));
			user.setName(cursor.getString(cursor.getColumnIndex("name")));
			user.setKing(cursor.getInt(cursor.getColumnIndex("king")));
			// getColumnIndex gives -1 for a missing column, so gradeIcon is read only when that
			// column is present.
			if (cursor.getColumnIndex("gradeIcon") != -1) {
				user.setGradeIcon(cursor.getString(cursor.getColumnIndex("gradeIcon")));
			}
			// age is declared as a text column but is read here with getInt.
			user.setAge(cursor.getInt(cursor.getColumnIndex("age")));
			user.setHeadIcon(cursor.getString(cursor.getColumnIndex("headIcon")));
			user.setGender(cursor.getInt(cursor.getColumnIndex("gender")));
			user.setConstellation(cursor.getString(cursor.getColumnIndex("constellation")));
			cursor.close();
		}
	}

	/**
	 * Field holder mirroring the message_user columns. Only readDBUser fills it.
	 */
	class DBUserModel {
		private int userId;
		private int king;
		private String gradeIcon;
		private String name;
		private int age;
		private int gender;
		private String constellation;
		private String headIcon;

		public String getGradeIcon() {
			return gradeIcon;
		}

		public void setGradeIcon(String gradeIcon) {
			this.gradeIcon = gradeIcon;
		}

		public int getUserId() {
			return userId;
		}

		public void setUserId(int userId) {
			this.userId = userId;
		}

		public int getKing() {
			return king;
		}

		public void setKing(int king) {
			this.king = king;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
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

		public void setAge(int age) {
			this.age = age;
		}

		public String getConstellation() {
			return constellation;
		}

		public void setConstellation(String constellation) {
			this.constellation = constellation;
		}

		public String getHeadIcon() {
			return headIcon;
		}

		public void setHeadIcon(String headIcon) {
			this.headIcon = headIcon;
		}

	}
}
