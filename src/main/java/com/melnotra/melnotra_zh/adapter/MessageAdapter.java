package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.model.MessageModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.TimeUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnSelectListener;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MyViewHolder> {

    private Context mContext;
    private List<MessageModel.Message> mList;
    private ChatUpAdapter.OnItemCLickListener onItemCLickListener;
    private OnDeleteClickListener onDeleteClickListener;

    /**
     * 空布局 item type
     */
    private final int VIEW_TYPE_EMPTY = 1;

    /**
     * 正常的item
     */
    private final int VIEW_TYPE_DATA = 2;

    /**
     * 是否要显示空布局
     */
    private boolean showEmptyView = false;

    public MessageAdapter(Context mContext, List<MessageModel.Message> mList) {
        this.mContext = mContext;
        this.mList = mList;
    }

    public boolean isEmptyPosition(int position) {
        int totalCount = mList != null ? mList.size() : 0;
        return position == 0 && showEmptyView && totalCount == 0;
    }

    public boolean isShowEmptyView() {
        return showEmptyView;
    }

    /**
     * 设置是否显示空布局
     */
    public void setShowEmptyView(boolean showEmptyView) {
        this.showEmptyView = showEmptyView;
    }

    public void setOnItemCLickListener(ChatUpAdapter.OnItemCLickListener onItemCLickListener) {
        this.onItemCLickListener = onItemCLickListener;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener onDeleteClickListener) {
        this.onDeleteClickListener = onDeleteClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        return isEmptyPosition(position) ? VIEW_TYPE_EMPTY : VIEW_TYPE_DATA;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == VIEW_TYPE_EMPTY ? new MyViewHolder(getEmptyView(parent)) : new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_message, parent, false));
    }

    /**
     * 创建空布局
     */
    private View getEmptyView(ViewGroup parent) {
        LogUtil.e("空数据getEmptyView");
        return LayoutInflater.from(mContext).inflate(R.layout.layout_empty, parent, false);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        if (isEmptyPosition(position)) {
            LogUtil.e("空数据onBindViewHolder" + position);
            if (holder.mEmptyTxt1 != null) {
                LanguageUtil.setText(mContext, holder.mEmptyTxt1, "noChatData");
            }
            return;
        }

        holder.mImgHead.setImageResource(R.mipmap.ic_personal_head);
        Glide.with(mContext).load(mList.get(position).getHeadIcon()).placeholder(R.mipmap.ic_personal_head).into(holder.mImgHead);


        holder.mImgHead.setKing(mList.get(position).getKing(), mContext, mList.get(position).getGradeIcon());
        if (TextUtils.isEmpty(mList.get(position).getAlias())) {
            holder.mTxtName.setText(mList.get(position).getName());
        } else {
            holder.mTxtName.setText(mList.get(position).getAlias());
        }
        holder.mTxtTime.setText(TimeUtil.utc2Local(mList.get(position).getDate()));

        if (mList.get(position).getAndroidRead() == 0) {
            holder.mTxtCount.setVisibility(View.VISIBLE);
            holder.mTxtCount.setText(mList.get(position).getAndroidReadCount() + "");
        } else {
            holder.mTxtCount.setVisibility(View.GONE);
        }

        if ("text".equals(mList.get(position).getType())) {
            holder.mTxtContent.setText(mList.get(position).getContent());
        } else if ("image".equals(mList.get(position).getType())) {
            String image_txt = LanguageUtil.getLanguageByKey(mContext, "image");
            holder.mTxtContent.setText("[" + image_txt + "]");
        } else if ("voice".equals(mList.get(position).getType())) {
            String voice_txt = LanguageUtil.getLanguageByKey(mContext, "voice");
            holder.mTxtContent.setText("[" + voice_txt + "]");
        } else if ("remoteplay".equals(mList.get(position).getType())) {
            String remotePlay_txt = LanguageUtil.getLanguageByKey(mContext, "remotePlay");
            holder.mTxtContent.setText("[" + remotePlay_txt + "]");
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemCLickListener != null) {
                    holder.mTxtCount.setVisibility(View.GONE);
                    mList.get(position).setAndroidRead(1);
                    mList.get(position).setAndroidReadCount(0);
                    onItemCLickListener.onItemClick(position);
                }
            }
        });

        XPopup.Builder builder = new XPopup.Builder(mContext).watchView(holder.itemView);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String languageByKey_delete = LanguageUtil.getLanguageByKey(mContext, "delete");
                String[] strings = {languageByKey_delete};
                builder.asAttachList(strings, null, new OnSelectListener() {
                    @Override
                    public void onSelect(int position1, String text) {
                        if (position1 == 0) {
                            //删除
                            if (onDeleteClickListener != null) {
                                onDeleteClickListener.onDeleteClick(position);
                            }
                        }
                    }
                }).show();
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        int count = (mList != null ? mList.size() : 0);
        if (count > 0) {
            return count;
        }
        if (showEmptyView) {
            return 1;
        }
        return 0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView mImgHead;
        private TextView mTxtName;
        private TextView mTxtTime;
        private TextView mTxtContent;
        private TextView mTxtCount;
        private TextView mEmptyTxt1;

        public MyViewHolder(View itemView) {
            super(itemView);
            mImgHead = itemView.findViewById(R.id.message_img_head);
            mTxtName = itemView.findViewById(R.id.message_txt_name);
            mTxtTime = itemView.findViewById(R.id.message_txt_time);
            mTxtContent = itemView.findViewById(R.id.message_txt_content);
            mTxtCount = itemView.findViewById(R.id.message_txt_count);
            mEmptyTxt1 = itemView.findViewById(R.id.empty_txt1);
        }

    }

    /**
     * 删除点击
     */
    public interface OnDeleteClickListener {

        void onDeleteClick(int position);

    }

    public interface OnItemCLickListener {

        void onItemClick(int position);

    }
}
