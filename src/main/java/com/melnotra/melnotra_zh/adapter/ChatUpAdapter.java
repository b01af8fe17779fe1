/*
 * Feeds a RecyclerView with chat entries, each row showing an avatar, a name, a converted time and
 * a content preview, and can show a single placeholder row when there are no entries.
 * getItemCount, getItemViewType and onBindViewHolder all rely on the same empty-list rule, so the
 * placeholder appears only when showEmptyView is set and the list is null or empty. One holder
 * class serves both layouts, and views missing from the inflated layout stay null. Taps on data
 * rows are passed by position to the listener registered with setOnItemCLickListener.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.model.FirstChatModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.TimeUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;

import java.util.List;

public class ChatUpAdapter extends RecyclerView.Adapter<ChatUpAdapter.MyViewHolder> {

    private final int VIEW_TYPE_EMPTY = 1;
    private final int VIEW_TYPE_DATA = 2;
    private Context mContext;
    private List<FirstChatModel> mList;
    private boolean showEmptyView = false;

    public ChatUpAdapter(Context mContext, List<FirstChatModel> mList) {
        this.mContext = mContext;
        this.mList = mList;
    }

    /**
     * True only for position 0 when the placeholder is enabled and the list is null or empty; for
     * example, with an empty list and showEmptyView true, getItemCount returns 1 and this returns
     * true for that only row.
     */
    public boolean isEmptyPosition(int position) {
        int realLength = mList != null ? mList.size() : 0;
        return (position == 0 && showEmptyView && realLength == 0);
    }

    public boolean isShowEmptyView() {
        return showEmptyView;
    }

    /**
     * Only stores the flag; nothing here refreshes the list, so the caller must notify the adapter
     * before the change shows.
     */
    public void setShowEmptyView(boolean showEmptyView) {
        this.showEmptyView = showEmptyView;
    }

    @Override
    public int getItemViewType(int position) {
        if (isEmptyPosition(position)) {
            return VIEW_TYPE_EMPTY;
        }
        return VIEW_TYPE_DATA;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyViewHolder holder;
        if (viewType == VIEW_TYPE_EMPTY) {
            holder = new MyViewHolder(getEmptyView(parent));
        } else {
            holder = new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_message, parent, false));
        }
        return holder;
    }

    private View getEmptyView(ViewGroup parent) {
        LogUtil.e("空数据getEmptyView");
        return LayoutInflater.from(mContext).inflate(R.layout.layout_empty, parent, false);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        if (isEmptyPosition(position)) {
            LogUtil.e("空数据onBindViewHolder" + position);
            // The holder looks up every view id in both layouts, so this text view may be null,
            // and the check avoids a crash in that case.
            if (holder.mEmptyTxt1 != null) {
                LanguageUtil.setText(mContext, holder.mEmptyTxt1, "noChatData");
            }
        } else {
            Glide.with(mContext)
                    .load(mList.get(position).getHeadIcon())
                    .placeholder(R.mipmap.ic_personal_head)
                    .into(holder.mImgHead);
            holder.mImgHead.setKing(mList.get(position).getKing(), mContext, mList.get(position).getGradeIcon());
            holder.mTxtName.setText(mList.get(position).getName());
            // The stored date is passed through TimeUtil.utc2Local before it is shown.
            holder.mTxtTime.setText(TimeUtil.utc2Local(mList.get(position).getDate()));
            // Text entries show their content, and image, voice and remoteplay entries show a
            // localized label in brackets. Any other type leaves the text view unchanged, so a
            // recycled holder can keep the text of an earlier row.
            if ("text".equals(mList.get(position).getType())) {
                holder.mTxtContent.setText(mList.get(position).getContent());
            } else if ("image".equals(mList.get(position).getType())) {
                holder.mTxtContent.setText("[" + LanguageUtil.getLanguageByKey(mContext, "image") + "]");
            } else if ("voice".equals(mList.get(position).getType())) {
                holder.mTxtContent.setText("[" + LanguageUtil.getLanguageByKey(mContext, "voice") + "]");
            } else if ("remoteplay".equals(mList.get(position).getType())) {
                holder.mTxtContent.setText("[" + LanguageUtil.getLanguageByKey(mContext, "remotePlay") + "]");
            }
            // The click handler reports the position captured at bind time. The listener is
            // checked only when a tap happens, so it can be registered after rows are bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemCLickListener != null) {
                        onItemCLickListener.onItemClick(position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Real entries take priority: three entries give a count of 3 even when showEmptyView is
        // true, while an empty or null list gives 1 with the flag set and 0 without it.
        int realLength = mList != null ? mList.size() : 0;
        if (realLength > 0) {
            return realLength;
        } else if (showEmptyView) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 自定义ViewHolder
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView mImgHead;
        private TextView mTxtCount, mTxtName, mTxtTime, mTxtContent;
        private TextView mEmptyTxt1;

        public MyViewHolder(View view) {
            super(view);
            mImgHead = (CircleImageView) view.findViewById(R.id.message_img_head);
            mTxtName = (TextView) view.findViewById(R.id.message_txt_name);
            mTxtTime = (TextView) view.findViewById(R.id.message_txt_time);
            mTxtContent = (TextView) view.findViewById(R.id.message_txt_content);
            mTxtCount = (TextView) view.findViewById(R.id.message_txt_count);
            mEmptyTxt1 = (TextView) view.findViewById(R.id.empty_txt1);
        }
    }

    /**
     * 自定义点击事件
     */
    public void setOnItemCLickListener(OnItemCLickListener onItemCLickListener) {
        this.onItemCLickListener = onItemCLickListener;
    }

    private OnItemCLickListener onItemCLickListener;

    /**
     * Callback that receives the adapter position of a tapped data row.
     */
    public interface OnItemCLickListener {
        void onItemClick(int position);
    }
}
