/*
 * Animates a filled heart shape that grows out from the view center while fading, then restarts. A
 * background thread started on attach raises the scale rate and lowers alpha about every 10ms and
 * requests a redraw. When alpha runs out it resets both values. onDraw rebuilds the heart Path
 * from the parametric heart curve, scaled by rate around the view center, and fills it with the
 * current alpha. Detaching clears isRun, which ends the thread's loop.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.melnotra.melnotra_zh.utils.LogUtil;

/**
 * 水波纹效果
 */
public class RippleView extends View {
    private Path path;
    /**
     * Starting scale; the animation thread resets rate to this value after each cycle.
     */
    private float fRate = 1;//最小值--核心变量：0~
    private float fMaxRate = 20;//最大值
    private float fVarRate = 0.2f;//变化率
    private float fAlpha = 1f;//透明度
    /**
     * Number of animation ticks a full fade takes; onMeasure derives the per-tick alpha step from
     * it.
     */
    private float fCount = 200f;//动画间隔次数
    private float rate = 1;//递增变量

    private int color = Color.RED;//初始化时的颜色
    private float alpha = 255;
    private boolean isRun = false;// flag:判断动画是否运行

    private Paint paint;
    private AnimThread animThread;//动画线程，不断自增率，重绘view

    /**
     * Running extremes of the drawn x coordinates across all frames; they are only logged.
     */
    private float minX = 1080;//X轴最小坐标
    private float maxX = 0;//X轴最大坐标

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setAlpha((int) alpha);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2);

        path = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 255 / 200 = 1.275 alpha lost per tick, so a cycle lasts about 200 ticks.
        fAlpha = 255 / fCount;
        LogUtil.e("fVarRate:" + fVarRate + ", fAlpha:" + fAlpha);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(color);
        // setColor also overwrites alpha with the color's own (opaque for red), so alpha must be
        // applied afterward.
        paint.setAlpha((int) alpha);
        path.reset();

        float x;
        float y;
        int measuredWidth = getMeasuredWidth() / 2;//中心点x
        int measuredHeight = getMeasuredHeight() / 2;//中心点y

        // Starts the path above the center; the first curve point at angle 0 lies at y = center -
        // 5·rate.
        path.moveTo(measuredWidth, measuredHeight - rate * fRate);

        double pi = 2 * Math.PI;//大圈环
        // A step of 0.001 radians yields about 6283 segments per frame.
        for (double d = 0; d <= pi; d += 0.001) {//小圈环（d为角度）
            x = (float) (16 * (Math.sin(d)) * (Math.sin(d)) * (Math.sin(d)));
            // Heart curve: at d = 0, 13 - 5 - 2 - 1 = 5, the top notch; the curve spans x in [-16,
            // 16].
            y = (float) (13 * Math.cos(d) - 5 * Math.cos(2 * d) - 2 * Math.cos(3 * d) - Math.cos(4 * d));

            //基于中心点按比例缩放，连接各点形成心形
            x = measuredWidth - x * rate;
            // Subtracting flips the curve vertically, since screen y grows downward, so the heart
            // is drawn upright.
            y = measuredHeight - y * rate;

            if (x < minX) {
                minX = Math.min(x, minX);
                LogUtil.e("minX:"+minX +", 最小值角度：" +Math.toDegrees(d));
            }
            if (x > maxX) {
                maxX = Math.max(x, maxX);
                LogUtil.e("maxX:"+maxX +", 最大值角度：" +Math.toDegrees(d));
            }

            path.lineTo(x, y);
        }

        canvas.drawPath(path, paint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isRun = true;

        //创建动画
        animThread = new AnimThread();
        // A new thread is created on each attach, so the view must be detached before it can be
        // attached again.
        animThread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The loop stops at its next condition check; the thread is not interrupted or joined.
        isRun = false;
        if (animThread != null)
            animThread = null;
    }

    private class AnimThread extends Thread {
        @Override
        public void run() {
            while (isRun && !Thread.currentThread().isInterrupted()) {
                // Each tick adds 0.2, so after the 200 ticks of one fade the scale has grown from
                // 1 to about 41.
                rate += fVarRate;//递增变量自增
                alpha -= fAlpha;//透明度递减

                // Resetting both at once restarts the heart small and opaque.
                if (alpha <= 0) {//当透明度为0时，重新初始化递增变量和透明度
                    rate = fRate;
                    alpha = 255;
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // postInvalidate is required because this runs off the UI thread.
                postInvalidate();
            }
        }
    }
}
