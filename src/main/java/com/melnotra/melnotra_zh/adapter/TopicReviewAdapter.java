/*
 * Binds a topic's comment list into RecyclerView rows. Each row shows the author's avatar, name,
 * text, date, like count and reply count. Tapping like sends a like or unlike request to the
 * server, then stores the returned count and refreshes only the like widgets through a payload
 * bind. Tapping delete, which is shown only on the signed-in user's own comments, removes the
 * comment on the server and then from the list. Tapping reply opens a dialog for that comment, and
 * tapping the avatar or name hands the author's id to an optional listener.
 */
package com.melnotra.melnotra_zh.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.dialog.ReviewDetailsDialog;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.ReviewLikeModel;
import com.melnotra.melnotra_zh.model.TopicReviewModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.TimeUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * 帖子--评论适配器
 *
 */
public class TopicReviewAdapter extends RecyclerView.Adapter<TopicReviewAdapter.MyViewHolder> {

    /**
     * Used as the Context for inflation, resources and Glide, and its progressDialog is shown
     * during deletes.
     */
    private BaseActivity mContext;
    /**
     * Holds the caller's list itself, so the removals made here after a delete also change the
     * caller's list.
     */
    private List<TopicReviewModel.Review> mList;
    private RetrofitRequest baseRequest;
    private Integer topicId;
    /**
     * Optional; while it is null, avatar and name taps do nothing.
     */
    private OnUserInfoListener onUserInfoListener;

    /**
     * Only stores its arguments and creates one request helper, which is then reused for every
     * like and delete call from this adapter.
     */
    public TopicReviewAdapter(BaseActivity context, Integer topicId, List<TopicReviewModel.Review> list) {
        this.mContext = context;
        this.topicId = topicId;
        this.mList = list;
        baseRequest = new RetrofitRequest();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_topic_review, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * RecyclerView passes a non-empty payload list only when notifyItemChanged was given a
     * payload, as topicReviewLike does with "". In that case only the like count, icon and colour
     * are rewritten, and the avatar is not reloaded.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position, List<Object> payloads) {
        try {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                // Concatenating with "" turns the numeric count into text; passing a bare int to
                // setText would be read as a string resource id.
                holder.mTopicReviewTxtLike.setText(mList.get(position).getLikeCount() + "");
                if (mList.get(position).getLikeed() == 1) {
                    holder.mTopicReviewImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like_pressed));
                    holder.mTopicReviewTxtLike.setTextColor(mContext.getResources().getColor(R.color.item_review_liked_text_color));
                } else {
                    holder.mTopicReviewImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like));
                    holder.mTopicReviewTxtLike.setTextColor(mContext.getResources().getColor(R.color.item_review_like_text_color));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A full bind rewrites every widget and replaces all click listeners. Each listener captures
     * this row's position, so it stays correct only until the list changes and the row is bound
     * again.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        try {
            Glide.with(mContext).load(mList.get(position).getUserHeadIcon())
                    .placeholder(R.mipmap.ic_personal_head)
                    .into(holder.mTopicReviewImgHead);
            //等级配置
            holder.mTopicReviewImgHead.setKing(mList.get(position).getUserKing(), mContext, mList.get(position).getGradeIcon());
            holder.mTopicReviewTxtName.setText(mList.get(position).getUserName());
            holder.mTopicReviewTxtContent.setText(mList.get(position).getContent());
            holder.mTopicReviewTxtLike.setText(mList.get(position).getLikeCount() + "");
            holder.mTopicReviewTxtDate.setText(TimeUtil.utc2Local(mList.get(position).getCreateDate()));
            holder.mTopicReviewTxtReply.setText(mList.get(position).getReplyCount() + "");
            // The delete icon shows only when someone is signed in and their user id matches the
            // comment's author. Otherwise it is GONE, which also clears any VISIBLE state left on
            // a recycled view.
            if (MyApplication.getApplication().getmUserModel() != null
                    && MyApplication.getApplication().getmUserModel().getUserId() == mList.get(position).getUserId()) {
                holder.mTopicReviewImgDelete.setVisibility(View.VISIBLE);
            } else {
                holder.mTopicReviewImgDelete.setVisibility(View.GONE);
            }
            if (mList.get(position).getLikeed() == 1) {
                holder.mTopicReviewImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like_pressed));
                holder.mTopicReviewTxtLike.setTextColor(mContext.getResources().getColor(R.color.item_review_liked_text_color));
            } else {
                holder.mTopicReviewImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like));
                holder.mTopicReviewTxtLike.setTextColor(mContext.getResources().getColor(R.color.item_review_like_text_color));
            }

            // One shared instance serves both the avatar and the name, so both open the same user.
            OnUserInfoClickListener listener = new OnUserInfoClickListener(position);
            holder.mTopicReviewImgHead.setOnClickListener(listener);
            holder.mTopicReviewTxtName.setOnClickListener(listener);
            //点赞
            holder.mTopicReviewImgLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request asks for the opposite of the current state: a comment with
                    // likeed == 1 sends "unlike", and any other value sends "like".
                    String like = "";
                    if (mList.get(position).getLikeed() == 1) {
                        like = "unlike";
                    } else {
                        like = "like";
                    }
                    topicReviewLike(position, like);
                }
            });

            //查看回复
            holder.mTopicReviewLayoutReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes only the comment id, so the dialog gets the reply data through that
                    // id rather than from this list.
                    new ReviewDetailsDialog(mContext, mList.get(position).getId()).showDialog();
                }
            });

            //删除评论
            holder.mTopicReviewImgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.e("删除评论ID：" + mList.get(position).getId());
                    topicReviewDel(position);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 点赞或取消点赞
     *
     * @param position 点击位置
     */
    private void topicReviewLike(final Integer position, final String like) {
        // The token is read from preferences on every call, so it always reflects the latest
        // stored login.
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        baseRequest.getApi().topicReviewLike(token, mList.get(position).getId(), like)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<ReviewLikeModel>(mContext, null,false) {
                    @Override
                    protected void onSuccess(ReviewLikeModel baseModel) {
                        // The row changes only when the response reports success == 1; in any
                        // other case the row keeps its old like state.
                        if (baseModel.getSuccess() == 1) {
                            if ("unlike".equals(like)) {
                                mList.get(position).setLikeed(0);
                            } else if ("like".equals(like)) {
                                mList.get(position).setLikeed(1);
                            }
                            // The count comes from the server response instead of being changed by
                            // one here. For example, a local 3 becomes whatever total the server
                            // returns, such as 5 if others liked in between.
                            mList.get(position).setLikeCount(baseModel.getLikeCount());
                            // The "" payload sends the rebind down the partial path in the
                            // three-argument onBindViewHolder.
                            notifyItemChanged(position, "");
                        }
                    }
                });
    }

    /**
     * 删除话题评论
     *
     * @param position 点击位置
     */
    private void topicReviewDel(final Integer position) {
        // The request uses the comment id read at call time, and the list is changed only after
        // the server reports success.
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        baseRequest.getApi().topicReviewDel(token, mList.get(position).getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(mContext, mContext.progressDialog, true) {
                    @Override
                    protected void onSuccess(HttpModel baseModel) {
                        // When success is not 1, nothing is removed and no deleted message is
                        // shown.
                        if (baseModel.getSuccess() == 1) {
                            // intValue() is needed here. Passing the Integer itself would call
                            // List.remove(Object), which searches for an equal element instead of
                            // removing at that index.
                            mList.remove(position.intValue());
                            String delMsg = LanguageUtil.getLanguageByKey(mContext, "deletedMsg");
                            ToastUtil.showShortToastCenter(mContext, delMsg);
                            // Rows after the removed one still hold listeners that captured their
                            // old positions. The range notification rebinds them with new ones.
                            // For example, in a list of 5 where position 1 is deleted, the size
                            // becomes 4, and rows 1 to 3 are rebound so the row that was at 2 now
                            // acts on index 1.
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, mList.size());
                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        // The count is read live from the shared list, so it matches it after each removal.
        return mList.size();
    }

    /**
     * An inner class rather than a static one, because the constructor needs the adapter's
     * mContext to fill in the localized label.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView mTopicReviewImgHead;
        private TextView mTopicReviewTxtName, mTopicReviewTxtContent, mTopicReviewTxtLike, mTopicReviewTxtDate,
                mTopicReviewTxtReply, mTopicReviewTxtReplyLabel;
        private ImageView mTopicReviewImgLike, mTopicReviewImgDelete;
        private LinearLayout mTopicReviewLayoutReply;

        public MyViewHolder(View itemView) {
            super(itemView);

            mTopicReviewImgHead = itemView.findViewById(R.id.topic_review_img_head);
            mTopicReviewImgLike = itemView.findViewById(R.id.topic_review_img_like);
            mTopicReviewImgDelete = itemView.findViewById(R.id.topic_review_img_delete);
            mTopicReviewTxtName = itemView.findViewById(R.id.topic_review_txt_name);
            mTopicReviewTxtContent = itemView.findViewById(R.id.topic_review_txt_content);
            mTopicReviewTxtLike = itemView.findViewById(R.id.topic_review_txt_like);
            mTopicReviewTxtDate = itemView.findViewById(R.id.topic_review_txt_date);
            mTopicReviewTxtReply = itemView.findViewById(R.id.topic_review_txt_reply);
            mTopicReviewTxtReplyLabel = itemView.findViewById(R.id.topic_review_txt_reply_label);
            mTopicReviewLayoutReply = itemView.findViewById(R.id.topic_review_layout_reply);

            // The reply label text comes from LanguageUtil under the key "reply". It is set once
            // per created view, not on every bind, because it never varies between rows.
            LanguageUtil.setText(mContext, mTopicReviewTxtReplyLabel, "reply");
        }
    }

    /**
     * Receives the author id of the tapped comment; the adapter leaves what happens next to the
     * implementer.
     */
    public interface OnUserInfoListener {
        void onUserInfoClick(int userId);
    }

    /**
     * Can be set or replaced at any time, because the listener is looked up when a row is tapped,
     * not when it is bound.
     */
    public void setOnUserInfoListener(OnUserInfoListener onUserInfoListener) {
        this.onUserInfoListener = onUserInfoListener;
    }

    /**
     * Keeps the bound position and reads the user id from the list only when tapped, so the id is
     * current as long as the row was rebound after the list last changed.
     */
    private class OnUserInfoClickListener implements View.OnClickListener {

        private int mPosition;

        public OnUserInfoClickListener(int position) {
            this.mPosition = position;
        }

        @Override
        public void onClick(View v) {
            // Both checks must pass. Without the null check, unboxing a null user id into the int
            // parameter would throw.
            if (onUserInfoListener != null && mList.get(mPosition).getUserId() != null) {
                onUserInfoListener.onUserInfoClick(mList.get(mPosition).getUserId());
            }
        }
    }
}
