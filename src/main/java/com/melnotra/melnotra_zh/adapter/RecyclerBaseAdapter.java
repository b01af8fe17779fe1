/*
 * Gives an adapter skeleton that reports zero items, creates no holder and binds nothing. A
 * subclass supplies all three methods to show data.
 */
package com.melnotra.melnotra_zh.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 通用的RecyclerBaseAdapter
 */
public class RecyclerBaseAdapter<T> extends RecyclerView.Adapter {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
