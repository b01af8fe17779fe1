/*
 * Saves, deletes and lists topic drafts in topic_draft, using the open, write, close helpers and
 * shared handles inherited from BaseDBUtil. Image paths are stored as one comma-joined string and
 * split back into an array when read. Drafts are always saved under the signed-in user.
 */
package com.melnotra.melnotra_zh.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.model.TopicDraftModel;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DBTopicDraftUtil extends BaseDBUtil {

    public static void insertDBTopicDraft(TopicDraftModel model) {
        LogUtil.e("insertDBTopicDraft()");
        ContentValues values = new ContentValues();
        // An id of 0 is left out so that the autoincrement key gives the draft a new row. A
        // non-zero id makes replace overwrite the draft that has that id.
        if (model.getId() != 0) {
            values.put("id", model.getId());
        }
        // userId always comes from the signed-in user, not from the model.
        values.put("userId", MyApplication.getApplication().getmUserModel().getUserId());
        values.put("title", model.getTitle());
        values.put("content", model.getContent());
        values.put("contentImage", StringUtils.join(model.getContentPhoto(), ","));
        values.put("contentText", model.getContentText());
        values.put("date", model.getDate());
        values.put("categorieId", model.getCategorieId());
        insertData(DatabaseHelper.TABLE_TOPIC_DRAFT, values);
    }

    /**
     * Ids of 0 or below are ignored, so a draft with id 0 causes no delete.
     */
    public static void deleteDBTopicDraftById(int id) {
        if (id > 0) {
            String[] whereArgs = new String[]{id + ""};
            deleteData(DatabaseHelper.TABLE_TOPIC_DRAFT, " id = ? ", whereArgs);
        }
    }

    public static List<TopicDraftModel> getDraftByUserId(int userId) {
        LogUtil.e("getDraftByUserId(" + userId + ")");
        // Opens the inherited handles directly, because BaseDBUtil has no query helper. Rows come
        // back newest first by the date column, which is text and is compared as text.
        open();
        List<TopicDraftModel> list = new ArrayList<>();
        Cursor cursor = dbRead.query(DatabaseHelper.TABLE_TOPIC_DRAFT, null, "userId = ?",
                new String[]{userId + ""}, null, null, "date DESC");
        if (cursor != null && cursor.moveToFirst()) {
            TopicDraftModel topicDraftModel;
            do {
                topicDraftModel = new TopicDraftModel();
                topicDraftModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
                topicDraftModel.setUserId(cursor.getInt(cursor.getColumnIndex("userId")));
                topicDraftModel.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                topicDraftModel.setContent(cursor.getString(cursor.getColumnIndex("content")));
                String contentImage = cursor.getString(cursor.getColumnIndex("contentImage"));
                // Reverses the join. "a.jpg,b.jpg" gives {"a.jpg", "b.jpg"}, and an empty string
                // gives one empty element.
                topicDraftModel.setContentPhoto(contentImage.split(","));
                topicDraftModel.setContentText(cursor.getString(cursor.getColumnIndex("contentText")));
                topicDraftModel.setDate(cursor.getString(cursor.getColumnIndex("date")));
                topicDraftModel.setCategorieId(cursor.getString(cursor.getColumnIndex("categorieId")));
                list.add(topicDraftModel);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // Closes the handles shared with the other BaseDBUtil callers.
        closeAll();
        return list;
    }

}
