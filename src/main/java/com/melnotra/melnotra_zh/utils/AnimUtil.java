/*
 * Static helpers that start ready-made view animations. Each call goes through startAnimation,
 * which replaces whatever animation the view was running. The rotating, bouncing and heartbeat
 * animations repeat forever until the view's animation is cleared, which here only stopHeart does.
 */
package com.melnotra.melnotra_zh.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * 常用动画
 */
public final class AnimUtil {

    private AnimUtil() {
    }

    /**
     * 加载中图标：顺时针无限旋转
     */
    public static void rotate(ImageView view) {
        rotate(view, 0);
    }

    /**
     * 无限旋转，reversal 为1时逆时针（反转），否则顺时针
     */
    public static void rotate(View view, int reversal) {
        // Pivot 0.5 of the view's own size is its center. The linear interpolator keeps the speed
        // constant, so each 1000 ms turn joins the next without slowing.
        RotateAnimation animation = new RotateAnimation(0f, reversal == 1 ? -360f : 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(animation);
    }

    /**
     * 手势提示：上下往复移动
     */
    public static void translate(Context context, ImageView view) {
        // Moves down by 20dp (positive y is downward) over 800 ms. REVERSE brings it back over the
        // next 800 ms, so a full bounce takes 1600 ms.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, MeasureUtil.dip2px(context, 20));
        animation.setDuration(800);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    /**
     * 左右抖动提示
     */
    public static void shakeAnimation(Context context, ImageView view) {
        TranslateAnimation animation = new TranslateAnimation(0, MeasureUtil.dip2px(context, 5), 0, 0);
        // CycleInterpolator(4) maps progress t to sin(2π·4·t), so in 500 ms the view swings four
        // times between +5dp and -5dp and ends where it started.
        animation.setInterpolator(new CycleInterpolator(4));
        animation.setDuration(500);
        view.startAnimation(animation);
    }

    /**
     * 心跳：显示并循环缩放
     */
    public static void startHeart(ImageView view) {
        view.setVisibility(View.VISIBLE);
        // Shrinks to 70% around the center and grows back, taking 250 ms each way.
        ScaleAnimation animation = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(250);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    public static void stopHeart(ImageView view) {
        view.clearAnimation();
        // INVISIBLE rather than GONE keeps the view's space, so the surrounding layout does not
        // shift.
        view.setVisibility(View.INVISIBLE);
    }
}
