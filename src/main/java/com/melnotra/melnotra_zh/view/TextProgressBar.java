/*
 * Horizontal progress bar that draws the whole-number percentage as centred white text, on top of
 * the bar after the bar is drawn.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.melnotra.melnotra_zh.utils.MeasureUtil;

/**
 * 中间显示百分比文字的水平进度条（固件升级）
 */
public class TextProgressBar extends ProgressBar {

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(MeasureUtil.sp2px(context, 12));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer arithmetic truncates, so 37 of 120 shows 30%. getMax() must be above 0, because
        // integer division by zero throws.
        String text = getProgress() * 100 / getMax() + "%";
        // ascent + descent is negative, so moving the baseline down by half of it centres the
        // glyphs on the bar's vertical midline.
        float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(text, getWidth() / 2f, y, mTextPaint);
    }
}
