/*
 * Shows a list of topic cards and lets the user act on each one: like, collect, report, mark as
 * not interested, delete, or open the author or the topic. Each row is bound from mTopicModelList,
 * and that same list is updated in place when a server request succeeds, followed by a notifyItem*
 * call so only the affected rows redraw. Like and collect updates go through notifyItemChanged
 * with a payload, which triggers the lighter three-argument bind that refreshes only counts and
 * icons. The isLike and isCollect flags are shared by the whole adapter and block a second request
 * of the same kind until the first one finishes.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.PersonalDetailsActivity2;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.TopicContentActivity;
import com.melnotra.melnotra_zh.UserDetailsActivity2;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.dialog.ReportSelectDialog;
import com.melnotra.melnotra_zh.dialog.TopicActionDialog;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.TopicActionModel;
import com.melnotra.melnotra_zh.model.TopicModel;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.StringUtils;
import com.melnotra.melnotra_zh.utils.TimeUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;
import com.melnotra.melnotra_zh.view.GridLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * RecyclerView adapter whose rows are inflated from item_topic; the row count is the current size
 * of the shared topic list.
 */
public class CollectTopicAdapter extends RecyclerView.Adapter<CollectTopicAdapter.ViewHolder> {
    /**
     * Used for inflating, Glide, starting activities and dialogs; typed as BaseActivity so
     * topicDelete can pass its progressDialog.
     */
    private BaseActivity mContext;
    /**
     * The caller's list is kept as-is, not copied, so removals done here also change the caller's
     * list.
     */
    private List<TopicModel> mTopicModelList;
    /**
     * Built once in the constructor; every network call below goes through its getApi().
     */
    private RetrofitRequest baseRequest;

    /**
     * True while a like or unlike request is in flight; it is set in topicLikeAction and cleared
     * in onError or onComplete.
     */
    private boolean isLike = false;
    /**
     * Same guard as isLike, for collect and uncollect requests.
     */
    private boolean isCollect = false;

    public CollectTopicAdapter(BaseActivity context, List<TopicModel> topicModelList) {
        this.mContext = context;
        this.mTopicModelList = topicModelList;
        baseRequest = new RetrofitRequest();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_topic, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Partial-bind entry point, which RecyclerView calls with the payloads passed to
     * notifyItemChanged.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        // An empty payload list means a full rebind; the "" payload sent after a like or collect
        // lands in the else branch, so the author, title, time and image grid are not rebound.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Only the like and collect text and icons are refreshed, because those are the only
            // fields topicLikeAction and topicCollectAction change.
            holder.mTopicTxtLike.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getLikeCount()));
            if (mTopicModelList.get(position).getLikeed() == 1) {
                holder.mTopicImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like_pressed));
            } else {
                holder.mTopicImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like));
            }
            holder.mTopicTxtFavorite.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getCollectCount()));
            if (mTopicModelList.get(position).getCollected() == 1) {
                holder.mTopicImgFavorite.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_collect_pressed));
            } else {
                holder.mTopicImgFavorite.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_collect));
            }
        }
    }

    /**
     * Full bind: fills every text and icon from the model at this position, then installs fresh
     * click listeners that capture this position, so a rebind after a removal makes them point at
     * the new index.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mTopicTxtName.setText(mTopicModelList.get(position).getUserName());
        // createDate is passed through TimeUtil.utc2Local before display, so the model holds it in
        // UTC.
        holder.mTopicTxtTime.setText(TimeUtil.utc2Local(mTopicModelList.get(position).getCreateDate()));
        holder.mTopicTxtTitle.setText(mTopicModelList.get(position).getTitle());
        holder.mTopicTxtLike.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getLikeCount()));
        holder.mTopicTxtReview.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getReviewCount()));
        holder.mTopicTxtFavorite.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getCollectCount()));
        holder.mTopicTxtRead.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getViewCount()));
        // Each of likeed, collected and viewed is treated as set only when it equals 1; any other
        // value shows the plain icon.
        if (mTopicModelList.get(position).getLikeed() == 1) {
            holder.mTopicImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like_pressed));
        } else {
            holder.mTopicImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like));
        }
        if (mTopicModelList.get(position).getCollected() == 1) {
            holder.mTopicImgFavorite.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_collect_pressed));
        } else {
            holder.mTopicImgFavorite.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_collect));
        }
        if (mTopicModelList.get(position).getViewed() == 1) {
            holder.mTopicImgRead.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_read_pressed));
        } else {
            holder.mTopicImgRead.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_read));
        }
        // While the avatar loads, or if it fails, ic_personal_head is shown.
        Glide.with(mContext).load(mTopicModelList.get(position).getUserHeadIcon()).placeholder(R.mipmap.ic_personal_head).into(holder.mTopicImgHead);
        // setKing is called with the author's king value and grade icon, which CircleImageView
        // receives together with the context.
        holder.mTopicImgHead.setKing(mTopicModelList.get(position).getUserKing(), mContext, mTopicModelList.get(position).getGradeIcon());
        // A new CommAdapter is built on every bind, so each row's image grid always matches the
        // current model's image list.
        holder.mTopicGridLayout.setAdapter(new CommAdapter<String>(mContext, mTopicModelList.get(position).getImages(), R.layout.item_topic_image) {
            @Override
            public void convert(XQuickViewHolder viewHolder, String imgUrl, int imgPosition) {
                Glide.with(mContext).load(imgUrl).into((ImageView) viewHolder.getView(R.id.item_topic_grid_image));
                viewHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        });
        holder.mTopicImgHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row with no author id ignores the tap; otherwise the tap opens the viewer's
                // own details screen or another user's.
                if (mTopicModelList.get(position).getUserId() != null) { // 跳转个人详情界面
                    // Both the logged-in user model and a matching id are required to open
                    // PersonalDetailsActivity2; any other case passes the author's id as the
                    // "userId" extra.
                    if (MyApplication.getApplication().getmUserModel() != null && mTopicModelList.get(position).getUserId() == MyApplication.getApplication().getmUserModel().getUserId()) {
                        Intent intent = new Intent(mContext, PersonalDetailsActivity2.class);
                        mContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(mContext, UserDetailsActivity2.class);
                        intent.putExtra("userId", mTopicModelList.get(position).getUserId());
                        mContext.startActivity(intent);
                    }
                }
            }
        });
        holder.mTopicImgDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action dialog opens only when the topic has an author id, the same check the
                // avatar tap uses.
                if (mTopicModelList.get(position).getUserId() != null) { // 下拉框的点击事件
                    TopicActionDialog topicActionDialog = new TopicActionDialog(mContext);
                    topicActionDialog.setOnClickItemActionListener(new TopicActionDialog.OnClickItemActionListener() {
                        @Override
                        public void btnClickReport(int itemPosition) { // 举报此话题
                            // Opens the report picker; its submit callback sends the complaint for
                            // the item position the dialog reports.
                            new ReportSelectDialog(mContext) {
                                @Override
                                public void btnSubmit(String content, String explain) {
                                    // The picker's content becomes the reason argument and its
                                    // explain text becomes the content argument of complaint, with
                                    // model type "topic".
                                    complaint(itemPosition, "topic", content, explain);
                                }
                            }.show();
                        }

                        @Override
                        public void btnClickNotInterested(int itemPosition) { // 该话题不感兴趣
                            // The confirm button removes the row through topicUninterestedAction
                            // and then closes the dialog.
                            DialogUtil.showConfirmDialog(mContext, "prompt",
                                    "notInterestedTopic", null, "confirm", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            topicUninterestedAction(itemPosition);
                                            DialogUtil.dismissDialog();
                                        }
                                    });
                        }

                        @Override
                        public void btnClickDelete(int itemPosition) {
                            // Same confirm flow as above, but it runs topicDelete; null is passed
                            // where the not-interested dialog passes "confirm".
                            DialogUtil.showConfirmDialog(mContext, "prompt",
                                    "deleteTopic", null, null, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            topicDelete(itemPosition);
                                            DialogUtil.dismissDialog();
                                        }
                                    });
                        }
                    }, position);
                    // The delete entry is shown only when the author is the logged-in user; in
                    // every case initDelete runs before show.
                    if (mTopicModelList.get(position).getUserId().equals(MyApplication.getApplication().getmUserModel().getUserId())) {
                        topicActionDialog.showDelete().initDelete().show();
                    } else {
                        topicActionDialog.hideDelete().initDelete().show();
                    }
                }
            }
        });
        holder.mTopicImgLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While any like request is pending, taps on the like icon of every row are
                // ignored, because isLike belongs to the adapter and not to a row.
                if (!isLike) {
                    String behaviours = "like";
                    // The action is chosen from the current state: for example, likeed == 1 sends
                    // "unlike" and anything else sends "like".
                    if (mTopicModelList.get(position).getLikeed() == 1) { // 取消点赞
                        behaviours = "unlike";
                    }
                    topicLikeAction(position, mTopicModelList.get(position).getId(), behaviours);
                }
            }
        });
        holder.mTopicImgFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same single-request guard and toggle as for likes, using isCollect with
                // "collect" and "uncollect".
                if (!isCollect) {
                    String behaviours = "collect";
                    if (mTopicModelList.get(position).getCollected() == 1) { // 取消收藏
                        behaviours = "uncollect";
                    }
                    topicCollectAction(position, mTopicModelList.get(position).getId(), behaviours);
                }
            }
        });
        holder.mTopicLayoutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Topics with no id do not open; otherwise the id goes to TopicContentActivity as
                // the "topicId" extra.
                if (mTopicModelList.get(position).getId() != null) {
                    Intent intent = new Intent(mContext, TopicContentActivity.class);
                    intent.putExtra("topicId", mTopicModelList.get(position).getId());
                    mContext.startActivity(intent);
                }
            }
        });
    }

    // 点赞行为
    private void topicLikeAction(final int position, Integer topicID, final String behaviours) {
        // Set before the request so that taps made during the network round trip are dropped by
        // the guard in the like click listener.
        isLike = true;
        // The saved token is read and cast to String on each call.
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        // The request runs on the io scheduler and its callbacks run on the main thread, so the
        // list and notify calls below touch the UI safely.
        baseRequest.getApi().topicAction(token, topicID, behaviours).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<TopicActionModel>(mContext, null, false) {
                    @Override
                    protected void onSuccess(TopicActionModel mTopicActionModel) {
                        // The local state changes only when success == 1; on any other result the
                        // icon and count stay as they were.
                        if (mTopicActionModel.getSuccess() == 1) {
                            String likeCount = mTopicActionModel.getLikeCount();
                            if ("like".equals(behaviours)) { // 点赞
                                mTopicModelList.get(position).setLikeed(1);
                            } else if ("unlike".equals(behaviours)) { // 取消点赞
                                mTopicModelList.get(position).setLikeed(0);
                            }
                            // The count shown comes from the server response, not from adding or
                            // subtracting one locally.
                            mTopicModelList.get(position).setLikeCount(likeCount);
                            // A non-null payload makes RecyclerView call the three-argument
                            // onBindViewHolder with a non-empty list, so only the like and collect
                            // views are redrawn.
                            notifyItemChanged(position, "");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Clearing the flag on error is needed, or later like taps would stay
                        // blocked.
                        isLike = false;
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // The flag is also cleared on normal completion, so the next tap can send
                        // a new request.
                        isLike = false;
                    }
                });
    }

    // 收藏行为
    private void topicCollectAction(final int position, Integer topicID, final String behaviours) {
        // Blocks further collect taps until this request ends in onError or onComplete.
        isCollect = true;
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        baseRequest.getApi().topicAction(token, topicID, behaviours).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<TopicActionModel>(mContext, null, false) {
                    @Override
                    protected void onSuccess(TopicActionModel mTopicActionModel) {
                        if (mTopicActionModel.getSuccess() == 1) {
                            // As with likes, the new count is taken from the response and stored
                            // back into the model.
                            String collectCount = mTopicActionModel.getCollectCount();
                            if ("collect".equals(behaviours)) { // 收藏
                                mTopicModelList.get(position).setCollected(1);
                            } else if ("uncollect".equals(behaviours)) { // 取消收藏
                                mTopicModelList.get(position).setCollected(0);
                            }
                            mTopicModelList.get(position).setCollectCount(collectCount);
                            notifyItemChanged(position, "");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        isCollect = false;
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        isCollect = false;
                    }
                });
    }

    // 举报
    private void complaint(final int position, String modelType, String reason, String content) {
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        // Sends the topic id at this position with the model type and the two texts; the list is
        // left unchanged.
        baseRequest.getApi().complaint(token, mTopicModelList.get(position).getId(), modelType, reason, content).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(mContext, null, false) {
                    @Override
                    protected void onSuccess(HttpModel mHttpModel) {
                        if (mHttpModel.getSuccess() == 1) {
                            // The toast text comes from LanguageUtil by the key "reportedSuccess"
                            // and appears only when success == 1.
                            String collectReportText = LanguageUtil.getLanguageByKey(mContext, "reportedSuccess");
                            ToastUtil.showShortToastCenter(mContext, collectReportText);
                        }
                    }
                });
    }

    // 将该话题设置成不感兴趣
    private void topicUninterestedAction(final int position) {
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        // Uses the same topicAction endpoint as like and collect, with the behaviour
        // "uninterested".
        baseRequest.getApi().topicAction(token, mTopicModelList.get(position).getId(), "uninterested").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(mContext, null, false) {
                    @Override
                    protected void onSuccess(HttpModel mHttpModel) {
                        if (mHttpModel.getSuccess() == 1) {
                            LogUtil.e("不感兴趣话题position:" + position + ", id:" + mTopicModelList.get(position).getId());
                            // The row is removed locally only after the server confirms success.
                            mTopicModelList.remove(position);
                            notifyItemRemoved(position);
                            // Rebinds every row from the removed index to the end so their click
                            // listeners capture the new positions. For example, with 5 topics and
                            // index 2 removed, the size becomes 4 and the rows now at indices 2
                            // and 3 are rebound.
                            notifyItemRangeChanged(position, mTopicModelList.size());
                        }
                    }
                });
    }

    // 删除话题
    private void topicDelete(final int position) {
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        // Unlike the other calls, this one passes the activity's progressDialog to RxSubscribe
        // instead of null.
        baseRequest.getApi().topicDel(token, mTopicModelList.get(position).getId()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(mContext, mContext.progressDialog) {
                    @Override
                    protected void onSuccess(HttpModel mHttpModel) {
                        if (mHttpModel.getSuccess() == 1) {
                            // The list is shortened before the notify calls, so getItemCount
                            // already returns the new size when RecyclerView asks for it.
                            mTopicModelList.remove(position);

                            String deletedMsg = LanguageUtil.getLanguageByKey(mContext, "deletedMsg");
                            ToastUtil.showShortToastCenter(mContext, deletedMsg);

                            notifyItemRemoved(position);
                            // Same follow-up rebind as in topicUninterestedAction, so rows after
                            // the deleted one get listeners with their new positions.
                            notifyItemRangeChanged(position, mTopicModelList.size());
                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so it reflects removals done by topicDelete and
        // topicUninterestedAction.
        return mTopicModelList.size();
    }

    /**
     * Holds the views of one item_topic row, looked up once when the row is created and reused on
     * every rebind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mTopicLayoutItem; // 整体布局

        private CircleImageView mTopicImgHead; // 话题作者头像
        private TextView mTopicTxtName, mTopicTxtTime; // 作者姓名、发布时间
        private ImageView mTopicImgDown; // 作者姓名后面下拉框图标

        private TextView mTopicTxtTitle; // 话题标题
        private GridLayout mTopicGridLayout; // 话题图片

        private ImageView mTopicImgLike, mTopicImgReview, mTopicImgFavorite, mTopicImgRead; // 话题点赞、评论、收藏、阅读图标
        private TextView mTopicTxtLike, mTopicTxtReview, mTopicTxtFavorite, mTopicTxtRead; // 话题点赞、评论、收藏、阅读的文字描述

        /**
         * The lookups use the ids in item_topic; mTopicImgReview is looked up here but no code in
         * this adapter changes it.
         */
        public ViewHolder(View view) {
            super(view);
            mTopicLayoutItem = view.findViewById(R.id.topic_layout_item);

            mTopicImgHead = view.findViewById(R.id.topic_img_head);
            mTopicImgDown = view.findViewById(R.id.topic_img_down);
            mTopicImgLike = view.findViewById(R.id.topic_img_like);
            mTopicImgReview = view.findViewById(R.id.topic_img_review);
            mTopicImgFavorite = view.findViewById(R.id.topic_img_favorite);
            mTopicImgRead = view.findViewById(R.id.topic_img_read);

            mTopicTxtName = view.findViewById(R.id.topic_txt_name);
            mTopicTxtTime = view.findViewById(R.id.topic_txt_time);
            mTopicTxtTitle = view.findViewById(R.id.topic_txt_title);
            mTopicTxtLike = view.findViewById(R.id.topic_txt_like);
            mTopicTxtReview = view.findViewById(R.id.topic_txt_review);
            mTopicTxtFavorite = view.findViewById(R.id.topic_txt_favorite);
            mTopicTxtRead = view.findViewById(R.id.topic_txt_read);

            mTopicGridLayout = view.findViewById(R.id.topic_grid_layout);
        }
    }
}
