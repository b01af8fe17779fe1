/*
 * Draws fading finger trails onto an off-screen bitmap, and onDraw copies that bitmap to the
 * screen. onMeasure creates the bitmap and its canvas. onTouchEvent wipes that canvas, redraws on
 * it for each event and then calls invalidate, so it relies on onMeasure having run with a
 * positive size. Each of 20 pointer slots has a newest-first point list, start coordinates and its
 * own randomly coloured paint, set when fingers go down.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlayView extends View {
    private static final String TAG = "PlayView";

    /**
     * Used only when onDraw copies the bitmap to the screen.
     */
    private Paint paint; // 设置画笔
    /**
     * Off-screen surface; touch handling draws here, not on the view's own canvas.
     */
    private Bitmap bitmap;
    private Canvas canvas;

    /**
     * One paint per pointer slot, replaced with a new random colour on every down event.
     */
    private Paint[] paintArr = new Paint[20];

    class Point {
        public float x = 0;
        public float y = 0;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * One pointer's trail, kept newest first because ACTION_MOVE inserts at index 0.
     */
    class PointList {
        List<Point> mArray = new ArrayList<>();

        public Point get(int i) {
            return mArray.get(i);
        }

        public void add(Point point) {
            mArray.add(point);
        }

        public void add(int i, Point point) {
            mArray.add(i, point);
        }

        /**
         * Drops the previous trail and starts a new one holding only the given point.
         */
        public void addFirst(Point point) {
            mArray = new ArrayList<>();
            mArray.add(point);
        }

        public void remove(int i) {
            mArray.remove(i);
        }

        public int size() {
            return mArray.size();
        }
    }

    /**
     * These arrays are indexed by pointer slot, so a slot of 20 or more would throw
     * ArrayIndexOutOfBoundsException.
     */
    private PointList[] mPointArr = new PointList[20];
    private float[] mStartXs = new float[20];
    private float[] mStartYs = new float[20];
    private float[] mEndXs = new float[20];
    private float[] mEndYs = new float[20];
    /**
     * Stroke width of the newest segment, 20 dp converted to pixels for the display density.
     */
    private int pointRadius = dp2px(20);

    /**
     * Width lost per step of age: segment j is drawn at pointRadius × (1 − 0.06 × j).
     */
    private float scaleRadius = 0.06f;

    private Random random;

    public PlayView(Context context) {
        this(context, null);
    }

    public PlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Every slot gets a list up front, so ACTION_MOVE never reads a null list.
        for (int i = 0; i < mPointArr.length; i++) {
            mPointArr[i] = new PointList();
        }

        random = new Random();
        paint = new Paint(Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(pointRadius);
        paint.setColor(getRandomColor());
        paint.setAntiAlias(true); // 去掉锯齿
        paint.setDither(true); // 防抖
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Returns a separate paint so each pointer has its own colour, and its stroke width can change
     * without affecting other pointers.
     */
    private Paint initPaint() {
        Paint paint = new Paint(Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(pointRadius);
        paint.setColor(getRandomColor());
        paint.setAntiAlias(true); // 去掉锯齿
        paint.setDither(true); // 防抖
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        return paint;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();
        // The bitmap is reallocated only when the size changes; a new size discards everything
        // drawn so far.
        if (width > 0 && height > 0 && (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            // RGB_565 has no alpha channel.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            canvas = new Canvas(bitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = MotionEvent.ACTION_MASK & event.getAction();
        // The pointer index sits in bits 8–15 of the action. For example, 0x0105 gives action 5
        // (ACTION_POINTER_DOWN) and index 1.
        int point = (MotionEvent.ACTION_POINTER_INDEX_MASK & event.getAction()) >> 8;
        int pointId = -1;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Log.e(TAG, "down" + "第" + (point + 1) + "个手指按下");
                // Each handled event first wipes the bitmap, so only what this event draws stays
                // visible.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);

                // Uses the pointer index as the slot, restarts that slot's trail, and marks its
                // start with a dot.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    pointId = i;
                    paintArr[pointId] = initPaint();
                    mStartXs[pointId] = event.getX(pointId);
                    mStartYs[pointId] = event.getY(pointId);
                    mPointArr[pointId].addFirst(new Point(mStartXs[pointId], mStartYs[pointId]));
                    canvas.drawPoint(mStartXs[pointId], mStartYs[pointId], paintArr[pointId]);
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                Log.e(TAG, "第" + (point + 1) + "个手指按下");
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);

                // Restarts every pointer currently down, not only the new one, so all of them get
                // new colours.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    pointId = i;
                    Log.e(TAG, "POINTER" + "第" + (pointId + 1) + "个手指按下");
                    paintArr[pointId] = initPaint();
                    mStartXs[pointId] = event.getX(pointId);
                    mStartYs[pointId] = event.getY(pointId);
                    mPointArr[pointId].addFirst(new Point(mStartXs[pointId], mStartYs[pointId]));
                    canvas.drawPoint(mStartXs[pointId], mStartYs[pointId], paintArr[pointId]);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);

                for (int i = 0; i < event.getPointerCount(); i++) {
                    // Here the slot is the pointer id, while coordinates are still read by index
                    // i.
                    pointId = event.getPointerId(i);
                    mPointArr[pointId].add(0, new Point(event.getX(i), event.getY(i)));
                    Log.e(TAG, "==================" + pointId + "===================" + mPointArr[pointId].size());
                    // Draw the trail, each older segment thinner than the one before
                    for (int j = 0; j < mPointArr[pointId].size() - 1; j++) {
                        // For j=0 the scale is 1, for j=10 it is 0.4 and for j=16 it is 0.04. At
                        // j=17 it reaches −0.02 and the loop stops, so at most 17 segments are
                        // drawn.
                        float scale = 1 - scaleRadius * (float) j;
                        if (scale < 0) {
                            break;
                        }
                        // The width set last stays on this paint until a down event replaces it.
                        paintArr[pointId].setStrokeWidth(pointRadius * scale);
                        Log.e(TAG, "x=" + mPointArr[pointId].get(j).x + ", y=" + mPointArr[pointId].get(j).y + ", j=" + j + " " + "StrokeWidth=" + paintArr[pointId].getStrokeWidth() + ", scale=" + (1 - scaleRadius * (float) j));
                        canvas.drawLine(mPointArr[pointId].get(j).x, mPointArr[pointId].get(j).y, mPointArr[pointId].get(j + 1).x, mPointArr[pointId].get(j + 1).y, paintArr[pointId]);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                Log.d(TAG, "MotionEvent.ACTION_UP");

                // Lifting the last finger blanks the view; the stored trails remain until the next
                // down event.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                break;
        }
        // Schedules onDraw to show the updated bitmap. Returning true keeps the rest of the
        // gesture coming to this view.
        invalidate();
        return true;
    }

    /**
     * 产生一个随机背景颜色
     */
    private int getRandomColor() {
        int red, blue, green;
        red = random.nextInt(256);
        blue = random.nextInt(256);
        green = red + blue;//计算前两种颜色之和，为后面的颜色生成提供依据
        // The lower red+blue is, the higher the minimum for the third value, which keeps colours
        // away from dark; clamped at 0 when the sum exceeds 381.
        green = 381 - green;
        if (green <= 0) {
            green = 0;
        }
        if (red + blue < 256) {
            green = rand(127, 255); // 此时选择第三种颜色
        } else {
            // For example, red 200 and blue 150 give 381−350=31, so the third value is drawn from
            // 31 to 255.
            green = rand(green, 255);
        }
        // Color.rgb takes red, green, blue in that order, so `blue` fills the green channel and
        // `green` fills the blue one.
        int color = Color.rgb(red, blue, green);
        return color;
    }

    private int rand(int min, int max) {
        int rand = random.nextInt(max);
        // For example, rand(127, 255) takes nextInt(255), giving 0–254, then mod 129 plus 127,
        // giving 127–255.
        rand = rand % (max - min + 1) + min;
        return rand;
    }

    protected int dp2px(int dp) {
        // Scales by the display density; the cast drops the fractional part.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
