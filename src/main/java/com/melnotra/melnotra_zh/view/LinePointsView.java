/*
 * Draws up to two speed lines from hex-encoded point strings as gradient polylines, with an
 * optional soft drop shadow. setData stores the strings, strips points starting with FF,
 * recomputes the horizontal scale in caleScale2 and invalidates. onMeasure reruns caleScale2 once
 * sizes are known. onDraw hands each buffer to initSpeedLine, which trims or repeats points to
 * fill one screen and turns each into an x,y on a reusable Path. The scale fields (mDistance,
 * mScreenTime) and mPaint are shared by both lines, so the vibration line is drawn first and the
 * main line over it.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;

/**
 * 捕获持续和快速点 折线图
 */
public class LinePointsView extends View {

    /**
     * top刻度高度
     */
    private int mScaleTop = MeasureUtil.dip2px(getContext(), 5);
    /**
     * bottom刻度高度
     */
    private int mScaleBottom = MeasureUtil.dip2px(getContext(), 10);
    /**
     * 左边预留线的宽度
     */
    private int mScaleLeft = MeasureUtil.dip2px(getContext(), 1);
    /**
     * 右边预留线的宽度
     */
    private int mScaleRight = MeasureUtil.dip2px(getContext(), 1);
    /**
     * 线宽
     */
    private float mStrokeWidth = MeasureUtil.dip2px(getContext(), 2);
    /**
     * 刻度画笔
     */
    private Paint mScalePaint;
    /**
     * X轴刻度长线
     */
    private int mXScaleLongLine = MeasureUtil.dip2px(getContext(), 10);
    /**
     * X轴刻度短线
     */
    private int mXScaleShortLine = MeasureUtil.dip2px(getContext(), 5);
    /**
     * 刻度项宽度
     */
    private float mScaleItemWidth;
    /**
     * 绘图画笔
     */
    private Paint mPaint;
    /**
     * 绘图路径
     */
    private Path mPath;
    /**
     * 震动线绘图路径
     */
    private Path mVibratePath;
    /**
     * 阴影圆半径
     */
    private float mShadowCircle = MeasureUtil.dip2px(getContext(), 6);
    /**
     * 阴影Y轴偏移量
     */
    private float mShadowDy = MeasureUtil.dip2px(getContext(), 10);
    /**
     * 阴影画笔
     */
    private Paint mShadowPaint;
    /**
     * 阴影路径
     */
    private Path mShadowPath;
    /**
     * 震动阴影路径
     */
    private Path mVibrateShadowPath;
    /**
     * 刻度顶部Y轴
     */
    private int mScaleTopY;
    /**
     * 刻度底部Y轴
     */
    private int mScaleBottomY;
    /**
     * 刻度左侧x轴
     */
    private int mScaleLeftX;
    /**
     * 刻度右侧x轴
     */
    private int mScaleRightX;
    /**
     * view的宽度
     */
    private int mWidth;
    /**
     * view的高度
     */
    private int mHeight;
    /**
     * Y轴下线刻度宽度
     */
    private float mYItemHeight;
    /**
     * Y轴的高度
     */
    private float mYHeight;
    /**
     * y轴刻度数量
     */
    private int mYItemNum = 10;
    /**
     * 刻度线的总刻度
     */
    private int mScaleNum;
    /**
     * 短刻度数
     */
    private int mScaleShortNum = 2;
    /**
     * 刻度线宽度
     */
    private int mScaleWidth;

    /**
     * 点间距
     */
    private float mDistance;
    /**
     * 控件可展示的总时长ms
     */
    private int mScreenTime;
    /**
     * 刻度线高度
     */
    private int mScaleHeight;
    /**
     * 用于区分高低的分隔符
     */
    private String mSeparator = "G";
    /**
     * 两个时间点之间的间距ms
     */
    private int intervalTime = 100;

    /**
     * Seconds of data that caleScale fits onto the width; caleScale2 relies on mScreenTime
     * instead.
     */
    private float screenTime = 30;


    /**
     * 为true的话，数据会自动补齐到整屏
     */
    private boolean mIsAppend = true;

    /**
     * Main data, three chars per point: two hex digits of speed followed by one separator char;
     * stays null until setData runs.
     */
    private StringBuffer strDataBuffer;
    /**
     * Vibration data in the same three-char format; when empty, drawLine skips the vibration line.
     */
    private StringBuffer strVibrateDataBuffer;


    /**
     * 绘制时间轴内部阴影
     */
    private boolean isShadow = true;

    /**
     * 拉伸，添加已有数据，设置param为true
     */
    private boolean isStretch = false;


    public boolean isStretch() {
        return isStretch;
    }

    /**
     * 设置是否拉伸
     *
     * @param stretch true为拉伸，false为不拉伸
     */
    public void setStretch(boolean stretch) {
        isStretch = stretch;

        // Rescale right away so the new stretch mode sets mDistance; the redraw is skipped without
        // main data because drawLine would draw nothing.
        caleScale2();
        if (strDataBuffer != null && strDataBuffer.length() > 0) {
            invalidate();
        }

    }

    /**
     * The shadow flag is read from XML first, then the paints and paths reused by every draw are
     * built.
     */
    public LinePointsView(Context context, AttributeSet attrs,
                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initType(attrs);
        init();
    }

    public LinePointsView(Context context) {
        this(context, null);
    }

    public LinePointsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initType(AttributeSet attrs) {
        if (attrs != null) {


            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.LinePointsView);
            // Index 0 of the LinePointsView styleable is the shadow flag; without attrs the field
            // keeps its default of true.
            isShadow = typedArray.getBoolean(0, true);
            typedArray.recycle();
        }
    }

    private void init() {
        mScalePaint = new Paint();
        mScalePaint.setAntiAlias(true);
        mScalePaint.setStyle(Paint.Style.STROKE);
        mScalePaint.setStrokeWidth(mStrokeWidth);
        mScalePaint.setColor(Color.GRAY);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        // This base colour is replaced by the gradient shader that initSpeedLine sets on every
        // draw.
        mPaint.setColor(Color.parseColor("#A0388F"));
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mShadowPaint = new Paint();
        mShadowPaint.setAntiAlias(true);
        mShadowPaint.setStyle(Paint.Style.STROKE);
        mShadowPaint.setStrokeWidth(mStrokeWidth);
        // The stroke itself is fully transparent, so only its shadow layer shows: a blur of
        // mShadowCircle shifted mShadowDy down, in black at alpha 0x4C (about 30%).
        mShadowPaint.setColor(Color.parseColor("#00000000"));

        mShadowPaint.setShadowLayer(mShadowCircle, 0, mShadowDy, Color.parseColor("#4C000000"));
        mShadowPaint.setStrokeJoin(Paint.Join.ROUND);
        mShadowPaint.setStrokeCap(Paint.Cap.ROUND);

        // Paths are created once and reset in drawLine, so onDraw allocates no paths.
        mPath = new Path();
        mShadowPath = new Path();

        mVibratePath = new Path();
        mVibrateShadowPath = new Path();
    }

    /**
     * 设置数据
     *
     * @param strData        高低速数据
     * @param strVibrateData 震动数据
     */
    public void setData(String strData, String strVibrateData, boolean isAppend) {
        // The flag persists for later draws and decides in initSpeedLine whether short data is
        // repeated to fill the screen.
        mIsAppend = isAppend;


        setData(strData, strVibrateData);
    }


    /**
     * 设置数据
     *
     * @param strNewData        高低速数据
     * @param strNewVibrateData 震动数据
     */
    public void setData(String strNewData, String strNewVibrateData) {
        // Filtering must run before caleScale2, because the stretch scale counts points from the
        // buffer length.
        this.strDataBuffer = new StringBuffer(strNewData);
        this.strVibrateDataBuffer = new StringBuffer(strNewVibrateData);


        initFunData();

        caleScale2();

        invalidate();
    }

    /**
     * 过滤以FF开头的数据点
     */
    private void initFunData() {
        try {
            // Integer.toHexString(255) gives "ff", upper-cased to "FF"; tokens starting with it
            // are dropped.
            String warn = Integer.toHexString(255).toUpperCase();
            if (strDataBuffer.toString().contains(warn)) {
                // Splitting on the separator and re-appending it keeps three chars per point, and
                // the rebuilt buffer ends with a separator. Example: "10GFFG20" becomes "10G20G".
                String[] strpoints = strDataBuffer.toString().split(mSeparator);
                strDataBuffer = new StringBuffer();
                for (int i = 0; i < strpoints.length; i++) {
                    if (!strpoints[i].toUpperCase().startsWith(warn)) {
                        strDataBuffer.append(strpoints[i]).append(mSeparator);
                    }
                }
            }

            // Vibration data is filtered by the same rule.
            if (strVibrateDataBuffer.toString().contains(warn)) {
                String[] strpoints = strVibrateDataBuffer.toString().split(mSeparator);
                strVibrateDataBuffer = new StringBuffer();
                for (int i = 0; i < strpoints.length; i++) {
                    if (!strpoints[i].toUpperCase().startsWith(warn)) {
                        strVibrateDataBuffer.append(strpoints[i]).append(mSeparator);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        // Usable width and height exclude the small margins; initSpeedLine maps speeds 0 to 100
        // across the full mYHeight.
        mScaleWidth = mWidth - mScaleLeft - mScaleRight;
        mScaleHeight = mHeight - mScaleTop - mScaleBottom;
        mScaleTopY = mScaleTop;
        mScaleBottomY = mHeight - mScaleBottom;
        mScaleLeftX = mScaleLeft;
        mScaleRightX = mScaleWidth - mScaleRight;

        mYHeight = mScaleHeight;
        mYItemHeight = mYHeight / mYItemNum;

        // mDistance and mScreenTime depend on mScaleWidth, which is only known here; before the
        // first measure mScreenTime comes out as 0.
        caleScale2();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawLine(canvas);

    }


    private void drawLine(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // Nothing is drawn until main data exists, even if vibration data is present.
        if (strDataBuffer == null || strDataBuffer.length() <= 0) {
            return;
        }

        // The vibration line goes first so the main line paints over it; both use mPaint, whose
        // shader is replaced for each line.
        if (!TextUtils.isEmpty(strVibrateDataBuffer)) {
            mVibratePath.reset();
            mVibrateShadowPath.reset();

            int[] color = new int[]{getResources().getColor(R.color.play_mode_vibrate_line_left), getResources().getColor(R.color.play_mode_vibrate_line_right)};

            initSpeedLine(canvas, strVibrateDataBuffer, mVibratePath, mVibrateShadowPath, color);

        }

        mPath.reset();
        mShadowPath.reset();

        int[] color = new int[]{getResources().getColor(R.color.play_mode_line_left), getResources().getColor(R.color.play_mode_line_right)};

        initSpeedLine(canvas, strDataBuffer, mPath, mShadowPath, color);

    }


    /**
     * 画连线
     *
     * @param strData    传递的数据
     * @param path       线
     * @param shadowPath 阴影
     */
    private void initSpeedLine(Canvas canvas, final StringBuffer strData, Path path, Path shadowPath, int[] colors) {
        StringBuffer tempStringStr = null;
        if (strData.length() > 0) {

            // Points that fit on one screen: one per intervalTime ms plus the starting point.
            // Example: mScreenTime 30000 gives 301 points, or 903 chars.
            int mScreenDataMax = (int) Math.ceil(mScreenTime * 1.0f / intervalTime)+1;

            int length = mScreenDataMax * 3;

            // Longer data is cut to one screen; shorter data is kept whole.
            if (length <= strData.length()) {
                String newStr = strData.substring(0, length);
                tempStringStr = new StringBuffer(newStr);
            } else {
                String newStr = strData.substring(0);
                tempStringStr = new StringBuffer(newStr);
            }

            // When appending, short data is tiled from its start until it holds exactly
            // mScreenDataMax points. Example: with 301 needed and 50 present, futureS adds 5 more
            // full copies (300 points) and futureY 1 adds the first point once more.
            if (mIsAppend && tempStringStr.length() / 3 < mScreenDataMax) {
                String temp = tempStringStr.toString();


                int lengthS = temp.length() / 3;
                int futureS = mScreenDataMax / lengthS - 1;
                int futureY = mScreenDataMax % lengthS;
                for (int m = 0; m < futureS; m++) {
                    tempStringStr.append(temp);
                }
                String future = temp.substring(0, futureY * 3);

                tempStringStr.append(future);
            }

        }

        float vibrateX = 0;
        // Each three-char group is one point; a trailing group shorter than three chars is dropped
        // by the integer division.
        for (int i = 0; tempStringStr != null && i < tempStringStr.length() / 3; i++) {

            // Point i sits i*mDistance px right of the left edge, i.e. at time i*intervalTime.
            // Further down, y puts speed 0 at the bottom and 100 at the top: with mYHeight 200,
            // speed 50 lands 100 px below mScaleTopY.
            float x = (float) (mDistance * (i ) + mScaleLeftX);
            int start = 3 * i;
            int speed = 0;
            try {
                String strSpeed = tempStringStr.substring(start, start + 2);
                // A group whose first two chars are not hex leaves speed at 0.
                speed = Integer.valueOf(strSpeed, 16);
            } catch (Exception e) {

            }
            // A point past either edge is pinned to that edge and its speed may be pulled toward a
            // neighbour.
            boolean isOut = false;
            if (x < mScaleLeftX) {
                x = mScaleLeftX;
                isOut = true;
            } else if (x > mScaleRightX) {
                x = mScaleRightX;
                isOut = true;
            }
            if (isOut) {
                if (i < tempStringStr.length() / 3 - 1) {
                    // For a point before the last, comTime is 0, so distanceTime and average are 0
                    // and speed keeps its own value.
                    int comTime = 0;
                    int startTime = 3 * (i + 1);
                    String strComSpeed = tempStringStr.substring(startTime, startTime + 2);
                    int comSpeed = Integer.valueOf(strComSpeed, 16);
                    //点到点之间的时间间隔的余数,计算当地所在的两个点之间的具体高度
                    int distanceTime = comTime % intervalTime;
                    int speedUnit = Math.abs(comSpeed - speed);
                    //每个时间间隔的平均高度
                    int average = speedUnit * distanceTime / intervalTime;
                    //当前点高度加此后到下一个点高度之间的波动增值
                    if (comSpeed > speed) {
                        speed = (speed + average);
                    } else {
                        speed = (speed - average);
                    }
                } else if (i == tempStringStr.length() / 3 - 1) {
                    // For the last point the neighbour is the previous point, and mScreenTime
                    // modulo intervalTime sets how far the value moves away from it. Example:
                    // remainder 50, previous 40, current 20 give average 10 and speed 30;
                    // remainder 0 gives the previous value.
                    int comTime = mScreenTime;
                    int startTime = 3 * (i - 1);
                    String strComSpeed = tempStringStr.substring(startTime, startTime + 2);
                    int comSpeed = Integer.valueOf(strComSpeed, 16);
                    //点到点之间的时间间隔的余数,计算当地所在的两个点之间的具体高度
                    int distanceTime = comTime % intervalTime;
                    int speedUnit = Math.abs(comSpeed - speed);
                    //每个时间间隔的平均高度
                    int average = speedUnit * distanceTime / intervalTime;
                    //当前点高度加此后到下一个点高度之间的波动增值
                    if (comSpeed > speed) {
                        speed = (comSpeed - average);
                    } else {
                        speed = (comSpeed + average);
                    }
                }

            }

            //当前速度到屏幕数值的转换
            float y = (float) (mYHeight - mYHeight / 100 * (speed) + mScaleTopY);
            // The first point starts the path and later ones extend it; the shadow path follows
            // the same points only when shadows are on.
            if (path.isEmpty()) {
                path.moveTo(x, y);
                if (isShadow) {
                    shadowPath.moveTo(x, y);
                }
            } else {
                path.lineTo(x, y);
                if (isShadow) {
                    shadowPath.lineTo(x, y);
                }
            }

            // The last point's x becomes the gradient's end, so the two colours span exactly the
            // drawn line.
            if (i == tempStringStr.length() / 3 - 1) {
                vibrateX = x;
            }

        }
        //阴影
        if (isShadow) {
            // The shadow goes down before the line so the line stays on top.
            canvas.drawPath(shadowPath, mShadowPaint);
        }
        if (colors != null) {
            // Left colour at x 0, right colour at the last point; CLAMP keeps the end colours
            // beyond that span.
            LinearGradient gradient = new LinearGradient(0, 0, vibrateX, 0, colors, new float[]{0f, 1f}, Shader.TileMode.CLAMP);
            mPaint.setShader(gradient);
        }

        canvas.drawPath(path, mPaint);
    }


    private void caleScale() {

        // Fits the data's duration onto the width when it is shorter than screenTime seconds,
        // otherwise fits screenTime seconds. Example: 100 points at 100 ms is 10 s, so a 660 px
        // width gives items of 660/2/10 = 33 px.
        float drawWidth = strDataBuffer.length() / 3.0f;
        float second = drawWidth * intervalTime / 1000.0f;
        if (second < screenTime) {
            mScaleItemWidth = mScaleWidth * 1.0f / mScaleShortNum / second;
        } else {
            mScaleItemWidth = mScaleWidth * 1.0f / mScaleShortNum / screenTime;
        }

        //固定大小的大刻度
        mScaleNum = (int) ((float) mScaleWidth / mScaleItemWidth + 2 * mScaleShortNum);

        // mDistance is pixels per point: mScaleShortNum items make one second, which holds
        // 1000/intervalTime points.
        mDistance = (mScaleItemWidth * mScaleShortNum) / (1000.0f / intervalTime);

        // mScreenTime is the span in ms that the width shows at this spacing.
        mScreenTime = (int) (mScaleWidth / mDistance * intervalTime);
    }

    private void caleScale2() {

        // The default scale uses a fixed 5.5 dp item. Example: at 11 px, mDistance is 22/10 = 2.2
        // px per point, and a 660 px width shows 300 points, so mScreenTime is 30000.
        mScaleItemWidth = MeasureUtil.dip2px(getContext(), 5.5f);

        //固定大小的大刻度
        mScaleNum = (int) ((float) mScaleWidth / mScaleItemWidth + 2 * mScaleShortNum);

        mDistance = (mScaleItemWidth * mScaleShortNum) / (1000.0f / intervalTime);

        mScreenTime = (int) (mScaleWidth / mDistance * intervalTime);

        LogUtil.e("caleScale2 isStretch:" + isStretch);

        // With stretch on and data shorter than one screen, items widen so the data fills the
        // whole width. Example: 50 points last 5 s, giving an item of 660/2/5 = 66 px, mDistance
        // 13.2 and mScreenTime 5000.
        if (isStretch && strDataBuffer != null && strDataBuffer.length() > 0)  {

            float drawWidth = strDataBuffer.length() / 3.0f;
            float second = drawWidth * intervalTime / 1000.0f;
            if (second < mScreenTime / 1000.0f) {

                mScaleItemWidth = mScaleWidth * 1.0f / mScaleShortNum / second;
                //固定大小的大刻度
                mScaleNum = (int) ((float) mScaleWidth / mScaleItemWidth + 2 * mScaleShortNum);

                mDistance = (mScaleItemWidth * mScaleShortNum) / (1000.0f / intervalTime);

                mScreenTime = (int) (mScaleWidth / mDistance * intervalTime);

            }
        }
    }


    /**
     * 绘制刻度线
     *
     * @param canvas
     */
    private void drawScale(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        //底部线
        canvas.drawLine(mScaleLeftX - mStrokeWidth / 2, mScaleBottomY, mScaleRightX, mScaleBottomY, mScalePaint);
        //刻度
        for (int i = 0; i <= mScaleNum; i++) {

            // Ticks step by mScaleItemWidth; any falling outside the left and right bounds are
            // skipped, so mScaleNum may exceed the ticks drawn.
            float temp = mScaleLeftX + (i * mScaleItemWidth);
            if ((temp < mScaleLeftX) || (temp > mScaleRightX)) {
                continue;
            }
            // Every mScaleShortNum-th tick is long and the rest short; since mScaleShortNum items
            // always span one second, long ticks mark whole seconds.
            if ((i % mScaleShortNum) == 0) {
                //每隔几个画一个长线
                canvas.drawLine(temp, mScaleBottomY, temp, mScaleBottomY - mXScaleLongLine, mScalePaint);
            } else {
                canvas.drawLine(temp, mScaleBottomY, temp, mScaleBottomY - mXScaleShortLine, mScalePaint);
            }

        }
    }

}
