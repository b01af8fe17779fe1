/*
 * Draws a faint full ring as the track and, over it, a round-capped gradient arc. The arc sweeps
 * progress/max of 360°, starting at 12 o'clock and going clockwise. The ring rectangle and the
 * sweep-gradient shader depend only on size, so they are built in onSizeChanged. setMax and
 * setProgress only store a value and redraw.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.melnotra.melnotra_zh.utils.MeasureUtil;

/**
 * 渐变色圆环进度（录音时长），从顶部顺时针
 */
public class GradientRoundProgress extends View {

    /**
     * The first and last colours match, so the sweep gradient has no visible seam where it wraps
     * around.
     */
    private static final int[] COLORS = {0xFF8A4DFF, 0xFFE14DFF, 0xFF8A4DFF};

    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mMax = 100;
    private int mProgress;

    public GradientRoundProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        int stroke = MeasureUtil.dip2px(context, 4);
        mBgPaint.setStyle(Paint.Style.STROKE);
        mBgPaint.setStrokeWidth(stroke);
        mBgPaint.setColor(0x33FFFFFF);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The ring is inset by half the stroke so the stroke stays inside the view; a 100 px
        // square with a 12 px stroke gets r = 44.
        float r = (Math.min(w, h) - mPaint.getStrokeWidth()) / 2;
        mRect.set(w / 2f - r, h / 2f - r, w / 2f + r, h / 2f + r);
        SweepGradient gradient = new SweepGradient(w / 2f, h / 2f, COLORS, null);
        Matrix matrix = new Matrix();
        // SweepGradient starts at 3 o'clock, so rotating it −90° about the centre lines its start
        // up with the arc's start at the top.
        matrix.setRotate(-90, w / 2f, h / 2f);
        gradient.setLocalMatrix(matrix);
        mPaint.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawOval(mRect, mBgPaint);
        // Nothing is drawn for max ≤ 0, which also avoids dividing by zero, or for progress ≤ 0.
        // Progress above max is capped, so 150 of 100 draws a full circle.
        if (mMax > 0 && mProgress > 0) {
            canvas.drawArc(mRect, -90, 360f * Math.min(mProgress, mMax) / mMax, false, mPaint);
        }
    }
}
