/*
 * Inflates one row layout for CommAdapter and tags the row with itself, so a recycled row gives
 * the holder back. It also caches child views by id.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * CommAdapter 的条目 ViewHolder，缓存子 View
 */
public class XQuickViewHolder {

    private final SparseArray<View> mViews = new SparseArray<>();
    private final View mConvertView;

    XQuickViewHolder(Context context, ViewGroup parent, int layoutId) {
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    View getConvertView() {
        return mConvertView;
    }

    /**
     * The first lookup for an id goes through findViewById and is stored in the SparseArray. An id
     * not found in the layout stores null, so it is looked up again on each call.
     */
    public View getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return view;
    }

    /**
     * 整个条目的点击
     */
    public void setOnClickListener(View.OnClickListener listener) {
        mConvertView.setOnClickListener(listener);
    }
}
