/*
 * Draws a shrinking colored ring at each press point. Every new finger adds a circle of radius 500
 * with a random stroke color, and a Handler loop redraws every 100 ms while any circle remains.
 * Each draw shrinks every circle by 30 px and removes it once its radius is negative, so a ring
 * shows for 17 frames.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlayView_One extends View {
	private Handler handler = new Handler();
	/**
	 * Each entry is {x, y, radius}; paintList holds the matching paint at the same index.
	 */
	private List<Float[]> circles=new ArrayList<>();
	private float radius=500;
	private float strokeWidth = 5;
	private Random random;
	private List<Paint> paintList=new ArrayList<>();
	private float scaleRadius=0.06f;

	public PlayView_One(Context context) {
		this(context, null);
	}

	public PlayView_One(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PlayView_One(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init(){
		random=new Random();

	}

	//初始化画笔
	private Paint initPaint(){
		Paint paint=new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(getRandomColor());
		paint.setStrokeWidth(strokeWidth);
		return paint;
	}

	private Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			// The runnable reschedules itself while circles remain. Once the list is empty, one
			// last invalidate clears the final frame and the loop stops.
			if(circles.size()>0){
				postInvalidate();
				handler.postDelayed(myRunnable, 100);
			}else{
				postInvalidate();
				handler.removeCallbacks(myRunnable);
			}
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Resumes the loop after reattach only if circles are still shrinking.
		if(circles.size()>0){
			handler.removeCallbacks(myRunnable);
			handler.post(myRunnable);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(myRunnable);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(circles.size()==0){
			return;
		}

		for (int i = 0; i < circles.size(); i++) {
			Float[] floats=circles.get(i);
			Paint paint=paintList.get(i);
			// Removing entry i from both lists keeps them aligned. Drawing ends for this frame and
			// continues on the next tick.
			if(floats[2]<0){
				paintList.remove(i);
				circles.remove(i);
				return;
			}
			canvas.drawCircle(floats[0], floats[1], floats[2], paint);
			// Shrinking happens in onDraw, so its rate follows how often the view redraws:
			// 500*0.06 = 30 px per draw.
			floats[2]=floats[2]-radius*scaleRadius;
			Log.e("play_one",""+floats[2]);
		}


	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int action=event.getAction();
		// The upper byte holds the pointer index, which is 0 for ACTION_DOWN.
		int index=action>>8;
		action=action&MotionEvent.ACTION_MASK;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				paintList.add(initPaint());
				circles.add(new Float[]{event.getX(index),event.getY(index),radius});
				// Removing before posting leaves only one copy of the loop queued.
				handler.removeCallbacks(myRunnable);
				handler.post(myRunnable);
				break;
			default:
				break;
		}
		return true;
	}




	//获取随机颜色
	private int getRandomColor() {
		// 获取一个随机生成的颜色
		int R = random.nextInt(256);
		int G = random.nextInt(256);
		int B=R+G;
		// When R+G is under 256, blue falls in 127-255; otherwise its floor is 381 minus R+G.
		if(B<256){
			B=rand(127,255);
		}else{
			int min=381-B;
			if(min<=0){
				min=0;
			}
			B=rand(min,255);
		}
		return Color.rgb(R, G, B);
	}


	// 取min到max之间的随机数，非加强均衡性随机
	private int rand(int min, int max) {
		return random.nextInt(max) % (max - min + 1) + min;
	}

}
