/*
 * Draws expanding ripple circles where the user touches: each finger-down adds a circle centre and
 * a matching random-colour stroke paint at the same index of two parallel lists. A Handler
 * runnable redraws about every 33 ms while any circle exists. Each onDraw call grows every radius
 * by 10 and drops a circle once it reaches 500.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 波纹
 */

public class PlayView_Two extends View {
    private List<Paint> paintList = new ArrayList<>();
    private Random random;
    private Handler handler = new Handler();
    /**
     * Each entry is {x, y, radius} and shares its index with paintList, so adds and removals must
     * happen on both lists together.
     */
    private List<Float[]> circles = new ArrayList<>();
    private float initialRadius = 0;
    private float strokeWidth = 5;//画笔宽度


    public PlayView_Two(Context context) {
        this(context, null);
    }

    public PlayView_Two(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PlayView_Two(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    private void init() {
        random = new Random();
    }

    private Paint initPaint(){
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getRandomColor());
        paint.setStrokeWidth(strokeWidth);

        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no circles there is nothing to draw; the runnable's final invalidate lands here and
        // clears the view.
        if (circles.size() == 0) return;//未触碰睡眠
        // i advances only when nothing is removed, because a removal shifts the next circle into
        // slot i.
        for (int i = 0; i < circles.size(); ) {
            Float[] point = circles.get(i);
            Paint paint = paintList.get(i);
            // Radius starts at 0 and grows by exact steps of 10, so after 50 frames it equals
            // exactly 500 and the circle is dropped; it is still drawn once at 500 from the local
            // reference.
            if (point[2] != 500) {
                i++;
            } else {
                paintList.remove(i);
                circles.remove(i);
            }
            canvas.drawCircle(point[0], point[1], point[2], paint);

            point[2] += 10;


        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // The upper bits of the action give the pointer index, so a second finger reports its own
        // coordinates.
        int actionIndex = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;//动作索引
        int pointerAction = action&MotionEvent.ACTION_MASK;
        switch(pointerAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                paintList.add(initPaint());
                circles.add(new Float[]{event.getX(actionIndex), event.getY(actionIndex),initialRadius});//创建一个定点
                // Removing first keeps a single redraw chain alive even when several fingers touch
                // in quick succession.
                handler.removeCallbacks(myRunnable);
                handler.post(myRunnable);
                break;
        }
        // Returning true consumes every event, so this view keeps receiving the later pointer
        // events.
        return true;

    }

    /**
     * 生成随机颜色
     */
    private int getRandomColor() {
        int red = random.nextInt(256);
        int green = random.nextInt(256);
        // Keeps the colour from being too dark: e.g. red 200, green 100 gives sum 300, so blue
        // ranges over 81..255; a sum of at least 381 allows any blue.
        int blue = red + green < 381 ? 381 - red - green : 0;
        blue = red + green < 256 ? rand(127, 255) : rand(blue, 255);
        return Color.rgb(red, green, blue);
    }

    private int rand(int minnum, int maxnum) {
        // nextInt(max) gives 0..max-1, then the modulo folds it into 0..max-min; e.g. rand(127,
        // 255) yields 127..255.
        return random.nextInt(maxnum) % (maxnum - minnum + 1) + minnum;
    }

    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            if(circles.size()>0){
                postInvalidate();
                handler.postDelayed(myRunnable, 33);
            }else{
                postInvalidate();
                handler.removeCallbacks(myRunnable);
            }
        }
    };
}
