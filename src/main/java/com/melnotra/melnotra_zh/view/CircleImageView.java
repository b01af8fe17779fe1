/*
 * Image view that crops its picture to a circle and can overlay a grade badge in the top-right
 * corner and a green online dot on the lower-right rim. The circle path is rebuilt in
 * onSizeChanged. onDraw uses it as an inverse-filled mask that erases everything outside the
 * circle on an offscreen layer. The badge drawable arrives asynchronously through a Glide target
 * that stores it and redraws. setKing and setIsOnline set the state that onDraw reads.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * 圆形头像：会员（king == 1）右上角显示等级图标，在线（online == 1）右下角显示绿点
 */
public class CircleImageView extends AppCompatImageView {

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOnlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMaskPath = new Path();
    private Drawable mGradeDrawable;
    private boolean isOnline;

    /**
     * The target owns the badge drawable: onResourceReady keeps it for onDraw, and onLoadCleared
     * drops the reference when Glide clears the request, so a released resource is not drawn.
     */
    private final CustomTarget<Drawable> mGradeTarget = new CustomTarget<Drawable>() {
        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            mGradeDrawable = resource;
            invalidate();
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            mGradeDrawable = null;
            invalidate();
        }
    };

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        // DST_OUT removes destination pixels wherever the mask is drawn, and INVERSE_WINDING fills
        // the outside of the circle, so drawing the path erases the corners.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mMaskPath.setFillType(Path.FillType.INVERSE_WINDING);
        mOnlinePaint.setColor(0xFF33DD66);
    }

    /**
     * 会员标识，gradeIcon 为等级图标地址
     */
    public void setKing(int king, Context context, String gradeIcon) {
        // A badge is loaded only when king is 1 and the icon address is non-empty. Any other input
        // clears a pending or finished load and hides the badge at once.
        if (king == 1 && !TextUtils.isEmpty(gradeIcon)) {
            Glide.with(context).load(gradeIcon).into(mGradeTarget);
        } else {
            Glide.with(context).clear(mGradeTarget);
            mGradeDrawable = null;
            invalidate();
        }
    }

    public void setIsOnline(int online) {
        // Any value other than 1 counts as offline.
        isOnline = online == 1;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMaskPath.rewind();
        // The circle is centred with half the shorter side as its radius, so a 120×80 view gets
        // radius 40 at (60, 40).
        mMaskPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        float r = Math.min(w, getHeight()) / 2f;
        // 图片画在图层上，再擦掉圆外部分
        int layer = canvas.saveLayer(0, 0, w, getHeight(), null);
        super.onDraw(canvas);
        canvas.drawPath(mMaskPath, mMaskPaint);
        canvas.restoreToCount(layer);
        if (mGradeDrawable != null) {
            // The badge is drawn after the layer is restored, so it is not clipped. It is a square
            // a third of the circle's diameter, pinned to the view's top-right: r = 60 gives size
            // 40 and bounds (w − 40, 0, w, 40).
            int size = Math.round(r * 2 / 3);
            mGradeDrawable.setBounds(w - size, 0, w, size);
            mGradeDrawable.draw(canvas);
        }
        if (isOnline) {
            float d = r * 0.7071f;// 45° 方向圆周上
            // Also drawn outside the mask. Example: r = 60 puts the centre about 42.4 px right of
            // and below the middle, with a dot radius of 10.
            canvas.drawCircle(w / 2f + d, getHeight() / 2f + d, r / 6, mOnlinePaint);
        }
    }
}
