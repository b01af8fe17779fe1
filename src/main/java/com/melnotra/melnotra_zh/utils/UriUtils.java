/*
 * Resolves a picked-image Intent to a readable file path.
 */
package com.melnotra.melnotra_zh.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uri 转文件路径
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * 相册选择结果的图片路径：file:// 直接取路径，content:// 复制到缓存目录后返回其路径，失败返回null
     */
    public static String getImagePath(Context context, Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Every call writes the same cache file "pick_image", so each new pick overwrites the
        // previous copy. The returned path must be used before the next call.
        File file = new File(context.getCacheDir(), "pick_image");
        try (InputStream is = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return file.getPath();
        } catch (Exception e) {
            LogUtil.e("getImagePath error:" + e);
            return null;
        }
    }
}
