/*
 * Draws a fading, colored trail behind each finger on the view and turns vertical finger travel
 * into a speed value for listeners. Touch events and setPointArr push points onto the front of a
 * per-pointer PointList. A background thread started on attach calls postInvalidate about every 33
 * ms and then shrinks every point's radius, dropping points whose radius falls below zero, so
 * trails taper and vanish. onDraw and refreshRadius lock the same PointList while walking it. Each
 * move event reports the combined speed and the newest point of each moving finger to the
 * registered listeners.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.melnotra.melnotra_zh.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PlayView_Four extends View {
	private static final String TAG = "PlayView_Four";
	/**
	 * Per-pointer state is indexed by pointer id; the touch handlers skip ids of 20 or more.
	 */
	private Paint[] paintArr=new Paint[20];
	private float[] mDownYArr=new float[20];
	private Canvas canvas;
	private Paint paint;
	/**
	 * Each trail keeps its newest point at index 0. The UI thread writes it and the refresh thread
	 * shrinks it, so both sides lock the list.
	 */
	private volatile PointList[] mPointArr=new PointList[20];

	private Point lastPoint1,lastPoint2;

	private float[] mStartXs=new float[20];
	private float[] mStartYs=new float[20];
	private float[] mEndXs=new float[20];
	private float[] mEndYs=new float[20];
	private int height=0;

	private Random random;

	/**
	 * Field initializers run after the View constructor, so getResources() is available here. At
	 * density 2 this is 40 px, making scaleRadius 2.4 px per tick, so a fresh point is removed
	 * after 17 ticks, roughly 0.56 s at 33 ms.
	 */
	private int pointRadius=dp2px(20);
 	private float scale=0.06f;
	private float scaleRadius=pointRadius*scale;
	private Bitmap bitmap;
	/**
	 * Sleep between refresh ticks in ms, giving roughly 30 frames per second.
	 */
	private long mPlayRefreshTime=33L;

	//屏幕刷新速度 设置为屏幕高度的n倍每秒，最小为20
	private float mScreenSpeed=20f;

	/**
	 * Base speed in whole units: the progress bar value at first touch plus the contributions of
	 * fingers already lifted.
	 */
	private int downSpeed=0;

	/**
	 * When false, onTouchEvent declines every event.
	 */
	private boolean isTouch=true;

	private ProgressBar mProgressBar;

	public float getmScreenSpeed() {
		return mScreenSpeed;
	}

	public void setmScreenSpeed(float mScreenSpeed) {
		// Values below 20 are clamped to 20.
		this.mScreenSpeed = mScreenSpeed<20?20:mScreenSpeed;
	}

	public PlayView_Four(Context context) {
		this(context, null);
	}

	public PlayView_Four(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PlayView_Four(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Trails must exist before any touch or setPointArr call dereferences them.
		init();
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The refresh thread runs only while the view is attached; detaching stops it.
		startSync();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopSync();
	}

	//初始化
	private void init(){
		for (int i = 0; i < mPointArr.length; i++) {
			mPointArr[i]=new PointList();
		}
		random=new Random();
	}

	//初始化画笔
	private Paint initPaint(){
		Paint paint=new Paint(Paint.DITHER_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(pointRadius);
		paint.setColor(getRandomColor());
		paint.setAntiAlias(true);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setDither(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		return paint;
	}

	//计算两点间指定宽度的线段路径
	private Path initPath(float x1,float y1,float x2,float y2,float w){
		// atan(-1/slope) is the angle of the line perpendicular to the segment. Each corner is
		// offset w/2 along it from one end, giving the four corners of a w-wide rectangle around
		// the segment.
		float p1x= (float) (x1-w/2*Math.cos(Math.atan(-1/((y2-y1)/(x2-x1)))));
		float p1y= (float) (y1+w/2*Math.sin(Math.atan(-1/((y2-y1)/(x2-x1)))));
		float p2x= (float) (x1+w/2*Math.cos(Math.atan(-1/((y2-y1)/(x2-x1)))));
		float p2y= (float) (y1-w/2*Math.sin(Math.atan(-1/((y2-y1)/(x2-x1)))));
		float p3x= (float) (x2-w/2*Math.cos(Math.atan(-1/((y2-y1)/(x2-x1)))));
		float p3y= (float) (y2+w/2*Math.sin(Math.atan(-1/((y2-y1)/(x2-x1)))));
		float p4x= (float) (x2+w/2*Math.cos(Math.atan(-1/((y2-y1)/(x2-x1)))));
		float p4y= (float) (y2-w/2*Math.sin(Math.atan(-1/((y2-y1)/(x2-x1)))));
		Path p=new Path();
		// Tracing p1, p3, p4, p2 walks the rectangle's edge in order, so the closed path does not
		// cross itself.
		p.moveTo(p1x, p1y);
		p.lineTo(p3x, p3y);
		p.lineTo(p4x, p4y);
		p.lineTo(p2x, p2y);
		p.close();
		return p;
	}

	/**
	 * 计算直线 y=kx+c 与圆的交点
	 * @param k 线的斜率
	 * @param c 线的截距
	 * @param x 圆心x轴参数
	 * @param y 圆心y轴参数
	 * @param radiu 圆的半径
	 * @param objectPoint1 运算结果里面的一个点
	 * @param objectPoint2 运算结果里面的一个点
	 * @return 总是返回true
	 */
	private boolean caculatePoints(float k,float c,float x,float y,float radiu,Point objectPoint1,Point objectPoint2){
		double a,b,c1;
		// Substituting y = kx + c into (X - x)^2 + (Y - y)^2 = r^2 gives the quadratic a*X^2 + b*X
		// + c1 = 0 built here. Its two roots are the x coordinates of the crossings.
		a=Math.pow(k, 2)+1;
		float cy=c-y;
		b=k*2*cy-2*x;

		c1=Math.pow(x, 2)+Math.pow(cy, 2)-Math.pow(radiu, 2);
		double sqrt=Math.sqrt(Math.pow(b, 2)-4*a*c1);
		// Roots are truncated to int, and each y is taken from the line at the truncated x.
		objectPoint1.x= (int) ((-b+sqrt)/(2*a));
		objectPoint1.y= (int) (objectPoint1.x*k+c);
		objectPoint2.x= (int) ((-b-sqrt)/(2*a));
		objectPoint2.y= (int) (k*objectPoint2.x+c);
		return true;
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Vertical travel is scaled against this height, so speeds count in screen heights.
		height=getMeasuredHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for (int i = 0; i < mPointArr.length; i++) {
			// This is the same monitor the PointList methods use, so the refresh thread cannot
			// remove points between the size check and get.
			synchronized (mPointArr[i]) {
			for (int j = 0; j < mPointArr[i].size(); j++) {
				try {
					if(paintArr[i]!=null&&mPointArr[i].get(j)!=null){
						// Stroke width comes from the point's current radius. Older points have
						// shrunk for longer, so they draw thinner and the trail tapers.
						paintArr[i].setStrokeWidth(mPointArr[i].get(j).radius);
						if(j==0){

							// A lone first point draws as a round dot because the paint uses a
							// round cap.
							canvas.drawPoint(mPointArr[i].get(j).x, mPointArr[i].get(j).y,paintArr[i]);
						}else{
							if(mPointArr[i].get(j-1)==null||mPointArr[i].get(j)==null){
								continue;
							}
							// Each later point is joined to its newer neighbour at j-1.
							canvas.drawLine(mPointArr[i].get(j).x, mPointArr[i].get(j).y, mPointArr[i].get(j-1).x, mPointArr[i].get(j-1).y,paintArr[i]);
						}
					}
				} catch (Exception e) {
					// A failing point is skipped without stopping the rest of the frame.
					e.printStackTrace();
				}
			}
			}
		}
	}

	//接收触屏轨迹点集合
	public void setPointArr(Map<String, android.graphics.Point> pointArr) {
		if (pointArr == null) {
			return;
		}
		// Any exception, such as a non-digit key or a null point, stops processing of the
		// remaining entries.
		try {
			for (String key : pointArr.keySet()) {
				int i;
				// Keys like "L3" name a trail by the single digit after the first character,
				// matching the keys onPointArrChange sends. "L12" maps to trail 1, and a shorter
				// key goes to trail 0.
				if (key.length() >= 2) {
					i = Integer.valueOf(key.substring(1, 2));
				} else {
					i = 0;
				}
				android.graphics.Point touchPoint = pointArr.get(key);
				// A trail that has faded out gets a new random color when points arrive again.
				if (mPointArr[i].size() == 0) {
					paintArr[i] = initPaint();
				}
				mPointArr[i].add(0, new Point(touchPoint.x, touchPoint.y, pointRadius));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//通知监听者轨迹点已变化
	public void onPointArrChange(int speed,List<Integer> indexs) {
		// Builds {"L<id>": {"x": .., "y": ..}} from the newest point of each listed trail. A null
		// list sends an empty object.
		JsonObject data = new JsonObject();
		for (int i = 0; indexs != null && i < indexs.size(); i++) {
			JsonObject position = new JsonObject();
			position.addProperty("x", mPointArr[indexs.get(i)].get(0).x);
			position.addProperty("y", mPointArr[indexs.get(i)].get(0).y);
			data.add("L" + indexs.get(i), position);
		}
		if (onLineChangeListener != null) {
			onLineChangeListener.onLineChange(speed,data);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning false leaves the gesture to other views.
		if(!isTouch){
			return false;
		}

		int action=event.getAction()&MotionEvent.ACTION_MASK;
		// This is the pointer index of the finger that went down or up, taken from the action's
		// index bits.
		int index=(event.getAction()&MotionEvent.ACTION_POINTER_INDEX_MASK)>>MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				//以进度条当前进度作为初始速度
				Log.e(TAG,"down"+"第1个手指按下 ："+event.getY());
				// Without a progress bar, the previous base speed carries over.
				if(mProgressBar!=null){
					downSpeed=mProgressBar.getProgress();
				}

				//记录每个手指的按下位置并重置轨迹
				for (int i = 0; i < event.getPointerCount(); i++) {
					final int pointId=event.getPointerId(i);
					if(pointId<this.mDownYArr.length){
						this.mDownYArr[pointId]=event.getY(i);
						// Each new press starts a fresh trail in a new color.
						paintArr[pointId]=initPaint();
						mPointArr[pointId].clear();
						mPointArr[pointId].add(0,new Point((int)event.getX(i), (int)event.getY(i), pointRadius));
					}
				}
				break;

			//多点按下
			case MotionEvent.ACTION_POINTER_DOWN:
				for (int i = 0; i < event.getPointerCount(); i++) {
					final int pointId=event.getPointerId(i);
					Log.e(TAG,"POINTER"+"第"+(pointId+1)+"个手指按下 ："+event.getY(i));
					// Only the pointer that just went down is reset; the others keep their trails.
					if(i!=index){
						continue;
					}
					if(pointId<this.mDownYArr.length){
						this.mDownYArr[pointId]=event.getY(i);
						paintArr[pointId]=initPaint();
						mPointArr[pointId].clear();
						mPointArr[pointId].add(0,new Point((int)event.getX(i), (int)event.getY(i), pointRadius));
					}
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				final int upPointId=event.getPointerId(index);
				LogUtil.e("ACTION_POINTER_UP index:"+upPointId);
				// This is positive when the finger ended higher than it started. For example, 500
				// px up on a 2000 px view at mScreenSpeed 20 gives 500/2000*20 = 5.
				float upMoveY= mDownYArr[upPointId]-event.getY(index);
				float upMoveSpeed=upMoveY/height*mScreenSpeed;
				Log.d(TAG,"第"+(upPointId+1)+"个手指抬起 moveY:"+upMoveY+", upMoveSpeed:"+upMoveSpeed);
				// Compound assignment truncates the sum to int, and the lifted finger's travel
				// keeps counting afterwards. A base of 10 plus 5.7 becomes 15.
				downSpeed+= upMoveSpeed;

				break;
			case MotionEvent.ACTION_MOVE:
				float moveSpeed = 0;

				// Speed is rebuilt from the base on every move, so it reflects each finger's
				// travel from its own press point, not the change since the last event.
				moveSpeed= downSpeed;
				List<Integer> changePointIds=new ArrayList<>();
				for (int i = 0; i < event.getPointerCount(); i++) {
					final int pointId=event.getPointerId(i);
					if(pointId<this.mDownYArr.length){
						changePointIds.add(pointId);
						// The newest point goes to the front, where onPointArrChange reads it.
						mPointArr[pointId].add(0,new Point((int)event.getX(i), (int)event.getY(i), pointRadius));
						float moveY= mDownYArr[pointId]-event.getY(i);
						Log.e(TAG,"第"+(pointId+1)+"个手指down:"+mDownYArr[pointId]+", 移动后："+event.getY(i)+", moveY："+moveY);
						float upMoveSpeedi=moveY/height*mScreenSpeed;
						moveSpeed+=upMoveSpeedi;
					}
				}

				// The value is truncated toward zero before it is reported.
				int speed= (int) (moveSpeed);
				onPointArrChange(speed,changePointIds);

				if (mOnMoveChangeListener != null) {
					mOnMoveChangeListener.onMoveChange(speed);

				}

				break;

			case MotionEvent.ACTION_UP:
				// Lifting the last finger leaves the trails to fade and keeps downSpeed.
				Log.d(TAG,"MotionEvent.ACTION_UP");
				break;
		}
		return true;
	}

	public boolean isTouch() {
		return isTouch;
	}

	public void setTouch(boolean touch) {
		isTouch = touch;
	}






	private boolean isRun=true;

	/*
	  * 移动刷新
	  * */
	private void startSync() {
		// Drops the reference to any previous thread before starting a new one.
		stopSync();
		isRun=true;
		LogUtil.e("startSync");
		mPlayThread = new Thread() {
			@Override
			public void run() {
				while (isRun) {
					try {
						// Redraw is requested from this background thread, and the radii shrink
						// after the sleep.
						postInvalidate();
						Thread.sleep(mPlayRefreshTime);
						refreshRadius();
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.e("循环报错");
					}
				}
				LogUtil.e("循环停止");
			}
		};
		mPlayThread.start();
	}

	private Thread mPlayThread;

	private void stopSync() {
		if(mPlayThread==null){
			return;
		}
		// The loop exits on its next check of isRun, after its current sleep and refresh.
		isRun =false;
		mPlayThread=null;
		LogUtil.e("stopSync");
	}

	/**
	 * 改变所有对象的半径
	 */
	private void refreshRadius(){
		try {
			for (int i = 0; i < mPointArr.length; i++) {
				synchronized (mPointArr[i]) {
				// j advances only when a point is kept, because remove shifts the next point into
				// slot j.
				for (int j = 0; j < mPointArr[i].size(); ) {
					if(j<mPointArr[i].size()&&mPointArr[i].get(j)!=null){
						mPointArr[i].get(j).radius-=scaleRadius;
						// A negative radius means the point has fully faded.
						if(mPointArr[i].get(j).radius<0){
							mPointArr[i].remove(j);
							continue;
						}
						j++;
					}

				}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	//获取随机颜色
	private int getRandomColor() {
		// 获取一个随机生成的颜色
		int R = random.nextInt(256);
		int G = random.nextInt(256);
		// When R+G is under 256, blue is drawn from 127-255. Otherwise its floor is 381 minus R+G:
		// R 200 and G 100 give a floor of 81 and blue in 81-255, so the channel sum reaches at
		// least 381.
		int B=R+G;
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
		// nextInt(max) gives 0 to max-1 before the modulo. For 127 and 255 that is 0-254, which
		// mod 129 gives 0-128, and adding 127 yields 127-255.
		return random.nextInt(max) % (max - min + 1) + min;
	}

	protected int dp2px(int dp) {
		// Converts density-independent pixels to pixels for the current screen.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics());
	}

	//点集合
	class PointList {
		List<Point> mArray;
		/**
		 * Caps a trail at 35 points.
		 */
		private int maxNum=35;

		public PointList() {
			mArray = new ArrayList<Point>();
		}

		public synchronized Point get(int index) {
			return mArray.get(index);
		}

		/**
		 * Appending drops the head, which is the oldest end for this method.
		 */
		public synchronized void add(Point point) {
			mArray.add(point);
			if(mArray.size()>maxNum){
				mArray.remove(0);
			}
		}

		/**
		 * Every caller inserts at the front, so trimming the tail keeps the 35 newest points.
		 */
		public synchronized void add(int i,Point point) {
			mArray.add(i,point);
			if(mArray.size()>maxNum){
				mArray.remove(mArray.size()-1);
			}
		}

		public synchronized void remove(int index) {
			mArray.remove(index);
		}

		public synchronized int size() {
			return mArray.size();
		}

		public synchronized void clear() {
			mArray.clear();
		}
	}

	//点
	class Point {
		public int x;
		public int y;
		/**
		 * Stroke width in px; it shrinks on each refresh tick.
		 */
		public float radius;

		public Point(int x, int y, float radius) {
			this.x = x;
			this.y = y;
			this.radius = radius;
		}
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.mProgressBar=progressBar;
	}

	public void setOnMoveChangeListener(OnMoveChangeListener onMoveChangeListener) {
		this.mOnMoveChangeListener = onMoveChangeListener;
	}

	public void setOnLineChangeListener(OnLineChangeListener onLineChangeListener) {
		this.onLineChangeListener = onLineChangeListener;
	}

	private OnMoveChangeListener mOnMoveChangeListener;
	//上下移动
	public interface OnMoveChangeListener {
		/**
		 * Called on every move event with the combined speed.
		 */
		void onMoveChange(int moveSpeed);
	}

	public interface OnLineChangeListener {
		/**
		 * Also carries the JSON of the newest trail points, keyed "L<id>".
		 */
		void onLineChange(int speed, JsonObject data);
	}

	private OnLineChangeListener onLineChangeListener;
}
