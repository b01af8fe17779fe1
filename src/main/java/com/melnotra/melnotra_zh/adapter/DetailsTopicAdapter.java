/*
 * Renders topic posts as RecyclerView rows, showing the author, the time, the title, optional
 * content, four counters, an image grid and the current user's like, collect and read flags, and
 * sends delete, like and collect requests through the Retrofit API. Like and collect work in two
 * phases. The click handler sets the item's status to 1 and shows a spinning progress image, then
 * the request callback sets the status back to 0 and calls notifyItemChanged with the payload
 * "like" or "collect". That payload makes the payload overload of onBindViewHolder refresh only
 * that button. The list is the caller's own object, held by reference, so deleting from it and
 * updating flags and counts also changes the caller's data.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.TopicContentActivity;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.image_preview.ImagePreview;
import com.melnotra.melnotra_zh.model.TopicActionModel;
import com.melnotra.melnotra_zh.model.TopicModel;
import com.melnotra.melnotra_zh.utils.AnimUtil;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.StringUtils;
import com.melnotra.melnotra_zh.utils.TimeUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;
import com.melnotra.melnotra_zh.view.GridLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class DetailsTopicAdapter
        extends RecyclerView.Adapter<DetailsTopicAdapter.ViewHolder> {
    /**
     * One request helper, created with the adapter and reused by all three API calls.
     */
    private RetrofitRequest baseRequest;
    /**
     * Typed as BaseActivity rather than Context because topicDelete hands its progressDialog to
     * the subscriber and rows start activities from it.
     */
    private BaseActivity mContext;
    /**
     * Backing data; every bind and callback indexes it by adapter position, and delete, like and
     * collect change it in place.
     */
    private List<TopicModel> mTopicModelList;

    public DetailsTopicAdapter(BaseActivity context, List<TopicModel> list) {
        this.mContext = context;
        this.mTopicModelList = list;
        baseRequest = new RetrofitRequest();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent supplies the row's layout params, while false leaves attaching the view
        // to the RecyclerView.
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.item_details_topic, parent, false);
        return new ViewHolder(rootView);
    }

    /**
     * RecyclerView calls this overload with a non-empty payload list after
     * notifyItemChanged(position, payload). Only the first payload is checked, so a "like" or
     * "collect" update touches just that button and leaves the avatar and image grid alone; any
     * other payload changes nothing.
     */
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position, @NonNull List<Object> payloads) {

        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Ends the like spinner and shows the button again, then redraws the count and icon
            // from the model, so whatever the request callbacks stored there is displayed; for
            // example likeed 1 gives the pressed icon.
            if ("like".equals(payloads.get(0))) {//点赞
                holder.mTopicLayoutLike.setEnabled(true);
                holder.mTopicImgProgressLike.clearAnimation();
                holder.mTopicImgProgressLike.setVisibility(View.GONE);
                holder.mTopicLayoutLike.setVisibility(View.VISIBLE);
                holder.mTopicTxtLike.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getLikeCount()));

                if (mTopicModelList.get(position).getLikeed() == 1) {
                    holder.mTopicImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like_pressed));
                } else {
                    holder.mTopicImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like));
                }
            } else if ("collect".equals(payloads.get(0))) {//收藏
                holder.mTopicLayoutFavorite.setEnabled(true);
                holder.mTopicImgProgressFavorite.clearAnimation();
                holder.mTopicImgProgressFavorite.setVisibility(View.GONE);
                holder.mTopicLayoutFavorite.setVisibility(View.VISIBLE);
                holder.mTopicTxtFavorite.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getCollectCount()));

                if (mTopicModelList.get(position).getCollected() == 1) {
                    holder.mTopicImgFavorite.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_collect_pressed));
                } else {
                    holder.mTopicImgFavorite.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_collect));
                }
            }
        }
    }

    /**
     * Full bind. Rows are recycled, so each branch below sets both states (visible or gone,
     * pressed or plain) and no state is carried over from the item that last used this holder.
     */
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        //加载用户名称
        holder.mTopicTxtName.setText(mTopicModelList.get(position).getUserName());
        //加载帖子发表时间
        holder.mTopicTxtTime.setText(TimeUtil.utc2Local(mTopicModelList.get(position).getCreateDate()));
        //加载帖子标题
        holder.mTopicTxtTitle.setText(mTopicModelList.get(position).getTitle());

        // TextUtils.isEmpty is true for null as well as "", so a post with no content hides the
        // content line instead of showing a blank gap.
        if (TextUtils.isEmpty(mTopicModelList.get(position).getContent())) {
            holder.mTopicTxtContent.setVisibility(View.GONE);
        } else {
            holder.mTopicTxtContent.setVisibility(View.VISIBLE);
            //加载帖子内容
            holder.mTopicTxtContent.setText(mTopicModelList.get(position).getContent());
        }

        //加载帖子点赞数
        holder.mTopicTxtLike.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getLikeCount()));
        //加载帖子回复数
        holder.mTopicTxtReview.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getReviewCount()));
        //加载帖子收藏数
        holder.mTopicTxtFavorite.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getCollectCount()));
        //加载帖子查看数
        holder.mTopicTxtRead.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getViewCount()));

        //如果该用户已点赞，则加载点赞状态
        if (mTopicModelList.get(position).getLikeed() == 1) {
            // Only the value 1 counts as liked; any other value shows the plain icon. The
            // collected and viewed checks below follow the same rule.
            holder.mTopicImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like_pressed));
        } else {
            holder.mTopicImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like));
        }
        //如果该用户已收藏，则加载收藏状态
        if (mTopicModelList.get(position).getCollected() == 1) {
            holder.mTopicImgFavorite.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_collect_pressed));
        } else {
            holder.mTopicImgFavorite.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_collect));
        }
        //如果该用户已查看，则加载查看状态
        if (mTopicModelList.get(position).getViewed() == 1) {
            holder.mTopicImgRead.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_read_pressed));
        } else {
            holder.mTopicImgRead.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_read));
        }

        //加载帖子头像
        Glide.with(mContext).load(mTopicModelList.get(position).getUserHeadIcon())
                .placeholder(R.mipmap.ic_personal_head)
                .into(holder.mTopicImgHead);

        holder.mTopicImgHead.setKing(mTopicModelList.get(position).getUserKing(), mContext ,mTopicModelList.get(position).getGradeIcon());

        //加载帖子图片
        holder.mTopicGridLayout.setAdapter(new CommAdapter<String>(mContext,
                mTopicModelList.get(position).getImages(), R.layout.item_topic_image) {
            @Override
            public void convert(final XQuickViewHolder holder, String mdata, final int imagePosition) {

                //使用Glide加载图片
                Glide.with(mContext)
                        .load(mdata)
                        .placeholder(R.mipmap.melnotra_image_loading)
                        .error(R.mipmap.melnotra_image_load_err)
                        .into((ImageView) holder.getView(R.id.item_topic_grid_image));

                // imagePosition is the tapped cell's index inside the image list, while position
                // is the row. The preview opens on the tapped image within the whole list, for
                // example the third of five images opens at index 2.
                holder.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        ImagePreview.getInstance()
                                .setContext(mContext)
                                .setIndex(imagePosition)//点击的位置
                                .setImageList(mTopicModelList.get(position).getImages())
                                .setFolderName("melnotra_zh/image")
                                .setEnableDragClose(true)//下拉关闭
                                .start();
                    }
                });
            }
        });

        //如果该帖子为本人发帖，则加载删除帖子按钮
        if (MyApplication.getApplication().getmUserModel() != null && MyApplication.getApplication().getmUserModel().getUserId() == mTopicModelList.get(position).getUserId()) {
            holder.mTopicTxtDelete.setVisibility(View.VISIBLE);
        } else {
            holder.mTopicTxtDelete.setVisibility(View.GONE);
        }
        // The listener is set on every row, but a GONE view takes no clicks, so only the author's
        // rows respond.
        holder.mTopicTxtDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //提示是否删除帖子
                DialogUtil.showConfirmDialog(mContext, "prompt", "deleteTopic", null, null, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //是
                        topicDelete(position);
                        // The dialog closes as soon as the request is sent, without waiting for
                        // the server's reply.
                        DialogUtil.dismissDialog();
                    }
                });
            }
        });

        // Status 1 means a like request is still in flight. Because the status lives on the model,
        // a row that scrolls away and is bound again still shows the spinner. INVISIBLE rather
        // than GONE keeps the button's space in the layout while the progress image covers it.
        if (mTopicModelList.get(position).getLikeStatus() == 1) {//正在点赞
            holder.mTopicLayoutLike.setEnabled(false);
            holder.mTopicLayoutLike.setVisibility(View.INVISIBLE);
            holder.mTopicImgProgressLike.setVisibility(View.VISIBLE);
            AnimUtil.rotate(holder.mTopicImgProgressLike);
        } else {
            holder.mTopicLayoutLike.setEnabled(true);
            holder.mTopicLayoutLike.setVisibility(View.VISIBLE);
            holder.mTopicImgProgressLike.clearAnimation();
            holder.mTopicImgProgressLike.setVisibility(View.GONE);
        }
        // Same in-flight restore for the collect button, driven by collectStatus.
        if (mTopicModelList.get(position).getCollectStatus() == 1) {//正在收藏
            holder.mTopicLayoutFavorite.setEnabled(false);
            holder.mTopicLayoutFavorite.setVisibility(View.INVISIBLE);
            holder.mTopicImgProgressFavorite.setVisibility(View.VISIBLE);
            AnimUtil.rotate(holder.mTopicImgProgressFavorite);
        } else {
            holder.mTopicLayoutFavorite.setEnabled(true);
            holder.mTopicLayoutFavorite.setVisibility(View.VISIBLE);
            holder.mTopicImgProgressFavorite.clearAnimation();
            holder.mTopicImgProgressFavorite.setVisibility(View.GONE);
        }
        // Shows the spinner and disables the button at once, so repeat taps cannot send a second
        // request. The action comes from the current flag (likeed 1 sends "unlike", anything else
        // sends "like"). The status is set to 1 before the call so that a rebind during the
        // request keeps the spinner.
        holder.mTopicLayoutLike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //开启点赞动画
                holder.mTopicLayoutLike.setEnabled(false);
                holder.mTopicLayoutLike.setVisibility(View.INVISIBLE);
                holder.mTopicImgProgressLike.setVisibility(View.VISIBLE);
                AnimUtil.rotate(holder.mTopicImgProgressLike);

                //判断是点赞还是取消点赞
                String action = mTopicModelList.get(position).getLikeed() == 1 ? "unlike" : "like";
                mTopicModelList.get(position).setLikeStatus(1);
                //点赞
                topicLikeAction(position, mTopicModelList.get(position).getId(), action);
            }
        });
        // Mirrors the like click: collected 1 sends "uncollect", anything else sends "collect",
        // and collectStatus 1 marks the request in flight.
        holder.mTopicLayoutFavorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //开启收藏动画
                holder.mTopicLayoutFavorite.setEnabled(false);
                holder.mTopicLayoutFavorite.setVisibility(View.INVISIBLE);
                holder.mTopicImgProgressFavorite.setVisibility(View.VISIBLE);
                AnimUtil.rotate(holder.mTopicImgProgressFavorite);

                //判断是收藏还是取消收藏
                String action = mTopicModelList.get(position).getCollected() == 1 ? "uncollect" : "collect";
                mTopicModelList.get(position).setCollectStatus(1);
                //收藏
                topicCollectAction(position, mTopicModelList.get(position).getId(), action);
            }
        });
        // Tapping the row opens the topic detail screen with the post ID as the "topicId" extra; a
        // post with a null ID returns early, so no screen opens.
        holder.mTopicLayoutItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mTopicModelList.get(position).getId() == null) {
                    return;
                }
                //跳转详情页面
                Intent intent = new Intent(mContext, TopicContentActivity.class);
                intent.putExtra("topicId", mTopicModelList.get(position).getId());
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * 删除帖子
     *
     * @param position 删除帖子的位置
     */
    private void topicDelete(final int position) {

        // The stored token is cast to String and sent with the post ID. The request runs on the IO
        // scheduler and its callbacks on the main thread, so list changes and notify calls happen
        // on the UI thread.
        String token = (String) SharedPreferencesUtil.get(mContext, "token");

        baseRequest.getApi()
                .topicDel(token, mTopicModelList.get(position).getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(mContext, mContext.progressDialog) {

                    @Override
                    protected void onSuccess(HttpModel httpModel) {
                        try {
                            // Only a success value of 1 removes the post; any other reply leaves
                            // the list and the screen as they are.
                            if (httpModel.getSuccess() == 1) {
                                // The item must leave the list before notifyItemRemoved, because
                                // RecyclerView reads getItemCount right after the notify.
                                mTopicModelList.remove(position);

                                String deletedMsg = LanguageUtil.getLanguageByKey(mContext, "deletedMsg");
                                ToastUtil.showShortToastCenter(mContext, deletedMsg);

                                notifyItemRemoved(position);
                                // Marks the rows from the removed index onward as changed, so they
                                // bind again and their listeners capture their new positions. For
                                // example, deleting index 2 of 5 moves the old rows 3 and 4 to
                                // indexes 2 and 3.
                                notifyItemRangeChanged(position, mTopicModelList.size());
                            }
                        } catch (Exception e) {
                            // Any exception from the removal, the toast or the notify calls is
                            // only printed and does not reach the subscriber.
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 点赞、取消点赞
     *
     * @param position 点赞、取消点赞帖子的位置
     * @param topicId  点赞、取消点赞帖子的帖子ID
     * @param action   点赞、取消点赞的操作类型
     */
    private void topicLikeAction(final int position, final Integer topicId,
                                 final String action) {

        String token = (String) SharedPreferencesUtil.get(mContext, "token");

        // Unlike delete, this subscriber is given no progress dialog, because the row's own
        // spinner shows the request is in progress.
        baseRequest.getApi()
                .topicAction(token, topicId, action)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<TopicActionModel>(mContext, null, false) {

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure the flag and count stay as they were, so clearing the status
                        // and sending the "like" payload returns the button to its earlier look.
                        mTopicModelList.get(position).setLikeStatus(0);
                        notifyItemChanged(position, "like");
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // Completion also clears the status and sends the "like" payload, so the
                        // spinner stops whether the request completes or fails.
                        mTopicModelList.get(position).setLikeStatus(0);
                        notifyItemChanged(position, "like");
                    }

                    @Override
                    protected void onSuccess(TopicActionModel bean) {
                        // The new flag comes from the action that was sent and the count comes
                        // from the server as a string. For example, "like" with likeCount "12"
                        // stores likeed 1 and count "12"; a reply whose success is not 1 changes
                        // nothing.
                        if (bean.getSuccess() == 1) {
                            //获取帖子点赞数
                            String likeCount = bean.getLikeCount();

                            //判断是否为点赞状态
                            if ("like".equals(action)) {
                                mTopicModelList.get(position).setLikeed(1);
                            } else if ("unlike".equals(action)) {
                                mTopicModelList.get(position).setLikeed(0);
                            }

                            //保存帖子点赞数
                            mTopicModelList.get(position).setLikeCount(likeCount);

                        }
                    }
                });
    }

    /**
     * 收藏、取消收藏
     *
     * @param position 收藏、取消收藏帖子的位置
     * @param topicId  收藏、取消收藏帖子的帖子ID
     * @param action   收藏、取消收藏的操作类型
     */
    private void topicCollectAction(final int position, final Integer topicId,
                                    final String action) {

        String token = (String) SharedPreferencesUtil.get(mContext, "token");

        // Same endpoint as likes; only the action string tells the server whether to collect or
        // uncollect.
        baseRequest.getApi()
                .topicAction(token, topicId, action)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<TopicActionModel>(mContext, null, false) {

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // As with likes, a failure leaves collected and collectCount unchanged and
                        // only stops the spinner.
                        mTopicModelList.get(position).setCollectStatus(0);
                        notifyItemChanged(position, "collect");
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // Clearing the status here and in onError ensures the collect spinner
                        // always ends when the request ends.
                        mTopicModelList.get(position).setCollectStatus(0);
                        notifyItemChanged(position, "collect");
                    }

                    @Override
                    protected void onSuccess(TopicActionModel bean) {
                        // "collect" stores collected 1 and "uncollect" stores 0, and the count is
                        // taken from the server's reply.
                        if (bean.getSuccess() == 1) {
                            //获取帖子收藏数
                            String collectCount = bean.getCollectCount();

                            //判断是否为收藏状态
                            if ("collect".equals(action)) {
                                mTopicModelList.get(position).setCollected(1);
                            } else if ("uncollect".equals(action)) {
                                mTopicModelList.get(position).setCollected(0);
                            }

                            //保存帖子收藏数
                            mTopicModelList.get(position).setCollectCount(collectCount);

                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so it drops by one as soon as topicDelete removes an item.
        return mTopicModelList.size();
    }

    /**
     * Declared as an inner class rather than static so the constructor can read the adapter's
     * mContext for the localized delete label.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout mTopicLayoutItem;
        private CircleImageView mTopicImgHead;
        private ImageView mTopicImgLike;
        private ImageView mTopicImgReview;
        private ImageView mTopicImgFavorite;
        private ImageView mTopicImgRead;
        private TextView mTopicTxtName;
        private TextView mTopicTxtTime;
        private TextView mTopicTxtDelete;
        private TextView mTopicTxtTitle;
        private TextView mTopicTxtContent;
        private TextView mTopicTxtLike;
        private TextView mTopicTxtReview;
        private TextView mTopicTxtFavorite;
        private TextView mTopicTxtRead;
        private GridLayout mTopicGridLayout;
        private LinearLayout mTopicLayoutLike;
        private LinearLayout mTopicLayoutFavorite;
        private ImageView mTopicImgProgressLike;
        private ImageView mTopicImgProgressFavorite;


        /**
         * All child views are looked up once here, so binding does no further view searches.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            mTopicLayoutItem = itemView.findViewById(R.id.details_topic_layout_item);
            mTopicImgHead = itemView.findViewById(R.id.details_topic_img_head);
            mTopicImgLike = itemView.findViewById(R.id.details_topic_img_like);
            mTopicImgReview = itemView.findViewById(R.id.details_topic_img_review);
            mTopicImgFavorite = itemView.findViewById(R.id.details_topic_img_favorite);
            mTopicImgRead = itemView.findViewById(R.id.details_topic_img_read);
            mTopicTxtName = itemView.findViewById(R.id.details_topic_txt_name);
            mTopicTxtTime = itemView.findViewById(R.id.details_topic_txt_time);
            mTopicTxtDelete = itemView.findViewById(R.id.details_topic_txt_delete);
            mTopicTxtTitle = itemView.findViewById(R.id.details_topic_txt_title);
            mTopicTxtContent = itemView.findViewById(R.id.details_topic_txt_content);
            mTopicTxtLike = itemView.findViewById(R.id.details_topic_txt_like);
            mTopicTxtReview = itemView.findViewById(R.id.details_topic_txt_review);
            mTopicTxtFavorite = itemView.findViewById(R.id.details_topic_txt_favorite);
            mTopicTxtRead = itemView.findViewById(R.id.details_topic_txt_read);
            mTopicGridLayout = itemView.findViewById(R.id.details_topic_grid_layout);
            mTopicLayoutLike = itemView.findViewById(R.id.details_topic_layout_like);
            mTopicLayoutFavorite = itemView.findViewById(R.id.details_topic_layout_favorite);
            mTopicImgProgressLike = itemView.findViewById(R.id.details_topic_img_progress_like);
            mTopicImgProgressFavorite = itemView.findViewById(R.id.details_topic_img_progress_favorite);


            // The delete label is set once, when the holder is created, from the language key
            // "delete" rather than on every bind.
            LanguageUtil.setText(mContext, mTopicTxtDelete, "delete");
        }
    }
}
