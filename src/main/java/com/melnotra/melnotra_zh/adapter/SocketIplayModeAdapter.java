/*
 * Shows a list of mode images, each loaded with Glide from a string in mModes, and marks one
 * selected row with an overlay image. The selected index lives in clickPosition, which
 * setClickPosition, the tap handler and binding all share. Any change to it triggers
 * notifyDataSetChanged, so every visible row rebinds and the overlay moves to the new row. Taps
 * are reported to an OnItemClickListener, which has to be set before a tap can change the
 * selection.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melnotra.melnotra_zh.R;

import java.util.List;

/**
 * Socket设备运行模式列表适配器
 *
 */

public class SocketIplayModeAdapter extends RecyclerView.Adapter<SocketIplayModeAdapter.MyViewHolder> {

    private Context mContext;
    private List<String> mModes;
    private OnItemClickListener onItemClickListener;
    /**
     * -1 matches no row, so no overlay shows until setClickPosition or a tap picks one.
     */
    private int clickPosition = -1;

    public SocketIplayModeAdapter(Context mContext, List<String> mModes) {
        this.mContext = mContext;
        this.mModes = mModes;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * 设置选中条目
     *
     * @param clickPosition 选中的条目位置
     */
    public void setClickPosition(int clickPosition) {
        // Setting the same index again skips the full rebind, and passing -1 clears the selection.
        if (this.clickPosition != clickPosition) {
            this.clickPosition = clickPosition;
            notifyDataSetChanged();
        }
    }

    /**
     * 返回当前选中的条目位置
     */
    public int getClickPosition() {
        return clickPosition;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_iplay_mode, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // The overlay is loaded on every bind and only its visibility changes below. INVISIBLE
        // keeps its space in the layout, so selected and unselected rows stay the same size.
        Glide.with(mContext).load(R.mipmap.ic_mode_select).placeholder(R.mipmap.ic_mode_select).into(holder.mLayoutMode);
        Glide.with(mContext).load(mModes.get(position)).into(holder.mImgMode);
        if (clickPosition == position) {
            holder.mLayoutMode.setVisibility(View.VISIBLE);
        } else {
            holder.mLayoutMode.setVisibility(View.INVISIBLE);
        }
        holder.item_mode_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing. Otherwise the selection is updated
                // before the callback, so getClickPosition inside onItemClick already returns the
                // tapped position.
                if (onItemClickListener != null) {
                    clickPosition = position;
                    onItemClickListener.onItemClick(position);
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // mModes must not be null, and each entry is a source that Glide can load.
        return mModes.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView item_mode_bg;
        private ImageView mLayoutMode;
        private ImageView mImgMode;
        private ProgressBar mProgressMode;

        public MyViewHolder(View itemView) {
            super(itemView);

            mLayoutMode = (ImageView) itemView.findViewById(R.id.item_mode_layout_mode);
            item_mode_bg = itemView.findViewById(R.id.item_mode_bg);
            mImgMode = (ImageView) itemView.findViewById(R.id.item_mode_img_mode);
            mProgressMode = (ProgressBar) itemView.findViewById(R.id.item_mode_progress_mode);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
