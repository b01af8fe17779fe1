/*
 * Shows a list of users as rows with an avatar, a gender icon and a name, each bound from the list
 * given at construction. The adapter keeps the caller's list reference rather than a copy, so the
 * caller edits that list and then notifies the adapter. Row taps go to an optional click listener,
 * which receives the bound position.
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
import com.melnotra.melnotra_zh.model.LikeUserModel;
import com.melnotra.melnotra_zh.view.CircleImageView;

import java.util.List;

public class LikeAdapter extends RecyclerView.Adapter<LikeAdapter.ViewHolder> {

    private Context mContext;
    private List<LikeUserModel.User> mFanList;
    private OnItemFollowClickListener onItemFollowClickListener;
    private OnItemCLickListener onItemCLickListener;
    private boolean isButton = false;


    public LikeAdapter(Context context, List<LikeUserModel.User> fanList) {
        mContext = context;
        mFanList = fanList;
    }


    public LikeAdapter(Context context, List<LikeUserModel.User> fanList, boolean isButton) {
        mContext = context;
        mFanList = fanList;
        this.isButton = isButton;
    }


    public void setOnItemFollowClickListener(OnItemFollowClickListener onItemFollowClickListener) {
        this.onItemFollowClickListener = onItemFollowClickListener;
    }


    public void setOnItemCLickListener(OnItemCLickListener onItemCLickListener) {
        this.onItemCLickListener = onItemCLickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_like_user, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The placeholder head icon stays in the avatar view until Glide finishes loading the
        // user's head icon.
        Glide.with(mContext).load(mFanList.get(position).getUserHeadIcon()).placeholder(R.mipmap.ic_personal_head).into(holder.mImgHead);

        // Passes the user's king value, the context and the grade icon to the avatar view.
        holder.mImgHead.setKing(mFanList.get(position).getUserKing(), mContext, mFanList.get(position).getGradeIcon());

        // Gender code 2 shows the transgender icon and 1 shows the men icon. Any other value,
        // including 0, falls through to the women icon.
        if (mFanList.get(position).getUserGender() == 2) {
            holder.mImgGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_transgender));
        } else if (mFanList.get(position).getUserGender() == 1) {
            holder.mImgGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_men));
        } else {
            holder.mImgGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_women));
        }

        holder.mTxtName.setText(mFanList.get(position).getUserName());

        // A new listener is set on every bind, which replaces the one left on a recycled row. Taps
        // are ignored until setOnItemCLickListener has been called.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemCLickListener != null) {
                    onItemCLickListener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the caller's list directly, so a change to that list is shown only after the
        // caller notifies the adapter.
        return mFanList.size();
    }

    /**
     * Looks up the row's three views once, when the row is inflated, so binding does not search
     * the view tree again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView mImgHead;
        private ImageView mImgGender;
        private TextView mTxtName;

        public ViewHolder(View itemView) {
            super(itemView);
            mImgHead = itemView.findViewById(R.id.fans_img_head);
            mImgGender = itemView.findViewById(R.id.fans_img_gender);
            mTxtName = itemView.findViewById(R.id.fans_txt_name);
        }
    }

    /**
     * Receives the adapter position of the row whose follow action was chosen.
     */
    public interface OnItemFollowClickListener {
        void onItemFollow(int pos);
    }

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface OnItemCLickListener {
        void onItemClick(int pos);
    }
}
