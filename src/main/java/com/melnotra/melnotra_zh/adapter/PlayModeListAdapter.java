/*
 * Lists mode blocks, each row drawing the block's data as a line in a LinePointsView and showing
 * its formatted time. On bind, the block's raw data and id go through
 * LineDataUtil.buildServerToClientData, and the second and third strings of the result feed the
 * view. A tap reports the row position to the listener. The name text is hidden when each holder
 * is created, so rows show only the line and the time.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.model.ModeBlockModel;
import com.melnotra.melnotra_zh.surface_view.LineDataUtil;
import com.melnotra.melnotra_zh.utils.ModeTimeUtil;
import com.melnotra.melnotra_zh.view.LinePointsView;

import java.util.List;

public class PlayModeListAdapter extends RecyclerView.Adapter<PlayModeListAdapter.ViewHolder> {

    private Context mContext;

    /**
     * Held by reference; getItemCount and every bind read it directly, so changes need a notify
     * call.
     */
    private List<ModeBlockModel.ModeBlock> mList;

    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView txt_mode_name;
        private LinePointsView line_points_view;
        private TextView txt_mode_time;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txt_mode_name = itemView.findViewById(R.id.txt_mode_name);
            line_points_view = itemView.findViewById(R.id.line_points_view);
            txt_mode_time = itemView.findViewById(R.id.txt_mode_time);
            // The null check lets the holder work with a layout that lacks the name view. When the
            // view is present it is hidden once per holder, and no bind makes it visible again.
            if (null != txt_mode_name) {
                txt_mode_name.setVisibility(View.GONE);
            }
        }
    }

    public PlayModeListAdapter(Context context, List<ModeBlockModel.ModeBlock> list) {
        this.mContext = context;
        this.mList = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_mode_list, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        String[] dataArr = LineDataUtil.buildServerToClientData(mList.get(position).getBlockData(), mList.get(position).getBlockId());
        holder.line_points_view.setStretch(true);
        // A null array, or an empty first element, binds empty strings, which also clears a line
        // left over from a recycled row. Otherwise the array must hold at least three elements,
        // because indexes 1 and 2 are read.
        if (null == dataArr || TextUtils.isEmpty(dataArr[0])) {
            holder.line_points_view.setData("", "", false);
        } else {
            holder.line_points_view.setData(dataArr[1], dataArr[2], false);
        }
        // Scales getBlockTime() by 1000 and the int cast truncates toward zero before formatting;
        // for example, 2.5 becomes 2500.
        holder.txt_mode_time.setText(ModeTimeUtil.formatMilliTime((int) (mList.get(position).getBlockTime() * 1000.0)));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured when this row was bound.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
