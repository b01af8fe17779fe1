/*
 * Shows user search results as rows of avatar, gender icon and name, reusing the fans row layout
 * with its follow controls hidden. Data comes from the list of UserSearchModel.User items passed
 * in at construction. Each bind reads the item at its position, loads the head icon through Glide
 * and hands status values to the CircleImageView. A tap on a row reports its position to the
 * listener set by setOnItemClickListener, if one has been set.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.model.UserSearchModel;
import com.melnotra.melnotra_zh.view.CircleImageView;

import java.util.List;

public class SearchFriendAdapter extends RecyclerView.Adapter<SearchFriendAdapter.ViewHolder> {

    private Context mContext;
    private List<UserSearchModel.User> mFanList;
    /**
     * May stay null, in which case row taps are ignored.
     */
    private OnItemClickListener onItemClickListener;

    public SearchFriendAdapter(Context context, List<UserSearchModel.User> fanList) {
        this.mContext = context;
        this.mFanList = fanList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_fans, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The placeholder head image shows while the user's icon loads.
        Glide.with(mContext)
                .load(mFanList.get(position).getHeadIcon())
                .placeholder(R.mipmap.ic_personal_head)
                .into(holder.mImgHead);
        holder.mImgHead.setKing(mFanList.get(position).getKing(), mContext, mFanList.get(position).getGradeIcon());
        holder.mImgHead.setIsOnline(mFanList.get(position).getOnline());


        // Gender codes work as follows: 2 picks the transgender icon, 1 the men icon, and every
        // other value, including 0, the women icon.
        if (mFanList.get(position).getGender() == 2) {
            holder.mImgGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_transgender));
        } else if (mFanList.get(position).getGender() == 1) {
            holder.mImgGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_men));
        } else {
            holder.mImgGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_women));
        }

        holder.mTxtName.setText(mFanList.get(position).getName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // Reports the position captured at bind time, so the listener gets an index
                    // into the list rather than the user itself.
                    onItemClickListener.onItemClick(position);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mFanList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView mImgHead;
        private ImageView mImgGender;
        private TextView mTxtName;
        private TextView mTxtFollow;
        private ViewGroup mLayoutFollow;

        public ViewHolder(View itemView) {
            super(itemView);
            mImgHead = itemView.findViewById(R.id.fans_img_head);
            mImgGender = itemView.findViewById(R.id.fans_img_gender);
            mTxtName = itemView.findViewById(R.id.fans_txt_name);
            mTxtFollow = itemView.findViewById(R.id.fans_txt_follow);
            mLayoutFollow = itemView.findViewById(R.id.fans_layout_follow);
            // Hidden once here, since the holder is reused and no bind makes these views visible
            // again.
            mLayoutFollow.setVisibility(View.GONE);
            mTxtFollow.setVisibility(View.GONE);
        }
    }

    public interface OnItemClickListener{
        void onItemClick(int position); //展示位置
    }
}
