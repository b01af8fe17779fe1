/*
 * Shows users as rows with an avatar, grade badge, gender icon and name, and lets one row be
 * selected at a time. selectPosition holds the chosen row, and binding shows the selection overlay
 * only on that row. Tapping a row stores its position and rebinds every row so the previous
 * overlay hides. It then reports the position to the optional listener.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.model.UserSearchModel;
import com.melnotra.melnotra_zh.view.CircleImageView;

import java.util.List;

public class FriendShareAdapter extends RecyclerView.Adapter<FriendShareAdapter.ViewHolder> {

    private Context mContext;
    private List<UserSearchModel.User> mFriendList;
    /**
     * -1 means no row is selected, since list positions start at 0.
     */
    private int selectPosition = -1;
    private OnItemClickListener onItemClickListener;
    
    
    public FriendShareAdapter(Context mContext, List<UserSearchModel.User> mFriendList) {
        this.mContext = mContext;
        this.mFriendList = mFriendList;
    }

    public List<UserSearchModel.User> getmFriendList() {
        return mFriendList;
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    /**
     * Does not notify the adapter, so the overlay moves only when rows are next bound.
     */
    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_friend_share, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Glide.with(mContext)
                .load(mFriendList.get(position).getHeadIcon())
                .placeholder(R.mipmap.ic_personal_head)
                .into(holder.mImgHead);
        // Passes the user's king value and grade icon so the avatar view can draw its badge.
        holder.mImgHead.setKing(mFriendList.get(position).getKing(), mContext,mFriendList.get(position).getGradeIcon());
        // Gender 2 picks the transgender icon and 1 the male icon. Any other value, including 0,
        // falls back to the female icon.
        if (mFriendList.get(position).getGender() == 2) {
            holder.mImgGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_transgender));
        } else {
            if (mFriendList.get(position).getGender()==1){
                // 男
                holder.mImgGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_men));
            } else {
                // 女
                holder.mImgGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_women));
            }
        }
        holder.mTxtName.setText(mFriendList.get(position).getName());
        // While selectPosition is -1, every row hides its overlay.
        if (selectPosition==position){
            holder.mLayoutSelect.setVisibility(View.VISIBLE);
        } else {
            holder.mLayoutSelect.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time. notifyDataSetChanged rebinds all rows,
                // which also refreshes these listeners. Example: tapping row 3 while row 1 is
                // selected sets selectPosition to 3. The rebind hides row 1's overlay and shows
                // row 3's, and then onItemClick(3) fires.
                selectPosition = position;
                notifyDataSetChanged();
                // The listener is optional, and the selection still changes without one.
                if (onItemClickListener!=null){
                    onItemClickListener.onItemClick(selectPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFriendList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView mImgHead;
        private TextView mTxtName;
        private ImageView mImgGender;
        private FrameLayout mLayoutSelect;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mImgHead = itemView.findViewById(R.id.item_share_friend_img_head);
            mTxtName = itemView.findViewById(R.id.item_share_friend_txt_name);
            mImgGender = itemView.findViewById(R.id.item_share_friend_img_gender);
            mLayoutSelect = itemView.findViewById(R.id.item_share_friend_layout_select);
        }
    }
    
    /**
     * Receives the index of the tapped row in the list returned by getmFriendList.
     */
    public interface OnItemClickListener{
        void onItemClick(int position);
    }
}
