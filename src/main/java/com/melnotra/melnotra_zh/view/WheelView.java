package com.melnotra.melnotra_zh.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melnotra.melnotra_zh.dialog.GenderDialog;
import com.melnotra.melnotra_zh.utils.MeasureUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：显示 3 行，中间一行为选中项，上下拖动切换，松手后回调选中序号
 */
public class WheelView extends View {

    private static final int SHOW_COUNT = 3;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> mItems = new ArrayList<>();
    private int mSelected;
    private float mOffset;// 拖动中相对选中项的偏移
    private float mLastY;
    private GenderDialog.OnSelectedListener mListener;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(MeasureUtil.sp2px(context, 18));
        mPaint.setStrokeWidth(1);
    }

    public void setItems(List<String> items) {
        mItems = items;
        mSelected = 0;
        mOffset = 0;
        invalidate();
    }

    public void setOnSelectedListener(GenderDialog.OnSelectedListener listener) {
        mListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float itemHeight = getHeight() / (float) SHOW_COUNT;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                while (mOffset > itemHeight / 2 && mSelected > 0) {
                    mSelected--;
                    mOffset -= itemHeight;
                }
                while (mOffset < -itemHeight / 2 && mSelected < mItems.size() - 1) {
                    mSelected++;
                    mOffset += itemHeight;
                }
                mOffset = Math.max(-itemHeight / 2, Math.min(itemHeight / 2, mOffset));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mOffset = 0;
                invalidate();
                if (mListener != null && !mItems.isEmpty()) {
                    mListener.onSelected(mSelected);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = getHeight() / (float) SHOW_COUNT;
        float centerY = getHeight() / 2f;
        mPaint.setColor(0x33FFFFFF);
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, mPaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, mPaint);
        float textOffset = (mPaint.descent() + mPaint.ascent()) / 2;
        for (int i = -SHOW_COUNT / 2 - 1; i <= SHOW_COUNT / 2 + 1; i++) {
            int index = mSelected + i;
            if (index < 0 || index >= mItems.size()) continue;
            float y = centerY + i * itemHeight + mOffset;
            // 离中心越远越淡
            float alpha = Math.max(0, 1 - Math.abs(y - centerY) / (itemHeight * 2));
            mPaint.setColor(Color.argb((int) (255 * alpha), 255, 255, 255));
            canvas.drawText(mItems.get(index), getWidth() / 2f, y - textOffset, mPaint);
        }
    }
}
