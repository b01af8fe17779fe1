/*
 * Binds a list of room member models to small round avatars in a RecyclerView. Each item view is a
 * CircleImageView built in code rather than inflated, and Glide loads the member's head icon into
 * it. Taps go to an optional listener as the adapter position. The adapter keeps the caller's
 * list, so changes to that list show after the usual notify calls.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.model.LineRoomInfoModel;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;

import java.util.List;

//房间成员头像列表
public class CircleImgAdapter extends RecyclerView.Adapter<CircleImgAdapter.ViewHolder> {

    private Context mContext;
    private List<LineRoomInfoModel.RoomInfoUserModel> mList;
    private OnItemClickListener onItemClickListener;

    public CircleImgAdapter(Context context, List<LineRoomInfoModel.RoomInfoUserModel> list) {
        mContext = context;
        mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The item view is the avatar itself: a 30 dp square with a 5 dp end margin, set through
        // RecyclerView.LayoutParams so the list can lay it out.
        CircleImageView imageView = new CircleImageView(mContext);
        int size = MeasureUtil.dip2px(mContext, 30F);
        RecyclerView.LayoutParams p = new RecyclerView.LayoutParams(size, size);
        p.setMarginEnd(MeasureUtil.dip2px(mContext, 5F));
        imageView.setLayoutParams(p);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Glide.with(mContext).load(mList.get(position).getUserHeadIcon())
                .placeholder(R.mipmap.ic_personal_head)
                .into(holder.mImgHead);
        // Reports the position captured at bind time. A tap does nothing until
        // setOnItemClickListener has been called.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

    class ViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView mImgHead;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder passes the CircleImageView itself as the
            // item view.
            mImgHead = (CircleImageView) itemView;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
