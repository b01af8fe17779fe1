/*
 * Loads an image with Glide and blurs it when it is flagged sensitive and the viewer hasn't opted
 * in.
 */
package com.melnotra.melnotra_zh.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import jp.wasabeef.glide.transformations.BlurTransformation;

/**
 * Glide 图片加载
 */
public final class GlideImageUtil {

    /**
     * 敏感图片（photoSex == 1）在用户未开启查看敏感内容（viewSex == 0）时模糊显示；占位/错误图传 0 表示不设置
     */
    public static void loadBlurredImage(Context context, String url, ImageView imageView, int placeholder, int error,
                                        int photoSex, int viewSex) {
        RequestOptions options = new RequestOptions().placeholder(placeholder).error(error);
        if (photoSex == 1 && viewSex == 0) {
            // BlurTransformation(25, 4) blurs with radius 25 after downsampling by 4. Any other
            // photoSex/viewSex pair loads the image unblurred.
            options = options.transform(new BlurTransformation(25, 4));
        }
        Glide.with(context).load(url).apply(options).into(imageView);
    }
}
