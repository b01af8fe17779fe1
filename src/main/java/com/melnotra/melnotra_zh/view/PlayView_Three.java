/*
 * Draws one fading, tapering trail per finger, with the trails cut from a single multi-touch drag.
 * onTouchEvent records touch points into a fixed array of twenty PointList buffers and picks a
 * random-colored Paint for each pointer. onDraw clears an offscreen bitmap, repaints every trail
 * as line segments that thin toward the oldest point, and then copies the bitmap to the screen. On
 * the last finger lift a Handler-posted Runnable trims the oldest point from every trail each half
 * second, so the trails shrink until none has a segment left.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 笔刷圆点变细
 */
public class PlayView_Three extends View {
    private static final String TAG = "PlayView";

    /**
     * Slots are filled by pointer index on touch-down, so at most twenty simultaneous pointers are
     * supported.
     */
    private Paint[] paintArr = new Paint[20];
    /**
     * Each trail is stored newest point first and capped at pointSize points.
     */
    private PointList[] mPointArr = new PointList[20];

    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    private Random random;

    private float[] mStartXs = new float[20];
    private float[] mStartYs = new float[20];
    private float[] mEndXs = new float[20];
    private float[] mEndYs = new float[20];

    /**
     * Stroke width of the newest segment; 20dp is converted to pixels with the display density
     * during construction.
     */
    private int pointRadius = dp2px(20);
    private float scaleRadius = 0.06f;

    /**
     * 1 / 0.06 + 1 = 17.67, truncated to 17 points per trail, so the taper factor 1 - 0.06·j stays
     * positive for the highest segment index j = 16.
     */
    private int pointSize = (int) (1 / scaleRadius + 1);

    private boolean isDraw = false;
    /**
     * The no-argument Handler posts to the looper of the thread that constructs the view, so
     * myRunnable mutates the trails on that same thread.
     */
    private Handler handler = new Handler();

    public PlayView_Three(Context context) {
        this(context, null);
    }

    public PlayView_Three(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayView_Three(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        for (int i = 0; i < mPointArr.length; i++) {
            mPointArr[i] = new PointList();
        }

        random = new Random();
        paint = new Paint(Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(pointRadius);//画笔宽度
        paint.setColor(getRandomColor());
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    private Paint initPaint() {
        Paint paint = new Paint(Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(pointRadius);//画笔宽度
        paint.setColor(getRandomColor());
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A new bitmap is made on every measure pass, discarding whatever was drawn before.
        bitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.RGB_565);
        canvas = new Canvas(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (int i = 0; i < mPointArr.length; i++) {
            // j starts at 1 because each segment joins point j-1 to point j; with pointRadius
            // 60px, j=1 gives 56.4px and j=16 gives 2.4px, so the line is thickest at the finger.
            for (int j = 1; j < mPointArr[i].size(); j++) {
                paintArr[i].setStrokeWidth(pointRadius * (1 - scaleRadius * j));
                Log.e("PlayView", "x=" + mPointArr[i].get(j).x + ", y=" + mPointArr[i].get(j).y + ", j=" + j + " StrokeWidth=" + paintArr[i].getStrokeWidth() + ", scale=" + (1 - scaleRadius * j));
                this.canvas.drawLine(mPointArr[i].get(j - 1).x, mPointArr[i].get(j - 1).y, mPointArr[i].get(j).x, mPointArr[i].get(j).y, paintArr[i]);
            }
            Log.e("PlayView", "==================================");
        }

        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Extracts which pointer caused a POINTER_DOWN; it is only used for logging.
        int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Log.e("PlayView", "down" + "第1个手指按下");
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // A fresh gesture discards every trail, including those left over from a previous
                // fade.
                for (int i = 0; i < mPointArr.length; i++) {
                    mPointArr[i] = new PointList();
                }
                for (int i = 0; i < event.getPointerCount(); i++) {
                    paintArr[i] = initPaint();

                    mStartXs[i] = event.getX(i);
                    mStartYs[i] = event.getY(i);
                    mPointArr[i].add(new Point(mStartXs[i], mStartYs[i]));
                    canvas.drawPoint(mStartXs[i], mStartYs[i], paintArr[i]);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.e("PlayView", "第" + (actionIndex + 1) + "个手指按下");

                // Existing trails are kept, but every current pointer gets a new random paint, so
                // earlier fingers change color too.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                for (int i = 0; i < event.getPointerCount(); i++) {
                    Log.e("PlayView", "POINTER" + "第" + (i + 1) + "个手指按下");
                    paintArr[i] = initPaint();

                    mStartXs[i] = event.getX(i);
                    mStartYs[i] = event.getY(i);
                    mPointArr[i].add(new Point(mStartXs[i], mStartYs[i]));
                    canvas.drawPoint(mStartXs[i], mStartYs[i], paintArr[i]);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    // Trails are indexed by pointer id here but by pointer index on touch-down;
                    // the id must stay below twenty.
                    int id = event.getPointerId(i);

                    mPointArr[id].add(new Point(event.getX(i), event.getY(i)));

                    Log.e("PlayView", "==================" + id + "===================" + mPointArr[id].size() + "==========" + pointSize);
                }
                break;
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "MotionEvent.ACTION_UP");
                // Only the last finger's lift starts the fade; other lifts leave the trails as
                // they are.
                startThread();
                break;
        }

        invalidate();
        // Returning true keeps the later move and up events of this gesture coming to this view.
        return true;
    }

    private void startThread() {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Removing pending posts first keeps a single fade chain running even if lifts arrive
        // quickly.
        handler.removeCallbacks(myRunnable);
        handler.post(myRunnable);
    }

    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            isDraw = false;
            // The redraw is requested before this tick's trim, so it shows the trails with one
            // point fewer.
            postInvalidate();
            for (int i = 0; i < mPointArr.length; i++) {
                // A trail with one point draws no segment, so trimming stops there; its oldest
                // point sits at the end of the list.
                if (mPointArr[i].size() > 1) {
                    mPointArr[i].remove(mPointArr[i].size() - 1);
                    isDraw = true;
                }
            }
            if (isDraw) {
                // Reposts itself every 500ms while any trail still shrank this tick.
                handler.postDelayed(myRunnable, 500);
            } else {
                handler.removeCallbacks(myRunnable);
            }
        }
    };

    /**
     * Clears the offscreen bitmap and cancels any pending fade tick.
     */
    private void stopThread() {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        handler.removeCallbacks(myRunnable);
    }

    /**
     * 生成随机颜色
     */
    private int getRandomColor() {
        int red = random.nextInt(256);
        int green = random.nextInt(256);
        // This value only serves as the lower bound below; e.g. red 200, green 100 gives 81, and
        // blue is then drawn from rand(81, 255).
        int blue = red + green < 381 ? 381 - red - green : 0;
        // Dark red-green mixes (sum below 256) get a blue of 127 or more; e.g. red 100, green 50
        // uses rand(127, 255).
        blue = red + green < 256 ? rand(127, 255) : rand(blue, 255);
        return Color.rgb(red, green, blue);
    }

    private int rand(int minnum, int maxnum) {
        // Returns a value in [minnum, maxnum - 1] when minnum ≥ 0; e.g. rand(81, 255) is
        // nextInt(255) % 175 + 81, which spans 81 to 255 only for inputs below 175.
        return random.nextInt(maxnum) % (maxnum - minnum + 1) + minnum;
    }

    /**
     * dp转px
     */
    protected int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * A touch coordinate in view pixels.
     */
    class Point {
        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float x;
        public float y;
    }

    class PointList {
        List<Point> mArray = new ArrayList<Point>();

        public Point get(int i) {
            return mArray.get(i);
        }

        public void add(Point p) {
            // Inserting at index 0 keeps the newest point first; once size reaches 18, index 17,
            // the oldest point, is dropped.
            mArray.add(0, p);

            if (mArray.size() > pointSize) {
                mArray.remove(pointSize);
            }
        }

        public void remove(int i) {
            mArray.remove(i);
        }

        public int size() {
            return mArray.size();
        }
    }
}
