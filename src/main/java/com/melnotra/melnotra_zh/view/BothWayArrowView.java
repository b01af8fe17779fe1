/*
 * Draws a white arc centred on the view's bottom-middle point, spanning 45° either side of
 * straight up, with an arrowhead at each end and a filled dot that slides along the arc. An
 * infinite, reversing ValueAnimator moves the dot's value from -1 to 1 and back, one second per
 * pass. Each frame stores the value, requests a redraw and passes the value to the optional
 * listener. The animation starts when the view is attached to a window and is cancelled when it is
 * detached, so the listener only gets values while the view is attached.
 */
package com.melnotra.melnotra_zh.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melnotra.melnotra_zh.utils.MeasureUtil;

/**
 * 手势提示：左右摆动的双向弧形箭头，摆动值 -1（右）~ 1（左）通过 OnValueListener 回调
 */
public class BothWayArrowView extends View {

    /**
     * Half-width of the arc in degrees; onDraw sweeps from 270 − 45 to 270 + 45, which on
     * Android's y-down canvas is the top part of the circle.
     */
    private static final float SWING_ANGLE = 45;// 弧线两端相对正上方的角度

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private final ValueAnimator mAnimator = ValueAnimator.ofFloat(-1f, 1f);
    private float mValue;
    private OnValueListener mListener;

    public BothWayArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(MeasureUtil.dip2px(context, 2));
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mAnimator.setDuration(1000);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mValue = (float) animation.getAnimatedValue();
                invalidate();
                if (mListener != null) {
                    mListener.onValueChange(mValue);
                }
            }
        });
    }

    public void setOnValueListener(OnValueListener listener) {
        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops the infinite animation, so it no longer invalidates or calls back while
        // off screen; start() on the next attach begins again from -1.
        mAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 以底部中点为圆心的圆弧，两端带箭头，圆点随摆动值移动
        float stroke = mPaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight();
        // Leaves room for the arrowheads and dot. If the stroke is 2 px, a 200×100 px view gives
        // cx = 100, cy = 100 and r = min(100, 100) − 8 = 92.
        float r = Math.min(cx, cy) - stroke * 4;
        float head = stroke * 3;
        mRect.set(cx - r, cy - r, cx + r, cy + r);
        mPaint.setStyle(Paint.Style.STROKE);
        // Android measures angles clockwise from the positive x axis, so starting at 225° and
        // sweeping 90° runs from upper-left through straight up to upper-right.
        canvas.drawArc(mRect, 270 - SWING_ANGLE, SWING_ANGLE * 2, false, mPaint);
        mPath.reset();
        // side −1 handles the left end (225°) and side 1 the right end (315°).
        for (int side = -1; side <= 1; side += 2) {
            double a = Math.toRadians(270 + side * SWING_ANGLE);
            float x = cx + (float) (r * Math.cos(a));
            float y = cy + (float) (r * Math.sin(a));
            // 箭头两翼：沿切线方向回折
            double t = a - side * Math.PI / 2;
            for (int wing = -1; wing <= 1; wing += 2) {
                // Each wing is a line of length head at 45° either side of the tangent, so the
                // wings meet at the arc end at a right angle. At the right end they point toward
                // 180° and 270°.
                double w = t + wing * Math.PI / 4;
                mPath.moveTo(x, y);
                mPath.lineTo(x + (float) (head * Math.cos(w)), y + (float) (head * Math.sin(w)));
            }
        }
        canvas.drawPath(mPath, mPaint);
        // The angle moves opposite to the value. A value of 1 gives 225° (left end), −1 gives 315°
        // (right end) and 0 gives straight up.
        double a = Math.toRadians(270 - SWING_ANGLE * mValue);
        // The style is switched to FILL for the dot, and the next onDraw sets STROKE again before
        // drawing the arc, so this order matters.
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), stroke * 2, mPaint);
    }

    public interface OnValueListener {
        void onValueChange(float value);
    }
}
