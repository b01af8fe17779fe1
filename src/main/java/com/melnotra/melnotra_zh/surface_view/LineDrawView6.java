/*
 * Records, plays back and edits a time series of two sample channels, drawn as scrolling line
 * charts on a SurfaceView with a 0–100 Y axis. Samples live in two StringBuffers of
 * three-character records (two hex digits plus the separator). Each buffer begins with a fixed
 * zero record, so record index k stands for time k times intervalTime. A background thread started
 * on attach runs run(), which calls draw() once per interval: while recording it appends the
 * current values and advances mTime, while playing it reads the record at mPlayTime and advances
 * that, then it paints the grid, curves, play marker and selection. Touch handling scrolls,
 * pinch-zooms and drags the selection thumbs by changing the shared fields the draw thread reads,
 * and state changes reach the listeners as Handler messages.
 */
package com.melnotra.melnotra_zh.surface_view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.LinearInterpolator;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.surface_view.listener.OnPlayTimeListener;
import com.melnotra.melnotra_zh.surface_view.listener.OnRecodeTimeListener;
import com.melnotra.melnotra_zh.surface_view.listener.OnSelectTimeListener;
import com.melnotra.melnotra_zh.surface_view.listener.OnStatusChangeListener;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * As its own Runnable the view is the body of the drawing thread, and the SurfaceHolder callbacks
 * gate drawing and set the scale geometry.
 */
public class LineDrawView6 extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private SurfaceHolder mHolder;//管理SurfaceView的接口，可以控制surface大小和像素等
    private Canvas mCanvas;//绘图的画布
    private Thread mThread;//绘制线程
    /**
     * Loop condition of run(): set when the drawing thread is started and cleared on detach, after
     * which the loop ends once its current frame is done.
     */
    private boolean isPrepare = false;//是否就绪
    /**
     * True between surfaceCreated and surfaceDestroyed; draw() locks a canvas and appends recorded
     * samples only while it holds, so recording time does not advance while no surface exists.
     */
    private boolean isRunning; //啟動絲程

    private int mWidth; //控件的宽
    private int mHeight; //控件的高
    private int mScaleWidth; //刻度的宽
    private int mScaleHeight; //刻度的高
    /**
     * Margins are in pixels; init() replaces mScaleLeft through setDrawYScale to make room for the
     * Y labels.
     */
    private int mScaleTop = MeasureUtil.dip2px(getContext(), 1);//刻度边距
    private int mScaleBottom = MeasureUtil.dip2px(getContext(), 1);//刻度边距
    private int mScaleLeft = MeasureUtil.dip2px(getContext(), 1);//刻度边距
    private int mScaleRight = MeasureUtil.dip2px(getContext(), 1);//刻度边距

    private int bgColor = getResources().getColor(R.color.preview2_bgcolor);//背景色
    private float mStrokeWidth = MeasureUtil.dip2px(getContext(), 2);//线宽

    /**
     * Item widths across the scale plus two long intervals of slack, so drawScale's loop still
     * reaches the right edge after its grid is shifted left by up to one long interval.
     */
    private int mScaleNum = 0;//刻度的数量
    private int mScaleShortNum = 2;//短刻度中间个数
    /**
     * Pixels of a one-finger scroll that moveX has not yet turned into whole records.
     */
    private float mOffX = 0;//偏移距离
    private Paint mTextPaint;//文字画笔
    private Paint mScalePaint;//刻度画笔

    private int mXScaleLongLine = MeasureUtil.dip2px(getContext(), 10);//X轴长刻线
    private int mXScaleShortLine = MeasureUtil.dip2px(getContext(), 5);//X轴短刻线

    private float mYHeight;//Y轴刻度高度
    private int mYItemNum = 10;//Y轴刻度个数
    private float mYItemHeight; //Y轴刻度单位高度
    private float mTextSize = MeasureUtil.sp2px(getContext(), 12); //日期文字大小
    private int mTextHeight;//文字高度
    private float mLineTextIntersticeWidth = MeasureUtil.dip2px(getContext(), 5); //线与数字间距
    private int mYScaleLongLine = MeasureUtil.dip2px(getContext(), 12);//Y轴长刻线
    private int mYScaleShortLine = MeasureUtil.dip2px(getContext(), 6);//Y轴短刻线
    /**
     * Labels from top to bottom; the Y drawers take one label per even level of mYItemNum, so the
     * array needs mYItemNum / 2 + 1 entries, six for ten levels.
     */
    private String[] YData = new String[]{"100", "80", "60", "40", "20", "0"};//Y轴刻度数字

    /**
     * Pixel spacing between neighbouring ticks; zero until the first surfaceChanged picks the
     * default, changed afterwards only by pinch zoom within the limits below.
     */
    private float mScaleItemWidth; //刻度单位宽
    private int mSelectStartTime = 0;//游标开始时间
    private int mSelectEndTime = 0;//游标结束时间
    /**
     * Zoom limits from surfaceChanged: with mScaleShortNum 2 the item width ranges from a quarter
     * down to one hundred-twentieth of the scale width.
     */
    private float mMaxScaleItemWidth;
    private float mMinScaleItemWidth;
    private final int moveCursorMultiple = 10;//手动移动游标倍数

    /**
     * Length of the data in milliseconds, kept equal to (record count minus one) times
     * intervalTime after every edit and advanced one interval per recorded frame.
     */
    private int mTime = 0;//记录时间
    /**
     * Play head in milliseconds; the editing, playback and scrolling code clamps it into 0..mTime.
     */
    private int mPlayTime = 0;//播放时间
    /**
     * Time at the left edge of the chart as computed by the last draw(); select() and moveX read
     * it.
     */
    private int mShowTime = 0;//显示时间
    /**
     * Pixel x of the play head, recomputed on every playback or browse frame.
     */
    private float mPlayX = 0;//播放指示线
    private float mPlayPointTime = 0;//播放指示线时间
    /**
     * Ends every record, so a record is always two hex digits followed by this character.
     */
    private String mSeparator = "G";//数据分割符
    /**
     * The leading zero record is time 0; getStrData drops it and delete() never removes it, and
     * length / 3 is the record count.
     */
    private StringBuffer strDataBuffer = new StringBuffer("00" + mSeparator);//曲线数据
    private StringBuffer strVibrateDataBuffer = new StringBuffer("00" + mSeparator);//震动曲线数据
    /**
     * Filled by copy(); non-empty text here is what isCopy() reports.
     */
    private String mCopyData = "";//复制的数据
    private String mCopyVibrateData = "";//复制的震动数据

    private int mThumbWidth = MeasureUtil.dip2px(getContext(), 15);//滑块宽度
    private int mSelectLineWidth = MeasureUtil.dip2px(getContext(), 15);//滑块宽度
    int whiteWidth = MeasureUtil.dip2px(getContext(), 1);//白线宽度
    int whiteHeight = MeasureUtil.dip2px(getContext(), 20);//白线高度
    float mCursorBorderRadius = MeasureUtil.dip2px(getContext(), 2);//圆角

    private boolean needDelay;//是否要延迟
    private int mScaleBottomY;//刻度底线Y
    private int mScaleLeftX;//刻度左线X
    private int mScaleRightX;//刻度右线X
    private int mScaleTopY;//刻度顶线Y

    /**
     * Milliseconds per record and per draw frame; every time-to-index conversion divides by it, so
     * changing it once data exists changes how existing records map to time.
     */
    private int intervalTime = 25;//刻度间隔时间单位：毫秒
    /**
     * Pixels per record: mScaleItemWidth * mScaleShortNum / (1000 / intervalTime), so at 25 ms and
     * two items per long tick, 40 records (one second) span one long tick.
     */
    private float mDistance;//间隔一定时间一格的距离
    private int mCurrentScale = 0;//当前速度
    private int mCurrentVibrateScale = 0;//当前震动速度
    private boolean isVibrateLine = false;//是否显示震动曲线
    private boolean isRecord;//是否录制
    private boolean isPlay = false;//是否播放
    /**
     * Besides the listed values, draw() lays out state 1 like recording without appending, and
     * state 2 like playback without advancing.
     */
    private int isPause = 0; //暂停 0默认，1录制暂停，2高亮brush
    /**
     * Milliseconds that fit across the scale width: about 8.7 s at the default zoom, 2 s at the
     * widest and 60 s at the narrowest.
     */
    private int mScreenTime; //一屏时间
    private boolean isSetData = false;//设置数据
    private boolean isSelect = false;//是否选择
    private boolean isSelectList = false;//是否选择列表
    private boolean isPlayCircle = false;//播放小圆点

    private boolean isDrawYScale = true;

    /**
     * Message codes that mHandler's callback turns into listener calls.
     */
    private final int WHAT_RECODE_TIME = 1; //录制时间
    private final int WHAT_PLAY_TIME = 2;//播放时间
    private final int WHAT_STATUS = 3;//状态变化
    private final int WHAT_COMPLETE = 4;//播放完成
    private final int WHAT_SPEED = 5;//速度变化
    private final int WHAT_VIBRATE = 6;//震动速度变化
    private final int WHAT_PAUSE = 7;//停止播放

    private final int WHAT_FUN_DATA = 8;//功能数据

    private OnRecodeTimeListener onRecodeTimeListener;//录制时间监听
    private OnPlayTimeListener onPlayTimeListener;//播放时间监听
    private OnStatusChangeListener onStatusChangeListener;//状态变化监听
    private OnSelectTimeListener onSelectTimeListener;//选择时间监听

    /**
     * 更新主线程ui
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // The Handler is built during construction and so runs on that thread's Looper, not on
            // the drawing thread; integer and string payloads arrive in msg.obj.
            switch (msg.what) {
                case WHAT_RECODE_TIME:

                    if (onRecodeTimeListener != null) {
                        onRecodeTimeListener.onRecodeTime(mTime);
                    }
                    break;

                case WHAT_PLAY_TIME:

                    int time = (int) msg.obj;
                    if (onPlayTimeListener != null) {
                        onPlayTimeListener.onPlayTime(time);
                    }
                    break;

                case WHAT_STATUS:
                    if (onStatusChangeListener != null) {
                        onStatusChangeListener.OnStatusChange();
                    }
                    break;
                case WHAT_COMPLETE:
                    if (onPlayTimeListener != null) {
                        onPlayTimeListener.onComplete();
                    }
                    break;
                case WHAT_SPEED:
                    int speed = (int) msg.obj;
                    if (onPlayTimeListener != null) {
                        onPlayTimeListener.onSpeedChange(speed);
                    }
                    break;
                case WHAT_VIBRATE:
                    int vibrate = (int) msg.obj;
                    if (onPlayTimeListener != null) {
                        onPlayTimeListener.onVibrateChange(vibrate);
                    }
                    break;
                case WHAT_PAUSE:
                    if (onPlayTimeListener != null) {
                        onPlayTimeListener.onLinePause();
                    }
                    break;
                case WHAT_FUN_DATA:
                    String funData = (String) msg.obj;
                    // A fun record starts with a two-character tag, so the first two characters go
                    // out as the tag and the rest as the payload; anything of two characters or
                    // fewer is dropped.
                    if (!TextUtils.isEmpty(funData)&&funData.length()>2) {
                        if (onPlayTimeListener != null) {
                            onPlayTimeListener.onFunData(funData.substring(0,2),funData.substring(2));
                        }
                    }
                    break;
            }

            // Returning false lets the Handler fall through to its own handleMessage, which is not
            // overridden here.
            return false;
        }
    });

    private Path[] mPaths;//曲线路径
    private Paint[] mPaints;//曲线画笔
    private Paint[] mPlayPaints;//游标播放之前曲线画笔
    private Paint[] mCirclePaints;//圆点画笔
    private Path[] mPlayPaths;//游标播放之前曲线路径
    private Paint mCursorPaint;//游标画笔
    private Paint mSelectPaint;//选择画笔
    private Paint mDullPaint;//暗画笔
    private Paint mEffectPaint;//Y刻度线虚线画笔
    /**
     * Longest draw() duration seen by run(), in milliseconds; setHigh can overwrite it.
     */
    private long high = 0;//最高


    public LineDrawView6(Context context) {
        this(context, null);
    }

    public LineDrawView6(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public boolean isVibrateLine() {
        return isVibrateLine;
    }

    public void setVibrateLine(boolean vibrateLine) {
        isVibrateLine = vibrateLine;
    }

    public void setmCurrentScale(int mCurrentScale) {
        this.mCurrentScale = mCurrentScale;
    }

    public void setmCurrentVibrateScale(int mCurrentVibrateScale) {
        this.mCurrentVibrateScale = mCurrentVibrateScale;
    }

    public int getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    public boolean isRecord() {
        return isRecord;
    }

    public void setRecord(boolean record) {
        isRecord = record;
    }

    public boolean isPlay() {
        return isPlay;
    }

    public void setPlay(boolean play) {
        isPlay = play;
    }

    public int getIsPause() {
        return isPause;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    /**
     * Three characters is exactly the leading zero record, so a buffer of that size or smaller
     * counts as holding no data.
     */
    public boolean isDataEmpty() {
        return strDataBuffer == null || strDataBuffer.length() <= 3;
    }

    public boolean isDataEmpty(StringBuffer stringBuffer) {
        return stringBuffer == null || stringBuffer.length() <= 3;
    }

    public boolean isCopy() {
        return !TextUtils.isEmpty(mCopyData);
    }

    public boolean isSelectList() {
        return isSelectList;
    }

    public boolean isPlayCircle() {
        return isPlayCircle;
    }

    public void setPlayCircle(boolean playCircle) {
        isPlayCircle = playCircle;
    }

    /**
     * With labels the left margin is one dp plus the width of "100", the label gap and half the
     * marker width; mTextPaint must already exist, and the scale rectangle only picks up the new
     * margin on the next surfaceChanged.
     */
    public void setDrawYScale(boolean isDrawYScale) {
        this.isDrawYScale = isDrawYScale;
        //Y坐标轴左边距
        if (isDrawYScale) {
            mScaleLeft = (int) (MeasureUtil.dip2px(getContext(), 1) +
                    (MeasureUtil.calcTextWidth(mTextPaint, "100") + mLineTextIntersticeWidth + mSelectLineWidth / 2));
        } else {
            mScaleLeft = MeasureUtil.dip2px(getContext(), 1);
        }
    }

    public int getmTime() {
        return mTime;
    }

    /**
     * Clamps to the data length and switches to browse state 2, where draw() lays the view out
     * around this time without advancing it.
     */
    public void setPlayTime(int playTime) {
        this.mPlayTime = playTime;
        if (playTime > mTime) {
            mPlayTime = mTime;
        }
        isPause = 2;
    }

    public int getmPlayTime() {
        return mPlayTime;
    }

    /**
     * Time in milliseconds mapped to a fun record; setData clears these maps, initFunData fills
     * them and sendFunData looks up the main one by exact play time.
     */
    private Map<Integer, String> funDataMap;//功能数据
    private Map<Integer, String> funVibrateDataMap;//震动功能数据

    /**
     * Removes from each buffer every record whose text starts with FF (the hex text of 255) and
     * rebuilds the buffer from the rest, so those records take up no time on the chart. Each
     * removed record is stored under (i - 1) * intervalTime, where i is its index in the split
     * array: "00G32GFF01G" splits into three parts and the FF part lands at 25 ms.
     */
    private void initFunData() {
        try {
            String key = Integer.toHexString(255);
            key = key.toUpperCase();
            if (strDataBuffer.toString().contains(key)) {
                String[] funDatas = strDataBuffer.toString().split(mSeparator);
                strDataBuffer = new StringBuffer();
                for (int i = 0; i < funDatas.length; i++) {
                    // split drops the empty string after the final separator, so each kept record
                    // gets its separator back here.
                    if (!funDatas[i].toUpperCase().startsWith(key)) {
                        strDataBuffer.append(funDatas[i]);
                        strDataBuffer.append(mSeparator);
                    } else {
                        // A tagged record at index 0 has no earlier time and is discarded.
                        if (i != 0) {
                            //存入移除功能数据后删除之前停留时间的位置和数据
                            funDataMap.put((i - 1) * intervalTime, funDatas[i]);
                        }
                    }
                }
            }
            if (strVibrateDataBuffer.toString().contains(key)) {
                String[] funDatas = strVibrateDataBuffer.toString().split(mSeparator);
                strVibrateDataBuffer = new StringBuffer();
                for (int i = 0; i < funDatas.length; i++) {
                    if (!funDatas[i].toUpperCase().startsWith(key)) {
                        strVibrateDataBuffer.append(funDatas[i]);
                        strVibrateDataBuffer.append(mSeparator);
                    } else {
                        if (i != 0) {
                            //存入移除功能数据后删除之前停留时间的位置和数据
                            funVibrateDataMap.put((i - 1) * intervalTime, funDatas[i]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置数据
     */
    public void setData(String data, String vibrateData) {
        // Replaces both channels with the given records behind a new leading zero record and
        // resets the fun maps and browse state. Data "32G64G" with empty vibrate data gives
        // "00G32G64G", a vibrate buffer padded to "00G00G00G", and mTime 50 ms at 25 ms per
        // record.
        isPause = 0;
        strDataBuffer = new StringBuffer("00" + mSeparator + data);
        strVibrateDataBuffer = new StringBuffer("00" + mSeparator + vibrateData);
        funDataMap.clear();
        funVibrateDataMap.clear();
        initFunData();
        // The editing methods use the same character offsets in both buffers, which depends on the
        // vibrate channel never being shorter than the main one.
        if (!TextUtils.isEmpty(strVibrateDataBuffer) && strVibrateDataBuffer.length() >= strDataBuffer.length()) {

        } else {
            int differentLength = strDataBuffer.length() - strVibrateDataBuffer.length();
            for (int i = 0; i < differentLength / 3; i++) {
                strVibrateDataBuffer.append("00");
                strVibrateDataBuffer.append(mSeparator);
            }
        }
        // One record less than the count, because the leading record sits at time 0.
        mTime = (strDataBuffer.length() / 3 - 1) * intervalTime;
        mHandler.sendEmptyMessage(WHAT_RECODE_TIME);
        sendStatus();
    }

    /**
     * Slides the play head across data just inserted by addData.
     */
    private ValueAnimator mPlayAnimator;

    /**
     * 添加数据
     */
    public void addData(String data, String vibrateData) {

        //播放动画
        if (mPlayAnimator != null && mPlayAnimator.isRunning()) {
            // end() rather than cancel() fires onAnimationEnd, which puts mPlayTime on the
            // previous slide's target before the insert position is taken.
            mPlayAnimator.end();
        }

        if (mPlayTime > mTime) {
            mPlayTime = mTime;
        }
        // New records go right after the record under the play head: at 50 ms and 25 ms per
        // record, position 3 inserts at char 9, and two inserted records such as "0AG0BG" give
        // addTime 50.
        int position = mPlayTime / intervalTime + 1;
        int addTime = data.length() / 3 * intervalTime;
        strDataBuffer.insert(position * 3, data);
        // The vibrate text goes in at the same offset, so it should hold as many records as data
        // for the two channels to stay aligned.
        strVibrateDataBuffer.insert(position * 3, vibrateData);
        if (!isDataEmpty(strVibrateDataBuffer) && strVibrateDataBuffer.length() >= strDataBuffer.length()) {

        } else {
            int differentLength = strDataBuffer.length() - strVibrateDataBuffer.length();
            for (int i = 0; i < differentLength / 3; i++) {
                strVibrateDataBuffer.append("00");
                strVibrateDataBuffer.append(mSeparator);
            }
        }
        mTime = (strDataBuffer.length() / 3 - 1) * intervalTime;
        // After 100 ms on the Handler's thread, the head slides linearly over the inserted span in
        // 500 ms, and onAnimationEnd sets the exact target so it finishes at temp + addTime.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Read when the runnable runs, which is after the pending slide from 400 was
                // ended.
                int temp = mPlayTime;
                mPlayAnimator = ValueAnimator.ofInt(temp, temp + addTime);
                mPlayAnimator.setInterpolator(new LinearInterpolator());
                mPlayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mPlayTime = (int) animation.getAnimatedValue();
                    }
                });
                mPlayAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mPlayTime = temp + addTime;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                mPlayAnimator.setDuration(500);
                mPlayAnimator.start();
            }
        }, 100);
        mHandler.sendEmptyMessage(WHAT_RECODE_TIME);
        sendStatus();
    }


    public LineDrawView6(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * Registers the surface callbacks, requests a translucent surface format and builds every
     * paint and path once; mTextPaint is created first because setDrawYScale and the text-height
     * measure read it.
     */
    private void init() {
        mHolder = getHolder();
        mHolder.addCallback(this);

        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);
        mHolder.setFormat(PixelFormat.TRANSPARENT);

        //初始化数字画笔
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(Color.parseColor("#7FFFFFFF"));

        //初始化刻度画笔
        mScalePaint = new Paint();
        mScalePaint.setAntiAlias(true);
        mScalePaint.setStyle(Paint.Style.STROKE);
        mScalePaint.setStrokeWidth(mStrokeWidth);
        mScalePaint.setColor(Color.GRAY);

        //初始化游标画笔
        mCursorPaint = new Paint();
        mCursorPaint.setAntiAlias(true);
        mCursorPaint.setStyle(Paint.Style.FILL);
        mCursorPaint.setColor(Color.parseColor("#33FFFFFF"));

        //初始化选择画笔
        mSelectPaint = new Paint();
        mSelectPaint.setAntiAlias(true);
        mSelectPaint.setStyle(Paint.Style.STROKE);
        mSelectPaint.setColor(Color.parseColor("#FFFFFF"));
        mSelectPaint.setStrokeWidth(mStrokeWidth);
        mSelectPaint.setStrokeJoin(Paint.Join.ROUND);
        mSelectPaint.setStrokeCap(Paint.Cap.ROUND);

        mDullPaint = new Paint();
        mDullPaint.setAntiAlias(true);
        mDullPaint.setStyle(Paint.Style.FILL);
        mDullPaint.setColor(Color.parseColor("#99000000"));

        mEffectPaint = new Paint();
        mEffectPaint.setAntiAlias(true);
        mEffectPaint.setStyle(Paint.Style.STROKE);
        mEffectPaint.setStrokeWidth(mStrokeWidth);
        mEffectPaint.setColor(Color.parseColor("#18FFFFFF"));
        mEffectPaint.setPathEffect(new DashPathEffect(new float[]{MeasureUtil.dip2px(getContext(), 6),
                MeasureUtil.dip2px(getContext(), 4)}, 0));//设置虚线

        // Index 0 of each paint/path array is the main channel and index 1 the vibrate channel;
        // the gradient shaders of mPaints are set in surfaceChanged once the width is known.
        mPaints = new Paint[2];
        mPaints[0] = new Paint();
        mPaints[0].setAntiAlias(true);
        mPaints[0].setStyle(Paint.Style.STROKE);
        mPaints[0].setStrokeWidth(mStrokeWidth);
        mPaints[0].setStrokeJoin(Paint.Join.ROUND);
        mPaints[0].setStrokeCap(Paint.Cap.ROUND);

        mPaints[1] = new Paint();
        mPaints[1].setAntiAlias(true);
        mPaints[1].setStyle(Paint.Style.STROKE);
        mPaints[1].setStrokeWidth(mStrokeWidth);
        mPaints[1].setStrokeJoin(Paint.Join.ROUND);
        mPaints[1].setStrokeCap(Paint.Cap.ROUND);

        mPaths = new Path[2];
        mPaths[0] = new Path();
        mPaths[1] = new Path();

        // These redraw the already-played part of each curve in a solid colour over the gradient
        // curve.
        mPlayPaints = new Paint[2];
        mPlayPaints[0] = new Paint();
        mPlayPaints[0].setAntiAlias(true);
        mPlayPaints[0].setStyle(Paint.Style.STROKE);
        mPlayPaints[0].setStrokeWidth(mStrokeWidth);
        mPlayPaints[0].setColor(getResources().getColor(R.color.play_mode_line_circle));
        mPlayPaints[0].setStrokeJoin(Paint.Join.ROUND);
        mPlayPaints[0].setStrokeCap(Paint.Cap.ROUND);

        mPlayPaints[1] = new Paint();
        mPlayPaints[1].setAntiAlias(true);
        mPlayPaints[1].setStyle(Paint.Style.STROKE);
        mPlayPaints[1].setStrokeWidth(mStrokeWidth);
        mPlayPaints[1].setColor(getResources().getColor(R.color.play_mode_vibrate_line_circle));
        mPlayPaints[1].setStrokeJoin(Paint.Join.ROUND);
        mPlayPaints[1].setStrokeCap(Paint.Cap.ROUND);

        mCirclePaints = new Paint[2];
        mCirclePaints[0] = new Paint();
        mCirclePaints[0].setAntiAlias(true);
        mCirclePaints[0].setStyle(Paint.Style.FILL);
        mCirclePaints[0].setColor(getResources().getColor(R.color.play_mode_line_circle));

        mCirclePaints[1] = new Paint();
        mCirclePaints[1].setAntiAlias(true);
        mCirclePaints[1].setStyle(Paint.Style.FILL);
        mCirclePaints[1].setColor(getResources().getColor(R.color.play_mode_vibrate_line_circle));

        mPlayPaths = new Path[2];
        mPlayPaths[0] = new Path();
        mPlayPaths[1] = new Path();

        mTextHeight = MeasureUtil.calcTextHeight(mTextPaint, "0");//获取文字高度

        setDrawYScale(true);

        // Created after setDrawYScale; setData and initFunData use them.
        funDataMap = new HashMap<>();
        funVibrateDataMap = new HashMap<>();
    }

    /**
     * 开始録音
     */
    public void recode() {

        // Recording clears playback and list selection; draw() appends new samples at the end of
        // the buffers regardless of the play head.
        if (!isRecord) {
            isRecord = true;
            isPause = 0;
            isPlay = false;
            isSelectList = false;
            sendStatus();
        }
    }

    /**
     * 暂停录音/暂停播放
     */
    public void pause() {
        // Recording pauses into state 1 and playback into state 2; if both flags are set, the
        // state ends as 2.
        if (isRecord) {
            isRecord = false;
            isPause = 1;
            sendStatus();
        }
        if (isPlay) {
            isPlay = false;
            isPause = 2;
            sendStatus();
        }
    }

    /**
     * 播放
     */
    public void play() {
        // A head at or past the end restarts from 0, so playing after completion replays from the
        // start.
        if (!isPlay) {
            isRecord = false;
            isPlay = true;
            isPause = 0;
            isSelectList = false;
            if (mPlayTime >= mTime) {
                mPlayTime = 0;
            }
            sendStatus();
        }
    }

    /**
     * 选择游标
     */
    public void select(boolean select) {
        // Opens the selection on what is visible, from mShowTime to the right edge or to mTime
        // when the data ends sooner: showTime 1000, screen 8700 and mTime 5000 give 1000..5000.
        isSelect = select;
        if (isSelect) {
            mSelectStartTime = mShowTime;
            if (mTime < mShowTime + mScreenTime) {
                mSelectEndTime = mTime;
            } else {
                mSelectEndTime = mShowTime + mScreenTime;
            }

            if (onSelectTimeListener != null) {
                onSelectTimeListener.onSelectTime(mSelectStartTime, mSelectEndTime);
            }
        }
        sendStatus();
    }

    public void selectList(boolean selectList) {
        // Stopping a recording here moves the play head to the end, so browsing resumes at the
        // newest data.
        isSelectList = selectList;
        if (selectList) {
            if (isRecord || isPause == 1) {
                isRecord = false;
                mPlayTime = mTime;
            }
            if (isPlay) {
                isPlay = false;
            }
            if (isSelect) {
                isSelect = false;
            }
            isPause = 2;
        }
        sendStatus();
    }

    /**
     * 复制
     */
    public void copy() {
        // Copies the same record range from both channels; select(false) already queues a status
        // message, and the sendStatus after it replaces that queued one.
        if (isSelect) {
            mCopyData = getSelectData(strDataBuffer, mSelectStartTime, mSelectEndTime);
            mCopyVibrateData = getSelectData(strVibrateDataBuffer, mSelectStartTime, mSelectEndTime);
            select(false);
            sendStatus();
        }
    }

    /**
     * The end bound is exclusive after the record at end: start 50 and end 100 at 25 ms give chars
     * 6..15, the three records for 50, 75 and 100 ms, and an end past the buffer is cut to its
     * length.
     */
    public String getSelectData(int start, int end) {
        String copyData = "";
        try {
            int startPosition = start / intervalTime * 3;
            int endPosition = (end / intervalTime + 1) * 3;
            if (endPosition > strDataBuffer.length()) {
                endPosition = strDataBuffer.length();
                LogUtil.e("超长");
            }
            LogUtil.e("mTime：" + mTime + ", mPlayTime：" + mPlayTime);
            LogUtil.e("startTime：" + start + ", endTime：" + end);
            LogUtil.e("startIndex：" + startPosition + ", endIndex：" + endPosition);
            LogUtil.e("strData.length()：" + strDataBuffer.length());
            // The result is set before the remaining log calls, so an exception caught from those
            // still returns the extracted text.
            copyData = strDataBuffer.substring(startPosition, endPosition);
            LogUtil.e("strDataBuffer：" + strDataBuffer.substring(strDataBuffer.length() - 1500));
            LogUtil.e("copyData：" + copyData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return copyData;
    }

    /**
     * Same record arithmetic as the overload above, applied to the buffer passed in.
     */
    public String getSelectData(StringBuffer str, int start, int end) {
        String copyData = "";
        try {
            int startPosition = start / intervalTime * 3;
            int endPosition = (end / intervalTime + 1) * 3;
            if (endPosition > str.length()) {
                endPosition = str.length();
                LogUtil.e("超长");
            }
            LogUtil.e("mTime：" + mTime + ", mPlayTime：" + mPlayTime);
            LogUtil.e("startTime：" + start + ", endTime：" + end);
            LogUtil.e("startIndex：" + startPosition + ", endIndex：" + endPosition);
            LogUtil.e("strData.length()：" + str.length());
            copyData = str.substring(startPosition, endPosition);
            LogUtil.e("data：" + str.substring(str.length() - 1500));
            LogUtil.e("copyData：" + copyData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return copyData;
    }

    /**
     * 粘贴
     */
    public void paste() {
        // With a selection, the copied records replace the selected range in both channels;
        // without one, they are inserted at the play head through addData, and only in browse
        // state 2.
        try {
            if (isCopy()) {
                if (isSelect) {
                    int start = mSelectStartTime / intervalTime * 3;
                    int end = (mSelectEndTime / intervalTime + 1) * 3;
                    if (end > strDataBuffer.length()) {
                        end = strDataBuffer.length();
                    }
                    strDataBuffer.replace(start, end, mCopyData);
                    strVibrateDataBuffer.replace(start, end, mCopyVibrateData);
                    // Moves the selection end onto the last pasted record: start 50 with three
                    // pasted records gives 50 + 2 * 25 = 100.
                    mSelectEndTime = mSelectStartTime + (mCopyData.length() / 3 - 1) * intervalTime;
                    mTime = (strDataBuffer.length() / 3 - 1) * intervalTime;
                    if (mPlayTime > mTime) {
                        mPlayTime = mTime;
                    }
                    mHandler.sendEmptyMessage(WHAT_RECODE_TIME);
                } else {
                    if (isPause == 2) {
                        addData(mCopyData, mCopyVibrateData);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 删除
     */
    public void delete() {
        try {

            if (isSelect) {
                // Starting at record 1 at the earliest keeps the leading zero record, so a
                // selection from time 0 deletes from the 25 ms record onward.
                int start = Math.max(mSelectStartTime / intervalTime, 1) * 3;
                int end = (mSelectEndTime / intervalTime + 1) * 3;
                if (end > strDataBuffer.length()) {
                    end = strDataBuffer.length();
                }
                strDataBuffer.delete(start, end);
                strVibrateDataBuffer.delete(start, end);
                LogUtil.e("strData = " + strDataBuffer);
                LogUtil.e("stringBuilder  = " + strDataBuffer.toString());

                mTime = (strDataBuffer.length() / 3 - 1) * intervalTime;
                if (mPlayTime > mTime) {
                    mPlayTime = mTime;
                }
                mHandler.sendEmptyMessage(WHAT_RECODE_TIME);
                setSelect(false);
                sendStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //发送播放时间
    private void sendPlayTime() {
        // Sent on every playback or browse frame with the head time boxed as an Integer.
        Message message = new Message();
        message.what = WHAT_PLAY_TIME;
        message.obj = mPlayTime;
        mHandler.sendMessage(message);

    }

    //发送功能数据
    private void sendFunData() {
        // Fires only when mPlayTime equals a stored key exactly, that is when the head sits on the
        // record grid; the message goes out 50 ms later.
        if (funDataMap != null && funDataMap.containsKey(mPlayTime)) {
            String funData = funDataMap.get(mPlayTime);
            Message message = new Message();
            message.what = WHAT_FUN_DATA;
            message.obj = funData;
            mHandler.sendMessageDelayed(message,50);
        }

    }

    private void sendStatus() {
        // Removing a still-queued status message makes a burst of state changes reach the listener
        // as one call.
        if (mHandler.hasMessages(WHAT_STATUS)) {
            mHandler.removeMessages(WHAT_STATUS);
        }
        mHandler.sendEmptyMessage(WHAT_STATUS);
    }

    private void sendComplete() {
        // Same de-duplication as sendStatus, for the completion message.
        if (mHandler.hasMessages(WHAT_COMPLETE)) {
            mHandler.removeMessages(WHAT_COMPLETE);
        }
        mHandler.sendEmptyMessage(WHAT_COMPLETE);
    }

    /**
     * Last value sent by sendSpeed; together with lastVibrate it tells draw() whether a pause
     * message is still owed.
     */
    private int lastSpeed;//上一个频率

    private void sendSpeed(int speed) {
        LogUtil.e("sendSpeed:" + speed);
        Message message = new Message();
        message.what = WHAT_SPEED;
        message.obj = speed;
        mHandler.sendMessage(message);
        lastSpeed = speed;
    }

    private int lastVibrate;//上一个频率

    /**
     * Only sent while the vibrate curve is shown, and 20 ms after being queued, so it arrives
     * after the speed message of the same frame.
     */
    private void sendVibrate(int vibrate) {
        if (isVibrateLine) {
            LogUtil.e("sendVibrate:" + vibrate);
            Message message = new Message();
            message.what = WHAT_VIBRATE;
            message.obj = vibrate;
            mHandler.sendMessageDelayed(message,20);
            lastVibrate = vibrate;
        }
    }

    /**
     * Zeroing the last values makes draw() send this once per stop, because it only calls here
     * while either value is non-zero.
     */
    private void sendPause() {
        Message message = new Message();
        message.what = WHAT_PAUSE;
        mHandler.sendMessage(message);
        lastSpeed = 0;
        lastVibrate = 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Draw frames paint, and recording advances, only while this is true.
        isRunning = true;
        // The posted frame callback runs once and only logs.
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long l) {
                LogUtil.e("doFrame（）" + l);
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        //控件宽度
        mWidth = getWidth();
        mHeight = getHeight();

        // Everything derived from mScaleItemWidth below is recomputed the same way by pinch zoom
        // in move().
        mScaleWidth = mWidth - mScaleLeft - mScaleRight;
        mScaleHeight = mHeight - mScaleTop - mScaleBottom;

        // The gradient runs horizontally from x 0 to the scale width and is rebuilt on every
        // surface change.
        if (mPaints[0] != null) {//设置画笔渐变色
            Shader mShader = new LinearGradient(0, 0, mScaleWidth, 0, new int[]{getResources().getColor(R.color.play_mode_line_left), getResources().getColor(R.color.play_mode_line_right)}, //渐变色
                    new float[]{0, 1}, Shader.TileMode.CLAMP);
            mPaints[0].setShader(mShader);
        }

        if (mPaints[1] != null) {//设置画笔渐变色
            Shader mShader = new LinearGradient(0, 0, mScaleWidth, 0, new int[]{getResources().getColor(R.color.play_mode_vibrate_line_left), getResources().getColor(R.color.play_mode_vibrate_line_right)}, //渐变色
                    new float[]{0, 1}, Shader.TileMode.CLAMP);
            mPaints[1].setShader(mShader);
        }

        mScaleTopY = mScaleTop;
        mScaleBottomY = mHeight - mScaleBottom;
        mScaleLeftX = mScaleLeft;
        mScaleRightX = mWidth - mScaleRight;

        // Y band = scale height minus room for two long X ticks and one text line; curves map
        // value 0 to its bottom and 100 to its top, with the band centred vertically in the view.
        mYHeight = mScaleHeight - mXScaleLongLine * 2 - mTextHeight;
        mYItemHeight = mYHeight / mYItemNum;

        mMaxScaleItemWidth = mScaleWidth * 1f / mScaleShortNum / 2f;
        mMinScaleItemWidth = mScaleWidth * 1f / mScaleShortNum / 60f;
        LogUtil.e("mMaxScaleItemWidth：" + mMaxScaleItemWidth + ", mMinScaleItemWidth：" + mMinScaleItemWidth);
        // Keeps the zoom across surface changes once set; the 8.7 divisor makes the default screen
        // about 8.7 s.
        if (mScaleItemWidth == 0) {
            mScaleItemWidth = mScaleWidth * 1f / mScaleShortNum / 8.7f;
        }

        //初始化刻度数量
        mScaleNum = (int) (mScaleWidth / mScaleItemWidth + mScaleShortNum * 2);

        //间隔一定时间一格的距离
        mDistance = mScaleItemWidth * mScaleShortNum / (1000f / intervalTime);
        //一屏时间
        mScreenTime = (int) (mScaleWidth / mDistance * intervalTime);
        //滑块时间
        mThumbTime = (int) (mThumbWidth / mDistance * intervalTime);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops canvas locking and recording; the drawing thread keeps looping while attached.
        isRunning = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtil.e("窗口onAttachedToWindow()");
        attachedToStartRun();
    }

    /**
     * Starts a thread only while isPrepare is false, so a repeated attach does not start a second
     * loop while the first still runs.
     */
    public void attachedToStartRun(){
        if (!isPrepare) {
            LogUtil.e("窗口线程()");
            isPrepare = true;
            mThread = new Thread(this);
            mThread.start();
        }
    }

    /**
     * The loop exits after its current frame; the thread is not joined.
     */
    public void detachedToStopRun(){
        isPrepare = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtil.e("窗口onDetachedFromWindow()");
        detachedToStopRun();
    }

    public void setHigh(int high) {
        this.high = high;
    }

    /**
     * Strips the leading zero record, so passing the result back to setData rebuilds the same main
     * channel.
     */
    public String getStrData() {
        return strDataBuffer.substring(3);//去掉最前面的一个零
    }

    public String getStrVibrateData() {
        return strVibrateDataBuffer.substring(3);//去掉最前面的一个零
    }

    private long lastEnd = 0;//上一次结束

    @Override
    public void run() {


        // Each pass draws one frame and sleeps for what is left of intervalTime, so one recorded
        // or played record equals one pass; a pass longer than the interval is not made up, and
        // chart time then runs behind wall time.
        while (isPrepare) {

            long l = System.currentTimeMillis();
            draw();
            long end = System.currentTimeMillis();
            long endTime = end - l;
            if (high < endTime) {
                high = endTime;
            }
            lastEnd = end;
            try {
                if (endTime < intervalTime) {
                    Thread.sleep(intervalTime - endTime);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

    }

    private void draw() {

        // Stays 0 when neither recording nor playing or browsing, so an idle chart shows from time
        // 0.
        int showTime = 0;//显示时间
        int mCurrentRealScale = 0;//当前显示速度
        int mCurrentVibrateRealScale = 0;//当前显示震动速度

        // State 1 keeps the recording layout without appending, so a paused recording still shows
        // its newest part.
        if ((isRecord || isPause == 1) && isRunning) {

            //录制
            if (isRecord) {
                //录制时间
                if (mTime % (100) == 0) {
                    // At 25 ms, mTime % 100 == 0 holds on every fourth frame, so live values go to
                    // the listener ten times a second, sent before mTime advances.
                    sendSpeed(mCurrentScale);
                    sendVibrate(mCurrentVibrateScale);
                }
                mTime += intervalTime;
                // One record per frame to each channel keeps buffer lengths and mTime in step.
                setModeData(mCurrentScale);
                setVibrateModeData(mCurrentVibrateScale);
                mHandler.sendEmptyMessage(WHAT_RECODE_TIME);
            }

            // Keeps the newest sample at the right edge once the data outgrows one screen.
            if (mTime > mScreenTime) {
                showTime = mTime - mScreenTime;
            }

        } else if (isPlay || isPause == 2) {
            //播放

            int position = mPlayTime / intervalTime;
            // Reads the two hex digits under the play head; an index past the end throws, and the
            // value stays 0.
            try {
                String hexStr = strDataBuffer.substring(position * 3, position * 3 + 2);
                mCurrentRealScale = Integer.valueOf(hexStr, 16);
            } catch (Exception e) {

            }
            try {
                String hexVibrateStr = strVibrateDataBuffer.substring(position * 3, position * 3 + 2);
                mCurrentVibrateRealScale = Integer.valueOf(hexVibrateStr, 16);
            } catch (Exception e) {

            }

            // With mScreenTime 8700: before 4350 ms the view stays at 0 and the head moves from
            // the left edge; while more than 4350 ms remain, the head stays mid-screen and the
            // view scrolls; in the last half-screen the view is pinned to the end and the head
            // moves on to the right.
            if (mPlayTime < mScreenTime / 2) {
                mPlayPointTime = (float) mPlayTime * 1 / intervalTime;
                mPlayX = mPlayPointTime * mDistance;
                showTime = 0;
            } else {
                if (mTime - mPlayTime > mScreenTime / 2) {
                    mPlayPointTime = (float) (mScreenTime / 2f) * 1 / intervalTime;
                    mPlayX = mPlayPointTime * mDistance;
                    showTime = mPlayTime - mScreenTime / 2;
                } else {

                    if (mTime > mScreenTime) {
                        // For mTime 20000, screen 8700 and head 18000: (8700 - 2000) / 25 = 268
                        // records from the left edge, with showTime 11300.
                        mPlayPointTime = (float) (mScreenTime - (mTime - mPlayTime)) * 1 / intervalTime;
                        mPlayX = mPlayPointTime * mDistance;
                    } else {
                        mPlayPointTime = (float) mPlayTime * 1 / intervalTime;
                        mPlayX = mPlayPointTime * mDistance;
                    }

                    showTime = mTime - mScreenTime;
                    if (showTime < 0) {
                        showTime = 0;
                    }
                }
            }
            // Turns the scale-relative position into view pixels.
            mPlayX += mScaleLeftX;
            sendPlayTime();
            // Fun records are dispatched only during actual playback, not while browsing.
            if (isPlay) {
                sendFunData();//发送功能数据
            }

            if (isPlay) {
                //播放执行结束
                if (mPlayTime >= mTime) {
                    // Reaching the end stops into browse state and sends both the status and the
                    // completion messages.
                    isPlay = false;
                    isPause = 2;
                    sendStatus();
                    sendComplete();

                } else {


                    // A window of one interval rather than an equality test sends values once per
                    // 100 ms even when the head is off the 25 ms grid after a drag or an insert
                    // slide.
                    if (mPlayTime % 100 < intervalTime) {
                        sendSpeed(mCurrentRealScale);
                        sendVibrate(mCurrentVibrateRealScale);
                    }

                    // The clamp lets the next frame see mPlayTime == mTime and complete.
                    mPlayTime += intervalTime;
                    if (mPlayTime > mTime) {
                        mPlayTime = mTime;
                    }
                }

            } else {
                // While browsing, the listener is told once that the values dropped back to rest.
                if (lastSpeed != 0 || lastVibrate != 0) {
                    sendPause();
                }
            }

        }

        // Published for select() and moveX.
        mShowTime = showTime;//显示时间

        //移动滑块
        if (isStartSelectAnim) {
            // Edge auto-scroll runs one step per frame while a dragged thumb is beyond the visible
            // window; the start thumb takes priority.
            moveStartSelect();
        } else if (isEndSelectAnim) {
            moveEndSelect();
        }

        //是否绘制播放小球
        boolean isDrawCircle = false;
        // The play head is shown only while playing or browsing, and only when no selection is
        // open.
        if ((isPlay || isPause == 2) && !isSelect) {
            isDrawCircle = true;
        }

        //开启绘制
        if (isRunning) {
            try {
                // lockCanvas returns null when the surface cannot be locked, and the frame is then
                // skipped without posting.
                mCanvas = mHolder.lockCanvas();
                if (mCanvas != null) {
                    //绘制背景色
                    mCanvas.drawColor(bgColor);

                    drawYScale(mCanvas);//绘制Y刻度尺

                    // The vibrate curve goes first so the main curve paints over it.
                    if (isVibrateLine) {
                        //绘制震动曲线
                        drawLine(mCanvas, strVibrateDataBuffer, mPaths[1], mPlayPaths[1], mPaints[1], mPlayPaints[1], showTime, mPlayX, isDrawCircle);
                    }

                    drawLine(mCanvas, strDataBuffer, mPaths[0], mPlayPaths[0], mPaints[0], mPlayPaints[0], showTime, mPlayX, isDrawCircle);//绘制曲线

                    if (isDrawCircle) {
                        if (isPlay || isPlayCircle) {
                            float y;
                            // Same value-to-pixel mapping as drawLine: value 50 with mHeight 300
                            // and mYHeight 200 gives 200 - 100 + 50 = 150.
                            if (isVibrateLine) {//绘制震动小圆点
                                y = mYHeight - (mYHeight / 100f) * mCurrentVibrateRealScale + (mHeight - mYHeight) / 2f;
                                mCanvas.drawCircle(mPlayX, y, mStrokeWidth * 1.5f, mCirclePaints[1]);
                            }
                            y = mYHeight - (mYHeight / 100f) * mCurrentRealScale + (mHeight - mYHeight) / 2f;
                            mCanvas.drawCircle(mPlayX, y, mStrokeWidth * 1.5f, mCirclePaints[0]);
                        } else {
                            // Stopped without the dot, the browse marker band is drawn instead.
                            if (isPause == 2) {
                                drawSelect(mCanvas, mPlayX);//绘制播放指示线
                            }
                        }
                    }

                    // Set after the curves: the second call cuts out the strip left of one record
                    // before the scale, so the selection overlay drawn next stays off the Y
                    // labels.
                    mCanvas.clipRect(0, 0, mWidth, mHeight);
                    mCanvas.clipRect(0, 0, mScaleLeftX - mDistance, mHeight, Region.Op.DIFFERENCE);
                    if (isSelect) {
                        drawCursor(mCanvas, showTime);//绘制游标
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Posts whenever a canvas was obtained, even if drawing threw, so the surface is
                // not left locked.
                try {
                    if (mCanvas != null) {
                        mHolder.unlockCanvasAndPost(mCanvas);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * Set by move() when a dragged thumb is outside the visible window; the MoveTime fields hold
     * the step direction, 1 toward earlier time and -1 toward later.
     */
    private boolean isStartSelectAnim;//开始滑块自动移动动画
    private boolean isEndSelectAnim;//结束滑块自动移动动画
    private float isStartSelectAnimMoveTime;//开始滑块自动移动时间
    private float isEndSelectAnimMoveTime;//结束滑块自动移动时间


    private float downOneX;//按下位置一
    private float downTwoX; //按下位置二
    private float distance;//两指距离
    /**
     * Bit 1 means the touch began on the start thumb, bit 2 on the end thumb; it is reset on lift.
     */
    private int inRectTarget;
    /**
     * Time covered by one thumb width at the current zoom, used to keep a thumb fully on screen.
     */
    private int mThumbTime;//滑块时间
    private float moveCenterX;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // ACTION_MASK strips the pointer index so second-finger down and up events match the cases
        // below.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (action) {

            case MotionEvent.ACTION_DOWN:
                downOneX = event.getX(0);//第一个手指按下
                // A press on a thumb sets needDelay, which makes one-finger moves drag that thumb
                // instead of scrolling; the thumb rects come from the last drawCursor, so they are
                // null until a selection has been drawn.
                if (inInTarget(mLeftRectF, x, y)) {
                    needDelay = true;
                    inRectTarget = inRectTarget + 1;
                } else if (inInTarget(mRightRectF, x, y)) {
                    inRectTarget = inRectTarget + 2;
                    needDelay = true;
                }

                break;

            case MotionEvent.ACTION_POINTER_UP:
                //抬起一个手指后短时间内不响应单指滑动
                needDelay = true;
                // For 200 ms after one of two fingers lifts, one-finger moves take the thumb
                // branch, which does nothing unless a thumb was pressed, so the view does not
                // scroll.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        needDelay = false;
                    }
                }, 200);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:

                //第二个手指按下
                if (event.getPointerCount() > 1) {// 当触屏的是两个点
                    // Stores the second finger so move() can measure the starting spread.
                    downTwoX = event.getX(1);
                    moveCenterX = (downOneX + downTwoX) / 2;
                    LogUtil.e("moveCenterX：" + moveCenterX);
                }
                break;

            case MotionEvent.ACTION_MOVE:

                move(event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting ends any thumb drag and any edge auto-scroll.
                needDelay = false;
                inRectTarget = 0;
                isStartSelectAnim = false;
                isStartSelectAnimMoveTime = 0;
                isEndSelectAnim = false;
                isEndSelectAnimMoveTime = 0;
                break;
        }
        // Always consumes the event so move events keep arriving.
        return true;
    }

    private synchronized void move(MotionEvent event) {
        if (event.getPointerCount() > 1) {//当触屏的是两个点

            // New item width = old * distanceNow / distance: fingers going from 200 to 300 px
            // apart scale it by 1.5, and the result is then clamped to the zoom limits.
            float distanceNow = Math.abs(event.getX(1) - event.getX(0));

            distance = Math.abs(downTwoX - downOneX);
            float width = mScaleItemWidth * (1 + (distanceNow - distance) / distance);
            if (width > mMaxScaleItemWidth) {
                width = mMaxScaleItemWidth;
            } else if (width < mMinScaleItemWidth) {
                width = mMinScaleItemWidth;
            }
            if (width != mScaleItemWidth) {
                LogUtil.e("width：" + width);
                mScaleItemWidth = width;
                //初始化刻度数量
                mScaleNum = (int) (mScaleWidth / mScaleItemWidth + mScaleShortNum * 2);

                //间隔一定时间一格的距离
                mDistance = mScaleItemWidth * mScaleShortNum / (1000f / intervalTime);
                //一屏时间
                mScreenTime = (int) (mScaleWidth / mDistance * intervalTime);
                //滑块时间
                mThumbTime = (int) (mThumbWidth / mDistance * intervalTime);
            }

            // Storing the current positions makes each event scale relative to the previous one.
            downOneX = event.getX(0);//第一个手指按下
            downTwoX = event.getX(1);
            distance = distanceNow;
        } else {
            if (!needDelay) {


                // Scrolls only while stopped; with a selection open, it is also blocked when all
                // the data fits in one screen.
                if (!isRecord && !isPlay) {
                    if (!isSelect || mTime >= mScreenTime) {
                        // A finger moving left gives a positive distance, which moveX turns into a
                        // later play head.
                        moveX(downOneX - event.getX(0));//只有一个手指按下移动
                        downOneX = event.getX(0);
                    }
                }
            } else {
                if (inRectTarget > 0) {
                    float moveOneX = event.getX(0);

                    // Finger distance plus the remainder kept in mThumbOffX is split into whole
                    // records; a finger moving right gives a negative count and so a later thumb
                    // time.
                    float scrollDistance = (downOneX - moveOneX) + mThumbOffX;
                    int moveTime = (int) (scrollDistance / mDistance);
                    float moveDis = 0;
                    mThumbOffX = (scrollDistance + (downOneX - moveOneX)) % mDistance;
                    if ((inRectTarget & 1) == 1) {
                        // Keeps the start thumb within 0 and the end time.
                        mSelectStartTime -= (intervalTime * (moveTime));
                        if (mSelectStartTime < 0) {
                            mSelectStartTime = 0;
                        }
                        if (mSelectStartTime > mSelectEndTime) {
                            mSelectStartTime = mSelectEndTime;
                        }

                        // Beyond the left edge the start thumb auto-scrolls earlier (1), beyond
                        // the right edge less one thumb width it scrolls later (-1), and otherwise
                        // auto-scroll stops.
                        if (mSelectStartTime < mShowTime) {
                            moveDis = 1;
                            isStartSelectAnimMoveTime = 1;
                            isStartSelectAnim = true;
                        } else if (mSelectStartTime + mThumbTime > mShowTime + mScreenTime) {
                            moveDis = -1;
                            isStartSelectAnimMoveTime = -1;
                            isStartSelectAnim = true;
                        } else {
                            moveDis = 0;
                            isStartSelectAnimMoveTime = 0;
                            isStartSelectAnim = false;
                        }
                        LogUtil.e("moveDis：" + moveDis + ", moveTime:" + moveTime + ", isStartSelectAnimMoveTime:" + isStartSelectAnimMoveTime + ", isStartSelectAnim:" + isStartSelectAnim);
                    } else if ((inRectTarget & 2) == 2) {//当前点击在右边滑块
                        // The end thumb stays within the start time and mTime, and uses the same
                        // edge test with the thumb width applied on the left.
                        mSelectEndTime -= (moveTime * intervalTime);

                        if (mSelectEndTime < mSelectStartTime) {
                            mSelectEndTime = mSelectStartTime;
                        }

                        if (mSelectEndTime > mTime) {
                            mSelectEndTime = mTime;
                        }

                        if ((mSelectEndTime - mThumbTime) < mShowTime) {
                            isEndSelectAnimMoveTime = 1;
                            isEndSelectAnim = true;
                        } else if ((mSelectEndTime) > mShowTime + mScreenTime) {
                            isEndSelectAnimMoveTime = -1;
                            isEndSelectAnim = true;
                        } else {
                            isEndSelectAnimMoveTime = 0;
                            isEndSelectAnim = false;
                        }
                    }

                    downOneX = moveOneX;
                }
            }

        }
    }

    /**
     * Moves the start thumb and the play head together by 10 records per frame, 250 ms at 25 ms,
     * so the browse view scrolls along; the head stays at least half a screen in, inside the
     * mid-screen zone, and auto-scroll stops at 0 or at the end thumb.
     */
    private void moveStartSelect() {
        mSelectStartTime -= 10 * intervalTime * isStartSelectAnimMoveTime;
        mPlayTime -= 10 * intervalTime * isStartSelectAnimMoveTime;

        if (mPlayTime < mScreenTime / 2) {
            mPlayTime = mScreenTime / 2;
        }
        if (mSelectStartTime < 0) {
            mSelectStartTime = 0;
            isStartSelectAnim = false;
        }
        if (mSelectStartTime > mSelectEndTime) {
            mSelectStartTime = mSelectEndTime;
            isStartSelectAnim = false;
        }
    }

    /**
     * Mirror of moveStartSelect: the head stays at least half a screen before mTime, and
     * auto-scroll stops at mTime or at the start thumb.
     */
    private void moveEndSelect() {
        mSelectEndTime -= 10 * intervalTime * isEndSelectAnimMoveTime;
        mPlayTime -= 10 * intervalTime * isEndSelectAnimMoveTime;
        if (mPlayTime > mTime - mScreenTime / 2) {
            mPlayTime = mTime - mScreenTime / 2;
        }

        if (mSelectEndTime > mTime) {
            mSelectEndTime = mTime;
            isEndSelectAnim = false;
        }
        if (mSelectEndTime < mSelectStartTime) {
            mSelectEndTime = mSelectStartTime;
            isEndSelectAnim = false;
        }
    }

    //移动距离
    private float mThumbOffX = 0;

    /**
     * 移动
     *
     * @param distance 移动距离
     */
    private void moveX(float distance) {
        // Pixels gather in mOffX until they make whole records: with mDistance 4 px a 10 px drag
        // gives frame 2, which is 50 ms at 25 ms.
        mOffX += distance;

        int frame = (int) (mOffX / mDistance);
        mOffX = (mOffX + distance) % mDistance;
        // Scrolling from idle starts browsing at the visible left edge, and from a paused
        // recording at the end of the data.
        if (isPause == 0) {
            mPlayTime = mShowTime;
            isPause = 2;
            sendStatus();
        }
        if (isPause == 1) {
            mPlayTime = mTime;
            isPause = 2;
            sendStatus();
        }
        if (isPause == 2) {
            mPlayTime += frame * intervalTime;
            // With a selection open the head is held in the mid-screen zone, so the view scrolls
            // instead of the head moving.
            if (isSelect) {
                if (mPlayTime < mScreenTime / 2) {
                    mPlayTime = mScreenTime / 2;
                } else if (mPlayTime > mTime - mScreenTime / 2) {
                    mPlayTime = mTime - mScreenTime / 2;
                }
            }
            // Without a selection the head may reach either end of the data.
            if (mPlayTime < 0) {
                mPlayTime = 0;
            }

            if (mPlayTime > mTime) {
                mPlayTime = mTime;
            }
        }


    }

    private void drawLine(Canvas mCanvas, StringBuffer strData, Path mPath, Path mPlayPath, Paint mPaint, Paint mMyPaint, int showTime, float playX, boolean isMyPaint) {

        if (mCanvas != null) {

            mPath.reset();
            mPlayPath.reset();

            // showTime 110 at 25 ms gives timeOffset 10, so the curve starts at record 4 (char
            // 12), shifted left by 0.4 of a record width.
            int timeOffset = showTime % intervalTime;
            float distance = (float) timeOffset * 1 / intervalTime * mDistance;
            int startPosition = showTime / intervalTime * 3;
            String data = null;

            if (strData.length() > startPosition) {
                // Enough records to span the screen, the shift and one more: screen 8700 with
                // offset 10 gives ceil(348.4) + 1 = 350 records, fewer when the data ends sooner.
                int end = (int) Math.ceil(((float) (mScreenTime + timeOffset) * 1 / intervalTime)) + 1;
                end = startPosition + end * 3;
                if (end <= strData.length()) {
                    data = new StringBuffer(strData.substring(startPosition, end)).toString();
                } else {
                    data = new StringBuffer(strData.substring(startPosition)).toString();
                }
            }


            for (int i = 0; data != null && i < data.length() / 3; i++) {

                float x = i * mDistance - distance + mScaleLeftX;
                int currentRealScale = 0;
                try {
                    String hexStr = data.substring(i * 3, i * 3 + 2);
                    currentRealScale = Integer.valueOf(hexStr, 16);
                } catch (Exception e) {

                }
                boolean isComputingData = false;

                // Points off the scale are pinned to its edge and their value moved toward the
                // neighbouring record, so the curve is cut at the edge rather than bent.
                if (x < mScaleLeftX) {
                    x = mScaleLeftX;
                    isComputingData = true;
                } else if (x > mScaleRightX) {
                    x = mScaleRightX;
                    isComputingData = true;
                }

                if (isComputingData) {//下一个数值没有页面上
                    // First point: the value moves toward the next record by timeOffset /
                    // intervalTime, so 20 toward 60 at offset 10 gives 20 + 40 * 10 / 25 = 36 with
                    // integer division.
                    if (i < data.length() / 3 - 1) {
                        //不是最后一个
                        int nextScale = Integer.valueOf(data.substring((i + 1) * 3, (i + 1) * 3 + 2), 16);
                        int middleScale = Math.abs(nextScale - currentRealScale);
                        middleScale = middleScale * timeOffset / intervalTime;
                        if (nextScale > currentRealScale) {
                            middleScale = currentRealScale + middleScale;
                        } else {
                            middleScale = currentRealScale - middleScale;
                        }
                        currentRealScale = middleScale;
                    } else if (i == data.length() / 3 - 1) {
                        //是最后一个
                        int prevScale = Integer.valueOf(data.substring((i - 1) * 3, (i - 1) * 3 + 2), 16);
                        // Last point: the value starts at the previous record and moves toward
                        // this one by the fraction of an interval the screen end reaches into.
                        int middleScale = Math.abs(prevScale - currentRealScale);
                        middleScale = middleScale * ((mScreenTime + timeOffset) % intervalTime) / intervalTime;
                        if (prevScale > currentRealScale) {
                            middleScale = prevScale - middleScale;
                        } else {
                            middleScale = prevScale + middleScale;
                        }
                        currentRealScale = middleScale;
                    }
                }


                // Value 0 lands on the bottom of the Y band and 100 on its top.
                float y = mYHeight - mYHeight / 100f * currentRealScale + (mHeight - mYHeight) / 2f;
                if (mPath.isEmpty()) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
                // Points at or left of the play head, within a tiny tolerance, also go into the
                // played path, but only while the head is shown.
                if (playX - x >= -0.0001 && isMyPaint) {

                    if (mPlayPath.isEmpty()) {
                        mPlayPath.moveTo(x, y);
                    } else {
                        mPlayPath.lineTo(x, y);
                    }

                }

            }

            // Full gradient curve first, then the played part in solid colour over it.
            mCanvas.drawPath(mPath, mPaint);
            mCanvas.drawPath(mPlayPath, mMyPaint);
        }

    }

    /**
     * 画刻度尺
     *
     * @param mCanvas 画板
     * @param position 显示位置
     */
    private void drawScale(Canvas mCanvas, int position) {
        // Draws the X baseline and tick marks, a long tick every mScaleShortNum items and short
        // ones between; f and distance shift the grid left by the left-edge time, wrapped to one
        // long interval, so the ticks scroll with the data.
        if (mCanvas != null) {

            mCanvas.drawLine(mScaleLeftX - mStrokeWidth / 2f, mScaleBottomY, mScaleRightX, mScaleBottomY, mScalePaint);
            float distance = (float) (position % intervalTime) * 1 / intervalTime * mDistance;
            float f = (float) (position / intervalTime) * mDistance % (mScaleItemWidth * mScaleShortNum);
            for (int i = 0; i <= mScaleNum; i++) {
                float x = i * mScaleItemWidth - f - distance; //刻度绘制的起始位置x
                x += mScaleLeftX; //把x加上初始位置使之处在刻度绘制范围内

                if (x >= mScaleLeftX && x <= mScaleRightX) {
                    if (i % mScaleShortNum == 0) {
                        mCanvas.drawLine(x, mScaleBottomY, x, mScaleBottomY - mXScaleLongLine, mScalePaint);
                    } else {
                        mCanvas.drawLine(x, mScaleBottomY, x, mScaleBottomY - mXScaleShortLine, mScalePaint);
                    }
                }
            }
        }
    }

    /**
     * 画Y刻度尺
     *
     * @param mCanvas 画布
     */
    private void drawYScale2(Canvas mCanvas) {

        if (mCanvas != null) {
            mCanvas.drawLine(mScaleLeftX, (mHeight - mYHeight) / 2f, mScaleLeftX, mYHeight + (mHeight - mYHeight) / 2f, mScalePaint);

            int index = 0;
            // Eleven levels from top to bottom; even levels get a long tick and the next label, so
            // "100" is at the top and "0" at the bottom.
            for (int i = 0; i <= mYItemNum; i++) {
                float y = mYItemHeight * i + (mHeight - mYHeight) / 2f;
                if (i % 2 == 0) {
                    mCanvas.drawLine(mScaleLeftX - mStrokeWidth / 2f, y, mScaleLeftX - mStrokeWidth / 2f + mYScaleLongLine, y, mScalePaint);
                    mCanvas.drawText(YData[index], mScaleLeftX + mYScaleLongLine + mLineTextIntersticeWidth, y + mTextHeight / 2f, mTextPaint);
                    index++;
                } else {
                    mCanvas.drawLine(mScaleLeftX - mStrokeWidth / 2f, y, mScaleLeftX - mStrokeWidth / 2f + mYScaleShortLine, y, mScalePaint);
                }

            }
        }
    }

    private void drawYScale(Canvas mCanvas) {

        // A dashed guide across the scale at each even level, with its label at the far left,
        // inside the margin set by setDrawYScale.
        if (mCanvas != null && isDrawYScale) {

            int index = 0;
            for (int i = 0; i <= mYItemNum; i++) {
                float y = mYItemHeight * i + (mHeight - mYHeight) / 2f;
                if (i % 2 == 0) {
                    mCanvas.drawLine(mScaleLeftX, y, mScaleRightX, y, mEffectPaint);
                    mCanvas.drawText(YData[index],  mLineTextIntersticeWidth, y + mTextHeight / 2f, mTextPaint);
                    index++;
                }

            }
        }
    }

    /**
     * 画选择
     *
     * @param mCanvas 画布
     * @param x 指示线的X
     */
    private void drawSelect(Canvas mCanvas, float x) {

        // A translucent band mSelectLineWidth wide at the play head, with white caps at the top
        // and bottom and a white centre line.
        if (mCanvas != null) {

            //选择竖线
            mCanvas.drawRect(x - mSelectLineWidth / 2f, mScaleTopY, x + mSelectLineWidth / 2f, mScaleBottomY, mCursorPaint);
            mCanvas.drawLine(x - mSelectLineWidth / 2f, mScaleTopY, x + mSelectLineWidth / 2f, mScaleTopY, mSelectPaint);
            mCanvas.drawLine(x - mSelectLineWidth / 2f, mScaleBottomY, x + mSelectLineWidth / 2f, mScaleBottomY, mSelectPaint);
            mCanvas.drawLine(x, mScaleTopY, x, mScaleBottomY, mSelectPaint);

        }
    }

    /**
     * Thumb hit areas, rebuilt by each drawCursor and read by onTouchEvent; each lies inside one
     * end of the selection.
     */
    private RectF mLeftRectF;
    private RectF mRightRectF;

    /**
     * 画选择框
     *
     * @param mCanvas         画布
     */
    private void drawCursor(Canvas mCanvas, int showTime) {

        if (mCanvas != null) {

            // Time to x: (time - showTime) / intervalTime records times mDistance, measured from
            // the scale's left edge.
            float start = (mSelectStartTime - showTime) * 1f;
            float startLeft = start / intervalTime * mDistance + mScaleLeftX;
            float end = (mSelectEndTime - showTime) * 1f;
            float endLeft = end / intervalTime * mDistance + mScaleLeftX;

            RectF rectF = new RectF(startLeft, mScaleTopY, endLeft, mScaleBottomY);
            mCanvas.drawRoundRect(rectF, mCursorBorderRadius, mCursorBorderRadius, mSelectPaint);

            float leftX = startLeft + mThumbWidth / 2f - whiteWidth / 2f;
            float rightX = endLeft - mThumbWidth / 2f - whiteWidth / 2f;
            float topY = (mScaleBottomY - whiteHeight) / 2;

            if (mLeftRectF != null) {
                mLeftRectF.set(startLeft, mScaleTopY, startLeft + mThumbWidth, mScaleBottomY + mStrokeWidth / 2f);
            } else {
                mLeftRectF = new RectF(startLeft, mScaleTopY, startLeft + mThumbWidth, mScaleBottomY + mStrokeWidth / 2f);
            }

            if (mRightRectF != null) {
                mRightRectF.set(endLeft - mThumbWidth, mScaleTopY, endLeft, mScaleBottomY + mStrokeWidth / 2f);
            } else {
                mRightRectF = new RectF(endLeft - mThumbWidth, mScaleTopY, endLeft, mScaleBottomY + mStrokeWidth / 2f);
            }

            //绘制两边按钮
            mCanvas.drawRect(mLeftRectF, mCursorPaint);
            mCanvas.drawRect(mRightRectF, mCursorPaint);

            //选择竖线
            mCanvas.drawRect(leftX, topY, leftX + whiteWidth, topY + whiteHeight, mSelectPaint);
            mCanvas.drawRect(rightX, topY, rightX + whiteWidth, topY + whiteHeight, mSelectPaint);

            //绘制不选择的背景颜色
            mCanvas.drawRect(0, mScaleTopY, startLeft, mScaleBottomY, mDullPaint);
            // Together with the shade just before it, this darkens everything outside the
            // selection; the clip set in draw() keeps both shades off the label column.
            mCanvas.drawRect(endLeft, mScaleTopY, mWidth, mScaleBottomY, mDullPaint);
        }
    }

    /**
     * A null rect means no cursor has been drawn yet, so nothing is hit.
     */
    private boolean inInTarget(RectF rectF, float x, float y) {

        if (rectF != null) {
            return rectF.contains(x, y);
        }
        return false;
    }

    /**
     * 将输入的曲线数据保存
     */
    private void setModeData(int mCurrentRealScale) {
        // The value must be 0..255: toHexString gives lowercase digits and a leading 0 is added to
        // one-digit values, so 5 becomes "05G", and anything outside that range would make a
        // record longer than three characters.
        String hex = Integer.toHexString(mCurrentRealScale) + mSeparator;
        if (hex.length() < 3) {
            hex = 0 + hex;
        }
        strDataBuffer.append(hex);
    }

    /**
     * 将输入的震动曲线数据保存
     */
    private void setVibrateModeData(int mCurrentRealScale) {
        // Same encoding as setModeData, for the vibrate buffer.
        String hex = Integer.toHexString(mCurrentRealScale) + mSeparator;
        if (hex.length() < 3) {
            hex = 0 + hex;
        }
        strVibrateDataBuffer.append(hex);
    }

    public void setOnRecodeTimeListener(OnRecodeTimeListener onRecodeTimeListener) {
        this.onRecodeTimeListener = onRecodeTimeListener;
    }

    public void setOnPlayTimeListener(OnPlayTimeListener onPlayTimeListener) {
        this.onPlayTimeListener = onPlayTimeListener;
    }

    public void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener) {
        this.onStatusChangeListener = onStatusChangeListener;
    }

    public void setOnSelectTimeListener(OnSelectTimeListener onSelectTimeListener) {
        this.onSelectTimeListener = onSelectTimeListener;
    }
}
