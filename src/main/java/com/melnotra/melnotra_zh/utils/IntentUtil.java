/*
 * Opens a user's profile page, choosing the self screen or the other-user screen by comparing
 * userId with the logged-in user.
 */
package com.melnotra.melnotra_zh.utils;

import android.content.Context;
import android.content.Intent;

import com.melnotra.melnotra_zh.PersonalDetailsActivity2;
import com.melnotra.melnotra_zh.UserDetailsActivity2;
import com.melnotra.melnotra_zh.application.MyApplication;

/**
 * 页面跳转
 */
public final class IntentUtil {

    private IntentUtil() {
    }

    /**
     * 打开用户主页：自己 → PersonalDetailsActivity2，他人 → UserDetailsActivity2(userId)
     */
    public static void startUserInfoActivity(Context context, int userId) {
        Intent intent;
        // With no logged-in user model, every id opens UserDetailsActivity2.
        if (MyApplication.getApplication().getmUserModel() != null
                && MyApplication.getApplication().getmUserModel().getUserId() == userId) {
            intent = new Intent(context, PersonalDetailsActivity2.class);
        } else {
            intent = new Intent(context, UserDetailsActivity2.class);
            // Only the other-user screen receives the id, under the extra "userId".
            intent.putExtra("userId", userId);
        }
        context.startActivity(intent);
    }
}
