/*
 * Lays out the adapter's item views in rows of three equal square cells with a fixed gap, filling
 * row by row. setAdapter registers a data-set observer. Every change notification removes all
 * children and asks the adapter for new views, passing no convertView. onMeasure and onLayout
 * derive the cell size from the width in the same way, so the two agree.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.melnotra.melnotra_zh.adapter.CommAdapter;
import com.melnotra.melnotra_zh.utils.MeasureUtil;

/**
 * 九宫格图片布局：每行 3 个正方形格子，格子间距 5dp，条目由 CommAdapter 生成，数据变化时重建
 */
public class GridLayout extends ViewGroup {

    private static final int COLUMNS = 3;

    private final int mSpacing;
    private CommAdapter<String> mAdapter;

    /**
     * Kept as a field so the same instance can later be unregistered from this adapter.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            bindChildren();
        }
    };

    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpacing = MeasureUtil.dip2px(context, 5);
    }

    public void setAdapter(CommAdapter<String> adapter) {
        // Detaching from the previous adapter stops its changes from rebuilding this layout. The
        // new adapter must not be null, because it is registered with straight away.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mObserver);
        bindChildren();
    }

    private void bindChildren() {
        removeAllViews();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            addView(mAdapter.getView(i, null, this));
        }
    }

    private int getCellSize(int width) {
        // Padding and the two gaps are removed before dividing by three. For a width of 330 px, no
        // padding and a 15 px gap: (330 − 30) / 3 = 100 px cells. Integer division drops any
        // remainder.
        return (width - getPaddingLeft() - getPaddingRight() - mSpacing * (COLUMNS - 1)) / COLUMNS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = getCellSize(width);
        int count = getChildCount();
        // Rows round up: 4 items give (4 + 2) / 3 = 2 rows. Zero items give 0 rows, leaving only
        // the padding as the height.
        int rows = (count + COLUMNS - 1) / COLUMNS;
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        int height = getPaddingTop() + getPaddingBottom() + (rows == 0 ? 0 : rows * cell + (rows - 1) * mSpacing);
        // resolveSize lets an exact or at-most height from the parent replace or cap the computed
        // height.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = getCellSize(r - l);
        for (int i = 0; i < getChildCount(); i++) {
            // i % 3 is the column and i / 3 the row. With 100 px cells and a 15 px gap, item 4
            // lands at row 1, column 1, at (padding + 115, padding + 115).
            int left = getPaddingLeft() + i % COLUMNS * (cell + mSpacing);
            int top = getPaddingTop() + i / COLUMNS * (cell + mSpacing);
            View child = getChildAt(i);
            child.layout(left, top, left + cell, top + cell);
        }
    }
}
