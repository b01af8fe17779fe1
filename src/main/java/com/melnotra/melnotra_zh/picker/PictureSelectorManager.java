/*
 * Wraps the PictureSelector library to pick one image from the system gallery or to take one with
 * the camera. Building a manager binds it to an Activity and also refreshes a static language
 * number from the current language code. Each open call passes the library's result list to the
 * caller's listener, if one is given, and does nothing on cancel.
 */
package com.melnotra.melnotra_zh.picker;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择
 */
public class PictureSelectorManager {

    private Activity mActivity;
    /**
     * Each getInstance call replaces this with a new manager for the given Activity.
     */
    private static PictureSelectorManager instance;

    /**
     * Static, so all managers share it and each refresh overwrites it.
     */
    private static int mLanguage;

    /**
     * Uses the fragment's host Activity, which is null when the fragment is detached; in that case
     * the language refresh is skipped.
     */
    public static PictureSelectorManager getInstance(Fragment fragment) {
        return getInstance(fragment.getActivity());
    }

    public static PictureSelectorManager getInstance(Activity activity) {
        synchronized (PictureSelectorManager.class) {
            instance = new PictureSelectorManager(activity);
            return instance;
        }
    }

    public PictureSelectorManager(Activity activity) {
        mActivity = activity;
        refreshLanguage(activity);
    }

    /**
     * A null context keeps the previous value. "en", "nl" and any code not listed all map to 2, so
     * "es" also gives 2.
     */
    public static void refreshLanguage(Context mContext) {
        if (mContext == null) {
            return;
        }
        String language = LanguageUtil.getCurrLanguage(mContext);
        switch (language) {
            case "en":
                mLanguage = 2;
                break;
            case "ja":// 日本
                mLanguage = 6;
                break;
            case "de":
                mLanguage = 4;
                break;
            case "fr":
                mLanguage = 5;
                break;
            case "nl": // 荷兰
                mLanguage = 2;
                break;
            default:
                mLanguage = 2;
                break;
        }
    }

    /**
     * 打开相册
     */
    public void openGallert(final OnGallertListener onGallertListener) {
        // The system gallery is opened here, so the result comes through forSystemResult and the
        // listener receives the list the system picker returns.
        PictureSelector.create(mActivity)
                .openSystemGallery(SelectMimeType.ofImage())
                // 单选
                .setSelectionMode(1)
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        if (onGallertListener != null) {
                            onGallertListener.onGallertResult(result);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * 打开摄像头
     */
    public void openCamera(final OnCameraListener onCameraListener) {
        PictureSelector.create(mActivity)
                .openCamera(SelectMimeType.ofImage())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        if (onCameraListener != null) {
                            onCameraListener.onCameraResult(result);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * 打开相册
     */
    public interface OnGallertListener {
        void onGallertResult(List<LocalMedia> list);
    }

    /**
     * 打开摄像头
     */
    public interface OnCameraListener {
        void onCameraResult(List<LocalMedia> list);
    }
}
