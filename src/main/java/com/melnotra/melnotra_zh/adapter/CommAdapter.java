/*
 * Base for BaseAdapter lists built from one row layout. getView reuses the XQuickViewHolder stored
 * in a recycled view's tag, or inflates a new one, then hands it and the item to the subclass's
 * convert. add, set and remove change the constructor's list in place and refresh the view.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用列表适配器，子类在 convert 中绑定数据（GridLayout 九宫格使用）
 */
public abstract class CommAdapter<T> extends BaseAdapter {

    private Context mContext;
    private List<T> mData;
    private int mLayoutId;

    public CommAdapter(Context context, List<T> data, int layoutId) {
        mContext = context;
        mData = data;
        mLayoutId = layoutId;
    }

    public abstract void convert(XQuickViewHolder holder, T item, int position);

    public List<T> getData() {
        return mData;
    }

    public void add(T item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void set(int position, T item) {
        mData.set(position, item);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        mData.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when remove is used.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView always carries its holder as its tag, because the
        // XQuickViewHolder constructor sets it.
        XQuickViewHolder holder = convertView == null
                ? new XQuickViewHolder(mContext, parent, mLayoutId) : (XQuickViewHolder) convertView.getTag();
        convert(holder, getItem(position), position);
        return holder.getConvertView();
    }
}
