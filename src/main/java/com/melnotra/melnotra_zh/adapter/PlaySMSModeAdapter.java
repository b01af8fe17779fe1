/*
 * Shows a row of images loaded by Glide from a list of strings and marks at most one of them with
 * a selection overlay. The caller sets the chosen index through setClickPosition, which rebinds
 * the whole list. Each bind then shows the overlay only on the row whose index matches and hides
 * it on the others.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melnotra.melnotra_zh.R;

import java.util.List;

public class PlaySMSModeAdapter extends RecyclerView.Adapter<PlaySMSModeAdapter.MyViewHolder> {

    private Context mContext;
    private List<String> mList;
    /**
     * Index of the marked row. The value -1 matches no position, so no row is marked until
     * setClickPosition is called.
     */
    private int clickPosition = -1;

    public PlaySMSModeAdapter(Context context, List<String> list) {
        this.mContext = context;
        this.mList = list;
    }

    public void setClickPosition(int clickPosition) {
        // Skips the full refresh when the same index is set again. For example, calling with 3
        // twice rebinds the list only once.
        if (this.clickPosition != clickPosition) {
            this.clickPosition = clickPosition;
            notifyDataSetChanged();
        }
    }

    public int getClickPosition() {
        return clickPosition;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hudong_sms_mode, parent, false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        Glide.with(mContext)
                .load(R.mipmap.ic_mode_select)
                .placeholder(R.mipmap.ic_mode_select)
                .into(holder.item_mode_layout_mode);

        Glide.with(mContext).load(mList.get(position)).into(holder.item_mode_img_mode);

        // INVISIBLE rather than GONE keeps the overlay's space, so a row has the same size whether
        // it is marked or not.
        if (clickPosition == position) {
            holder.item_mode_layout_mode.setVisibility(View.VISIBLE);
        } else {
            holder.item_mode_layout_mode.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView item_mode_layout_mode;
        private ImageView item_mode_img_mode;

        public MyViewHolder(View itemView) {
            super(itemView);
            item_mode_layout_mode = itemView.findViewById(R.id.item_mode_layout_mode);
            item_mode_img_mode = itemView.findViewById(R.id.item_mode_img_mode);
        }
    }
}
