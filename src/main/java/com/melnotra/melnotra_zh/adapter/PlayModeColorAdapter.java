/*
 * Shows a fixed palette of eight colour swatches, one per entry in colorArr, and reports the hex
 * string of a tapped swatch to the registered listener. The item count is the array length, so
 * every bound position indexes into the array.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.R;

public class PlayModeColorAdapter extends RecyclerView.Adapter<PlayModeColorAdapter.ViewHolder> {

    private Context mContext;

    /**
     * Each entry must be a string that Color.parseColor accepts, such as "#ff0000". The same
     * string is passed unchanged to the listener.
     */
    private String[] colorArr = new String[]{
            "#ffffff", "#ff0000", "#ff0072", "#7963ff", "#0bd322", "#00fee9", "#effe00", "#ff9c00"
    };

    //点击
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(String color);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public PlayModeColorAdapter(Context context) {
        this.mContext = context;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private View mViewColor;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mViewColor = itemView.findViewById(R.id.view_color);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_play_mode_color, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The colour is parsed on each bind. The position is always below colorArr.length because
        // getItemCount returns that length.
        holder.mViewColor.setBackgroundColor(Color.parseColor(colorArr[position]));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until a listener is set.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(colorArr[position]);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return colorArr.length;
    }
}
