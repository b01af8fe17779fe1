/*
 * Fills item_fans rows with interaction entries: a highlight for entries newer than the last seen
 * id, the avatar with its king and grade badge, a gender icon, the name and a follow button.
 * Following is a two-step state kept on the item. A tap sets status 1 and shows a spinning
 * progress icon. The caller then notifies the item with any payload, which resets status to 0 and
 * redraws only the button. The button label follows the item's followed flag at redraw time.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.graphics.Color;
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
import com.melnotra.melnotra_zh.model.InteractiveModel;
import com.melnotra.melnotra_zh.utils.AnimUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;

import java.util.List;

//互动消息列表：发起人的头像、性别、名字，比上次查看更新的消息高亮，可回关
public class InteractionAdapter extends RecyclerView.Adapter<InteractionAdapter.ViewHolder> {

    private Context mContext;
    private List<InteractiveModel.Interactive> mList;
    /**
     * Id of the newest interaction already seen; entries with a larger id are highlighted.
     */
    private int mLastInteractionId;
    private OnItemFollowClickListener onItemFollowClickListener;

    public InteractionAdapter(Context context, List<InteractiveModel.Interactive> list, int lastInteractionId) {
        mContext = context;
        mList = list;
        mLastInteractionId = lastInteractionId;
    }

    public void setOnItemFollowClickListener(OnItemFollowClickListener onItemFollowClickListener) {
        this.onItemFollowClickListener = onItemFollowClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_fans, parent, false));
    }

    /**
     * With no payloads this is a full bind. Any non-empty payload, whatever it holds, resets the
     * item's status and redraws only the follow button. Example: notifyItemChanged(3, "done")
     * clears item 3's busy state without reloading its avatar or name.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            //关注请求结束
            mList.get(position).setStatus(0);
            setFollow(holder, mList.get(position));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Example: with mLastInteractionId 40, id 41 gets app_style_color10, while id 40 or lower
        // is transparent. Both branches set a color because holders are recycled.
        InteractiveModel.Interactive item = mList.get(position);
        //未查看过的新消息
        if (item.getId() > mLastInteractionId) {
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.app_style_color10));
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        Glide.with(mContext).load(item.getHeadIcon()).placeholder(R.mipmap.ic_personal_head).into(holder.mImgHead);
        holder.mImgHead.setKing(item.getKing(), mContext, item.getGradeIcon());
        // Gender 2 and 1 have their own icons. Any other value, including 0, falls back to the
        // women icon.
        if (item.getGender() == 2) {
            holder.mImgGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_transgender));
        } else if (item.getGender() == 1) {
            holder.mImgGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_men));
        } else {
            holder.mImgGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_women));
        }
        holder.mTxtName.setText(item.getName());
        setFollow(holder, item);
        // Marks the item busy before calling out, so the button is disabled and the spinner shows
        // at once. With no listener set, the tap changes nothing.
        holder.mLayoutFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemFollowClickListener != null) {
                    mList.get(position).setStatus(1);
                    setFollow(holder, mList.get(position));
                    onItemFollowClickListener.onItemFollow(position);
                }
            }
        });
    }

    /**
     * 关注按钮：已关注 / + 关注，status 为 1 时显示请求中
     */
    private void setFollow(ViewHolder holder, InteractiveModel.Interactive item) {
        // The followed flag first picks the label, background and text color. Status 1 then
        // overrides the background and hides the label, so a pending request looks the same
        // whether or not the user already follows.
        if (item.getFollowed() == 1) {
            LanguageUtil.setText(mContext, holder.mTxtFollow, "followed");
            holder.mLayoutFollow.setBackground(mContext.getResources().getDrawable(R.drawable.bg_corners_border_style_15));
            holder.mTxtFollow.setTextColor(mContext.getResources().getColor(R.color.app_style_color));
        } else {
            String followCount = LanguageUtil.getLanguageByKey(mContext, "followCount");
            holder.mTxtFollow.setText("+ " + followCount);
            holder.mLayoutFollow.setBackground(mContext.getResources().getDrawable(R.drawable.bg_edit_style_15));
            holder.mTxtFollow.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        // Every field touched in the busy branch is reset in the other branch, which keeps
        // recycled holders from staying disabled or spinning.
        if (item.getStatus() == 1) {
            holder.mLayoutFollow.setEnabled(false);
            holder.mTxtFollow.setVisibility(View.INVISIBLE);
            holder.mLayoutFollow.setBackground(mContext.getResources().getDrawable(R.drawable.bg_corners_border_style_15));
            holder.mImgProgress.setVisibility(View.VISIBLE);
            AnimUtil.rotate(holder.mImgProgress);
        } else {
            holder.mLayoutFollow.setEnabled(true);
            holder.mTxtFollow.setVisibility(View.VISIBLE);
            holder.mImgProgress.clearAnimation();
            holder.mImgProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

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

    public interface OnItemFollowClickListener {
        void onItemFollow(int position);
    }
}
