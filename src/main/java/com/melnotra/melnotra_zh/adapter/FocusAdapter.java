/*
 * Binds FansFocusModel.User items to the same item_fans layout and view ids as the fans list, but
 * decides the follow label from IsFollow(): 0 gives the filled "+" label, any other value the
 * bordered "followed" one. While getFollowStatus() is 1 the button is disabled and a rotating
 * progress icon replaces the label. A tap on the button shows that pending look, sets followStatus
 * to 1 on the item and passes the position to the follow listener. A notify with a non-empty
 * payload takes the partial bind, which only stops the spinner and redraws the label; row taps go
 * to the item listener.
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
import com.melnotra.melnotra_zh.model.FansFocusModel;
import com.melnotra.melnotra_zh.utils.AnimUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;

import java.util.List;

public class FocusAdapter extends RecyclerView.Adapter<FocusAdapter.ViewHolder> {
    
    private Context mContext;
    /**
     * The caller's own list, held by reference; follow taps write into its items, so list changes
     * need a notify call.
     */
    private List<FansFocusModel.User> mFanList;
    private OnItemCLickListener onItemCLickListener;
    private OnItemFollowClickListener onItemFollowClickListener;

    /**
     * False hides the follow button in full binds and makes the payload bind a no-op.
     */
    private boolean isButton = true;


    public FocusAdapter(Context mContext, List<FansFocusModel.User> mFanList) {
        this.mContext = mContext;
        this.mFanList = mFanList;
    }

    public FocusAdapter(Context mContext, List<FansFocusModel.User> mFanList, boolean isButton) {
        this.mContext = mContext;
        this.mFanList = mFanList;
        this.isButton = isButton;
    }


    /**
     * Without this listener, follow taps leave the row unchanged.
     */
    public void setOnItemFollowClickListener(OnItemFollowClickListener onItemFollowClickListener) {
        this.onItemFollowClickListener = onItemFollowClickListener;
    }

    public void setOnItemCLickListener(OnItemCLickListener onItemCLickListener) {
        this.onItemCLickListener = onItemCLickListener;
    }

    @NonNull
    @Override
    public FocusAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false; RecyclerView attaches the row, the parent only supplies layout
        // params.
        View inflate = LayoutInflater.from(mContext).inflate(R.layout.item_fans, parent, false);
        return new FocusAdapter.ViewHolder(inflate);
    }


    /**
     * An empty payload list means a full bind; any non-empty payload resets just the follow
     * button, ignoring what the payload holds.
     */
    @Override
    public void onBindViewHolder(@NonNull FocusAdapter.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Clears the pending look first, then sets label, background and text color from
            // IsFollow().
            if (isButton) {
                holder.mLayoutFollow.setEnabled(true);
                holder.mTxtFollow.setVisibility(View.VISIBLE);
                holder.mImgProgress.clearAnimation();
                holder.mImgProgress.setVisibility(View.GONE);
                if (mFanList.get(position).IsFollow()==0) {
                    String followCount = LanguageUtil.getLanguageByKey(mContext,"followCount");
                    holder.mTxtFollow.setText("+ "+followCount);
                    holder.mLayoutFollow.setBackground(mContext.getResources().getDrawable(R.drawable.bg_edit_style_15));
                    holder.mTxtFollow.setTextColor(mContext.getResources().getColor(R.color.white));
                } else {
                    LanguageUtil.setText(mContext,holder.mTxtFollow,"followed");
                    holder.mLayoutFollow.setBackground(mContext.getResources().getDrawable(R.drawable.bg_corners_border_style_15));
                    holder.mTxtFollow.setTextColor(mContext.getResources().getColor(R.color.app_style_color));
                }
            }

        }
    }


    /**
     * Sets every row view both ways on each bind, since a reused holder still carries the previous
     * row's state.
     */
    @Override
    public void onBindViewHolder(@NonNull FocusAdapter.ViewHolder holder, int position) {
        Glide.with(mContext)
                .load(mFanList.get(position).getHeadIcon())
                .placeholder(R.mipmap.ic_personal_head)
                .into(holder.mImgHead);
        // King value and grade icon go to CircleImageView, which decides how to draw them.
        holder.mImgHead.setKing(mFanList.get(position).getKing(),mContext,mFanList.get(position).getGradeIcon());
        holder.mImgHead.setIsOnline(mFanList.get(position).getOnline());
        // 2 maps to the transgender icon, 1 to the men icon, every other value to the women icon.
        if (mFanList.get(position).getGender() == 2) {
            holder.mImgGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_transgender));
        } else {
            if (mFanList.get(position).getGender() == 1) {
                // 男
                holder.mImgGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_men));
            } else {
                // 女
                holder.mImgGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_women));
            }
        }

        holder.mTxtName.setText(mFanList.get(position).getName());
        // Label and background follow IsFollow(); followStatus then decides whether the button is
        // clickable or pending.
        if (isButton) {
            holder.mLayoutFollow.setVisibility(View.VISIBLE);
            if (mFanList.get(position).IsFollow()==0) {
                String followCount = LanguageUtil.getLanguageByKey(mContext,"followCount");
                holder.mTxtFollow.setText("+ "+followCount);
                holder.mLayoutFollow.setBackground(mContext.getResources().getDrawable(R.drawable.bg_edit_style_15));
                holder.mTxtFollow.setTextColor(mContext.getResources().getColor(R.color.white));
            } else {
                LanguageUtil.setText(mContext,holder.mTxtFollow,"followed");
                holder.mLayoutFollow.setBackground(mContext.getResources().getDrawable(R.drawable.bg_corners_border_style_15));
                holder.mTxtFollow.setTextColor(mContext.getResources().getColor(R.color.app_style_color));
            }
            // Unlike the fans list, this pending branch keeps the background chosen above, so an
            // item with IsFollow 0 and followStatus 1 shows the filled background with the spinner
            // on it; only a tap swaps in the bordered background.
            if (mFanList.get(position).getFollowStatus() == 1) {
                holder.mLayoutFollow.setEnabled(false);
                holder.mTxtFollow.setVisibility(View.INVISIBLE);
                holder.mImgProgress.setVisibility(View.VISIBLE);
                //执行动画
                AnimUtil.rotate(holder.mImgProgress);
            } else {
                holder.mLayoutFollow.setEnabled(true);
                holder.mTxtFollow.setVisibility(View.VISIBLE);
                // Stops any rotation a reused holder may still be running before hiding the icon.
                holder.mImgProgress.clearAnimation();
                holder.mImgProgress.setVisibility(View.GONE);
            }
            // Captures the holder and bind-time position; rebinding installs a new listener.
            holder.mLayoutFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemFollowClickListener != null) {
                        holder.mLayoutFollow.setEnabled(false);
                        holder.mTxtFollow.setVisibility(View.INVISIBLE);
                        holder.mLayoutFollow.setBackground(mContext.getResources().getDrawable(R.drawable.bg_corners_border_style_15));
                        holder.mImgProgress.setVisibility(View.VISIBLE);
                        //执行动画
                        AnimUtil.rotate(holder.mImgProgress);
                        // Set in the model before the callback so a rebind during the request
                        // keeps the spinner.
                        mFanList.get(position).setFollowStatus(1);
                        onItemFollowClickListener.onItemFollow(position);
                    }
                }
            });
        } else {
            // GONE removes the frame from the row's layout entirely.
            holder.mLayoutFollow.setVisibility(View.GONE);
        }
        // Passes the bind-time position to the item listener, if one is set.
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
        // Size of the shared list as it is now.
        return mFanList.size();
    }

    /**
     * Caches the six row views found by id when the holder is created.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView mImgHead;
        private ImageView mImgGender;
        private TextView mTxtName;
        private TextView mTxtFollow;
        private FrameLayout mLayoutFollow;
        private ImageView mImgProgress;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mImgHead = itemView.findViewById(R.id.fans_img_head);
            mImgGender = itemView.findViewById(R.id.fans_img_gender);
            mTxtName = itemView.findViewById(R.id.fans_txt_name);
            mTxtFollow = itemView.findViewById(R.id.fans_txt_follow);
            mLayoutFollow = itemView.findViewById(R.id.fans_layout_follow);
            mImgProgress = itemView.findViewById(R.id.fans_img_progress);
        }
    }

    /**
     * Called after the row already shows the pending look and its item holds followStatus 1.
     */
    public interface OnItemFollowClickListener {
        void onItemFollow(int position);
    }

    public interface OnItemCLickListener {
        void onItemClick(int position);
    }
    
}
