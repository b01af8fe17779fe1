/*
 * Downsamples images while decoding and saves bitmaps as JPEG.
 */
package com.melnotra.melnotra_zh.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片压缩
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * 按2的倍数采样读取图片，使长边不超过 maxSize 像素
     */
    public static Bitmap compressImageFromFile(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth/outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles until the long side fits. For 4000x3000 with maxSize 1000 it tests 4000, 2000,
        // then 1000 and ends at 4. An unreadable file gives -1 sizes, so the loop doesn't run and
        // the decode returns null.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > maxSize) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 以JPEG(质量80)写入 outPath
     */
    public static File compressImageFile(String outPath, Bitmap bitmap) {
        File file = new File(outPath);
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The File is returned even when writing failed; the IOException is only printed.
        return file;
    }
}
