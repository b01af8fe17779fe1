/*
 * A Glide transformation that center-crops to the requested size, then rounds the corners with a
 * radius converted to pixels once, at construction. equals, hashCode and updateDiskCacheKey depend
 * only on that pixel radius. Glide therefore shares memory and disk cache entries between
 * instances with the same radius and keeps different radii apart.
 */
package com.melnotra.melnotra_zh.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.melnotra.melnotra_zh.utils.MeasureUtil;

import java.security.MessageDigest;

/**
 * Glide 圆角图片：居中裁剪后切圆角，半径单位 dp
 */
public class GlideRoundTransform extends BitmapTransformation {

    private static final String ID = "com.melnotra.melnotra_zh.glide.GlideRoundTransform";

    private final int mRadius;

    public GlideRoundTransform(Context context, int radiusDp) {
        mRadius = MeasureUtil.dip2px(context, radiusDp);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        return TransformationUtils.roundedCorners(pool, cropped, mRadius);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlideRoundTransform && ((GlideRoundTransform) o).mRadius == mRadius;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + mRadius;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key is the class id with the radius appended; for example, a 24 px radius writes ID
        // + "24".
        messageDigest.update((ID + mRadius).getBytes(CHARSET));
    }
}
