/*
 * Turns a list of topic posts into RecyclerView rows showing the author, time, title, body,
 * counters and image grid, and handles like, collect, delete, not-interested and report actions
 * through network requests. When the list is null or empty and showEmptyView is set, one
 * placeholder row is shown instead, and isEmptyPosition decides both its view type and how it is
 * bound. A like or collect tap marks the model as pending, shows a spinning icon and sends the
 * request; when the stream ends, the pending mark is cleared and notifyItemChanged is called with
 * a "like" or "collect" payload, so the partial onBindViewHolder refreshes only that control.
 * Delete and not-interested remove the model from the list on success and notify the removal. The
 * list is kept by reference and changed in place, so the caller's list changes too.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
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
import com.melnotra.melnotra_zh.image_preview.ImagePreview;
import com.melnotra.melnotra_zh.model.TopicActionModel;
import com.melnotra.melnotra_zh.model.TopicModel;
import com.melnotra.melnotra_zh.utils.AnimUtil;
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
 * 社区 Adapter
 */
public class CommunityAdapter extends RecyclerView.Adapter<CommunityAdapter.ViewHolder> {

    /**
     * Activity used to inflate layouts, read resources, load images with Glide and start
     * activities; its progressDialog is also passed to the delete and report requests.
     */
    private BaseActivity mContext;

    /**
     * Backing data, indexed directly by adapter position except for the placeholder row; it may be
     * null, and then getItemCount returns 1 or 0.
     */
    private List<TopicModel> mTopicModelList;

    /**
     * One client per adapter; its getApi() supplies the topicDel, topicAction and complaint calls
     * used below.
     */
    private RetrofitRequest baseRequest;

    /**
     * When set, the row tap goes to this listener instead of opening TopicContentActivity.
     */
    private OnItemClickListener onItemClickListener;    //item 点击监听事件
    /**
     * When set, avatar and name taps with a known user id go here instead of opening a profile
     * screen.
     */
    private OnUserInfoListener onUserInfoListener;      //用户信息点击监听事件

    /**
     * Leaves isUserClick at its default of true, so avatar and name get click listeners.
     */
    public CommunityAdapter(BaseActivity context, List<TopicModel> topicModelList) {
        this.mContext = context;
        this.mTopicModelList = topicModelList;

        this.baseRequest = new RetrofitRequest();
    }

    /**
     * Field initializers run before a constructor body, so this assignment overrides the default
     * of true even though the field is declared further down; passing false stops click listeners
     * from being attached to the avatar and name.
     */
    public CommunityAdapter(BaseActivity context, List<TopicModel> topicModelList, boolean userclick) {
        this.mContext = context;
        this.mTopicModelList = topicModelList;

        this.baseRequest = new RetrofitRequest();
        this.isUserClick = userclick;
    }

    /**
     * 用户个人信息是否可以点击
     */
    private boolean isUserClick = true;//默认可以点击

    /**
     * True only for position 0 when the placeholder is turned on and the list has no items. For
     * example, with an empty list and showEmptyView true, getItemCount is 1 and row 0 gets
     * VIEW_TYPE_EMPTY; once one topic is present, row 0 is a data row again.
     */
    public boolean isEmptyPosition(int position) {
        int count = 0;
        if (mTopicModelList != null) {
            count = mTopicModelList.size();
        }
        return (position == 0 && showEmptyView && count == 0);
    }

    /**
     * 是否显示空数据 默认不显示
     * 处理方式：
     * 当没有数据时，创建一条item 为空状态提示
     */
    private boolean showEmptyView = false;//默认不显示空数据

    public boolean isShowEmptyView() {
        return showEmptyView;
    }

    /**
     * Only stores the flag and does not notify the RecyclerView, so the row count changes on the
     * next refresh.
     */
    public void setShowEmptyView(boolean showEmptyView) {
        this.showEmptyView = showEmptyView;
    }

    /**
     * View types returned by getItemViewType and checked again in onCreateViewHolder.
     */
    private final int VIEW_TYPE_EMPTY = 1;
    private final int VIEW_TYPE_DATA = 2;

    @Override
    public int getItemViewType(int position) {
        if (isEmptyPosition(position)) {
            return VIEW_TYPE_EMPTY;
        } else {
            return VIEW_TYPE_DATA;
        }
    }

    /**
     * Inflates layout_empty for the placeholder type and item_topic for every other type, both
     * wrapped in the same ViewHolder class.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LogUtil.e("空数据onCreateViewHolder："+viewType);
        ViewHolder viewHolder;
        if (viewType == VIEW_TYPE_EMPTY) {
            /**
             * 暂未投诉、暂未发布、暂未回复
             * 1、暂无数据图片
             * 2、暂无数据文字
             */
            viewHolder = new ViewHolder(getEmptyView(parent));
        } else {
            viewHolder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_topic, parent, false));
        }
        return viewHolder;
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the row itself; the parent is still
     * passed so the layout params resolve.
     */
    private View getEmptyView(ViewGroup parent) {
        LogUtil.e("空数据getEmptyView");
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_empty, parent, false);
        return view;
    }

    /**
     * 局部刷新：刷新条目中的某个view
     * 方便于 当前页面 点赞、收藏局部刷新
     */
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position, List<Object> payloads) {
        // With no payload this falls back to the full bind. Otherwise only the first payload is
        // checked, and a "like" or "collect" payload resets that control's spinner and re-reads
        // the count and icon from the model that topicLikeAction or topicCollectAction has just
        // updated.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else if ("like".equals(payloads.get(0))) {
            holder.mTopicLayoutLike.setEnabled(true);
            holder.mTopicImgProgressLike.clearAnimation();
            holder.mTopicImgProgressLike.setVisibility(View.GONE);
            holder.mTopicLayoutLike.setVisibility(View.VISIBLE);
            holder.mTopicTxtLike.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getLikeCount()));
            if (mTopicModelList.get(position).getLikeed() == 1)
                holder.mTopicImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like_pressed));
            else
                holder.mTopicImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like));
        } else if ("collect".equals(payloads.get(0))) {
            // Same as the like branch, using the collect control, the collect count and the
            // collected flag.
            holder.mTopicLayoutFavorite.setEnabled(true);
            holder.mTopicImgProgressFavorite.clearAnimation();
            holder.mTopicImgProgressFavorite.setVisibility(View.GONE);
            holder.mTopicLayoutFavorite.setVisibility(View.VISIBLE);
            holder.mTopicTxtFavorite.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getCollectCount()));
            if (mTopicModelList.get(position).getCollected() == 1)
                holder.mTopicImgFavorite.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_collect_pressed));
            else
                holder.mTopicImgFavorite.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_collect));
        }
    }

    /**
     * Rebinds every view on each call because holders are recycled: anything set in one branch,
     * such as visibility, is set back again in the other branch.
     */
    @Override
    public void onBindViewHolder(final @NonNull ViewHolder holder, final int position) {
        if (isEmptyPosition(position)) {
            //空数据
            LogUtil.e("空数据onBindViewHolder"+position);
            // A holder built from a layout without empty_txt1 gets a null field, so the text is
            // set only when the view exists.
            if (holder.mEmptyTxt1 != null) {
                LanguageUtil.setText(mContext,holder.mEmptyTxt1,"noTopicData");
            }
            return;
        }

        LogUtil.e("CommunityAdapter:position:" + position + ", 内容：" + mTopicModelList.get(position).toString());
        holder.mTopicTxtName.setText(mTopicModelList.get(position).getUserName());
        holder.mTopicTxtTime.setText(TimeUtil.utc2Local(mTopicModelList.get(position).getCreateDate()));
        holder.mTopicTxtTitle.setText(mTopicModelList.get(position).getTitle());
        // The body is hidden when it is null or empty, and it is made visible again otherwise so
        // that a recycled holder does not stay hidden.
        if (TextUtils.isEmpty(mTopicModelList.get(position).getContent())) {
            holder.mTopicTxtContent.setVisibility(View.GONE);
        } else {
            holder.mTopicTxtContent.setVisibility(View.VISIBLE);
            holder.mTopicTxtContent.setText(mTopicModelList.get(position).getContent());
        }
        holder.mTopicTxtLike.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getLikeCount()));
        holder.mTopicTxtReview.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getReviewCount()));
        holder.mTopicTxtFavorite.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getCollectCount()));
        holder.mTopicTxtRead.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getViewCount()));
        // A flag value of 1 selects the pressed icon; any other value shows the plain icon. The
        // collected and viewed flags below work the same way.
        if (mTopicModelList.get(position).getLikeed() == 1)
            holder.mTopicImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like_pressed));
        else
            holder.mTopicImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like));
        if (mTopicModelList.get(position).getCollected() == 1)
            holder.mTopicImgFavorite.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_collect_pressed));
        else
            holder.mTopicImgFavorite.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_collect));
        if (mTopicModelList.get(position).getViewed() == 1)
            holder.mTopicImgRead.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_read_pressed));
        else
            holder.mTopicImgRead.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_read));

        // Resets the avatar to the default before the asynchronous load, so a recycled row does
        // not briefly show the previous author's picture.
        holder.mTopicImgHead.setImageResource(R.mipmap.ic_personal_head);
        // A new token is made on every bind and stored in the avatar's tag under the
        // topic_img_head key. The callback compares by identity, so a load that finishes after the
        // holder has been rebound is dropped. For example, if the holder is bound to row 3 and
        // then rebound to row 9, the tag holds row 9's token and row 3's picture is not shown.
        final Object headLoadToken = new Object();
        holder.mTopicImgHead.setTag(R.id.topic_img_head, headLoadToken);
        Glide.with(mContext).load(mTopicModelList.get(position).getUserHeadIcon()).placeholder(R.mipmap.ic_personal_head).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                if (holder.mTopicImgHead.getTag(R.id.topic_img_head) == headLoadToken)
                    holder.mTopicImgHead.setImageDrawable(drawable);
            }
        });
        holder.mTopicImgHead.setKing(mTopicModelList.get(position).getUserKing(),mContext,mTopicModelList.get(position).getGradeIcon());
        // An empty image list hides the grid. The list is dereferenced directly, so getImages() is
        // expected to return a list, not null.
        if (mTopicModelList.get(position).getImages().size() > 0) {
            holder.mTopicGridLayout.setVisibility(View.VISIBLE);
            // Builds a new grid adapter on each bind; every cell loads its URL with a loading
            // placeholder and an error image.
            holder.mTopicGridLayout.setAdapter(new CommAdapter<String>(mContext, mTopicModelList.get(position).getImages(), R.layout.item_topic_image) {
                @Override
                public void convert(XQuickViewHolder holder, String imageUrl, final int v_position) {
                    Glide.with(mContext).load(imageUrl).placeholder(R.mipmap.melnotra_image_loading).error(R.mipmap.melnotra_image_load_err).into((ImageView) holder.getView(R.id.item_topic_grid_image));
                    holder.setOnClickListener(new View.OnClickListener() {
                        // v_position is the tapped cell's index into the same images list, so the
                        // preview opens on that picture and lets the user page through all of the
                        // topic's images.
                        @Override
                        public void onClick(View v) {
                            ImagePreview.getInstance().setContext(mContext).setTopicId(mTopicModelList.get(position).getId())
                                    .setIndex(v_position).setImageList(mTopicModelList.get(position).getImages())
                                    .setFolderName("melnotra_zh/image").setEnableDragClose(true).start();
                        }
                    });
                }
            });
        } else {
            holder.mTopicGridLayout.setVisibility(View.GONE);
        }

        // The avatar and name share one listener that holds the position this row was bound at.
        if (isUserClick) {
            OnUserInfoClickListener listener = new OnUserInfoClickListener(position);
            holder.mTopicImgHead.setOnClickListener(listener);
            holder.mTopicTxtName.setOnClickListener(listener);
        }

        // The action menu opens only when the author id is known; TopicActionDialog receives the
        // row position and passes it back to each callback.
        holder.mTopicImgDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTopicModelList.get(position).getUserId() != null) {
                    TopicActionDialog dialog = new TopicActionDialog(mContext);
                    dialog.setOnClickItemActionListener(new TopicActionDialog.OnClickItemActionListener() {
                        // Report: ReportSelectDialog collects a keyword and content, and complaint
                        // then sends them with the type "topic".
                        @Override
                        public void btnClickReport(final int position) {
                            new ReportSelectDialog(mContext) {
                                @Override
                                public void btnSubmit(String keyword, String content) {
                                    complaint(position, "topic", keyword, content);
                                }
                            }.showDialog();
                        }

                        // Asks for confirmation first; after confirming, the request is sent and
                        // the dialog is dismissed at once, without waiting for the response.
                        @Override
                        public void btnClickNotInterested(final int position) {
                            DialogUtil.showConfirmDialog(mContext,"prompt","notInterestedTopic",null, "confirm", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    topicUninterestedAction(position);
                                    DialogUtil.dismissDialog();
                                }
                            });
                        }

                        // Asks for confirmation, then sends the delete request; the row is removed
                        // only when the server reports success.
                        @Override
                        public void btnClickDelete(final int position) {
                            DialogUtil.showConfirmDialog(mContext,"prompt","deleteTopic",null, null, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    topicDelete(position);
                                    DialogUtil.dismissDialog();
                                }
                            });
                        }
                    }, position);
                    // The delete entry is shown only when a user is logged in and their id equals
                    // the topic author's id; everyone else gets the menu without delete.
                    if (MyApplication.getApplication().getmUserModel() != null && mTopicModelList.get(position).getUserId().equals(MyApplication.getApplication().getmUserModel().getUserId()))
                        dialog.showDelete().initDelete().show();
                    else
                        dialog.hideDelete().initDelete().show();
                }
            }
        });

        // A likeStatus of 1 means a like request is still running. Restoring the disabled state
        // and spinner here keeps a row that scrolls away and back during the request from looking
        // clickable. The collect block below follows the same rule with collectStatus.
        if (mTopicModelList.get(position).getLikeStatus() == 1) {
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

        if (mTopicModelList.get(position).getCollectStatus() == 1) {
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

        holder.mTopicLayoutLike.setOnClickListener(new View.OnClickListener() {
            // Chooses "unlike" when the topic is already liked and "like" otherwise. The control
            // is disabled and the spinner started before the request, so a double tap cannot send
            // two requests. setLikeStatus(1) lets a rebind show the pending state until
            // topicLikeAction clears it.
            @Override
            public void onClick(View v) {
                if (mTopicModelList.get(position).getId() != null) {
                    holder.mTopicLayoutLike.setEnabled(false);
                    holder.mTopicLayoutLike.setVisibility(View.INVISIBLE);
                    holder.mTopicImgProgressLike.setVisibility(View.VISIBLE);
                    AnimUtil.rotate(holder.mTopicImgProgressLike);

                    String action = "like";
                    if (mTopicModelList.get(position).getLikeed() == 1)
                        action = "unlike";

                    mTopicModelList.get(position).setLikeStatus(1);
                    topicLikeAction(position, mTopicModelList.get(position).getId(), action);
                }
            }
        });

        holder.mTopicLayoutFavorite.setOnClickListener(new View.OnClickListener() {
            // Same flow as the like tap, using "collect" or "uncollect" and collectStatus, which
            // topicCollectAction clears.
            @Override
            public void onClick(View v) {
                if (mTopicModelList.get(position).getId() != null) {
                    holder.mTopicLayoutFavorite.setEnabled(false);
                    holder.mTopicLayoutFavorite.setVisibility(View.INVISIBLE);
                    holder.mTopicImgProgressFavorite.setVisibility(View.VISIBLE);
                    AnimUtil.rotate(holder.mTopicImgProgressFavorite);

                    String action = "collect";
                    if (mTopicModelList.get(position).getCollected() == 1)
                        action = "uncollect";

                    mTopicModelList.get(position).setCollectStatus(1);
                    topicCollectAction(position, mTopicModelList.get(position).getId(), action);
                }

            }
        });

        //default item 点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            // A listener set through setOnItemClickListener takes priority; without one, the tap
            // opens TopicContentActivity with the id under "topicId", and only when the id is not
            // null.
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                } else {
                    //默认启动详情页
                    if (mTopicModelList.get(position).getId() != null) {
                        Intent intent = new Intent(mContext, TopicContentActivity.class);
                        intent.putExtra("topicId", mTopicModelList.get(position).getId());
                        mContext.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Returns the list size when the list has items, otherwise 1 for the placeholder if
     * showEmptyView is set, otherwise 0. For example, a null list with the placeholder on gives 1,
     * and a list of 4 gives 4 whatever the flag is.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        if (mTopicModelList != null) {
            count = mTopicModelList.size();
        }
        if (count > 0) {
            return count;
        }
        if (showEmptyView) {
            return 1;   //空数据占位
        }
        return 0;
    }

    /**
     * One holder type serves both layouts; findViewById leaves a field null for any id that the
     * inflated layout lacks, so the placeholder holder has no topic views.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView mTopicImgHead;
        private ImageView mTopicImgDown, mTopicImgLike, mTopicImgReview, mTopicImgFavorite, mTopicImgRead;
        private TextView mTopicTxtName, mTopicTxtTime, mTopicTxtTitle, mTopicTxtContent,
                mTopicTxtLike, mTopicTxtReview, mTopicTxtFavorite, mTopicTxtRead;
        private GridLayout mTopicGridLayout;
        private LinearLayout mTopicLayoutLike, mTopicLayoutFavorite;
        private ImageView mTopicImgProgressLike, mTopicImgProgressFavorite;
        private TextView mEmptyTxt1;

        public ViewHolder(View view) {
            super(view);
            mTopicImgHead = view.findViewById(R.id.topic_img_head);
            mTopicImgDown = view.findViewById(R.id.topic_img_down);
            mTopicImgLike = view.findViewById(R.id.topic_img_like);
            mTopicImgReview = view.findViewById(R.id.topic_img_review);
            mTopicImgFavorite = view.findViewById(R.id.topic_img_favorite);
            mTopicImgRead = view.findViewById(R.id.topic_img_read);
            mTopicTxtName = view.findViewById(R.id.topic_txt_name);
            mTopicTxtTime = view.findViewById(R.id.topic_txt_time);
            mTopicTxtTitle = view.findViewById(R.id.topic_txt_title);
            mTopicTxtContent = view.findViewById(R.id.topic_txt_content);
            mTopicTxtLike = view.findViewById(R.id.topic_txt_like);
            mTopicTxtReview = view.findViewById(R.id.topic_txt_review);
            mTopicTxtFavorite = view.findViewById(R.id.topic_txt_favorite);
            mTopicTxtRead = view.findViewById(R.id.topic_txt_read);
            mTopicGridLayout = view.findViewById(R.id.topic_grid_layout);
            mTopicLayoutLike = view.findViewById(R.id.topic_layout_like);
            mTopicLayoutFavorite = view.findViewById(R.id.topic_layout_favorite);
            mTopicImgProgressLike = view.findViewById(R.id.topic_img_progress_like);
            mTopicImgProgressFavorite = view.findViewById(R.id.topic_img_progress_favorite);

            mEmptyTxt1 = view.findViewById(R.id.empty_txt1);
        }
    }

    //删除动态
    private void topicDelete(final int position) {
        // The login token is read from shared preferences and cast to String; it is sent with
        // every request below.
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        // The request runs on an IO thread, and its callbacks run on the main thread, so changing
        // the list and calling notify happen on the UI thread.
        baseRequest.getApi().topicDel(token, mTopicModelList.get(position).getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(mContext, mContext.progressDialog) {
                    @Override
                    protected void onSuccess(HttpModel object) {
                        // Only a success value of 1 removes the row; any other response leaves the
                        // list and the screen as they were.
                        if (object.getSuccess() == 1) {
                            mTopicModelList.remove(position);
                            String deleteSuccess = LanguageUtil.getLanguageByKey(mContext,"deletedMsg");
                            ToastUtil.showShortToastCenter(mContext, deleteSuccess);
                            // notifyItemRemoved animates the removal, and notifyItemRangeChanged
                            // rebinds the later rows so their click listeners capture their new,
                            // lower positions.
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, mTopicModelList.size());
                        }
                    }
                });

    }

    //点赞、取消点赞、操作
    private void topicLikeAction(final int position, Integer topicId, final String action) {
        // The action string chosen in the click handler, "like" or "unlike", is sent unchanged and
        // later decides which flag value onSuccess stores.
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        baseRequest.getApi().topicAction(token, topicId, action)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<TopicActionModel>(mContext, null, false) {
                    // Both terminal callbacks clear the pending mark and post the "like" payload,
                    // so the spinner stops whether the request fails or completes.
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mTopicModelList.get(position).setLikeStatus(0);
                        notifyItemChanged(position, "like");
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        mTopicModelList.get(position).setLikeStatus(0);
                        notifyItemChanged(position, "like");
                    }

                    @Override
                    protected void onSuccess(TopicActionModel object) {
                        // On success the liked flag follows the action that was sent, and the
                        // server's count string replaces the local one. On failure nothing
                        // changes, so the payload rebind shows the state from before the tap.
                        if (object.getSuccess() == 1) {
                            String likeCount = object.getLikeCount();
                            if ("like".equals(action)) {
                                mTopicModelList.get(position).setLikeed(1);
                            } else if ("unlike".equals(action)) {
                                mTopicModelList.get(position).setLikeed(0);
                            }
                            mTopicModelList.get(position).setLikeCount(likeCount);
                        }
                    }
                });
    }

    //收藏、取消收藏、操作
    private void topicCollectAction(final int position, Integer topicId, final String action) {
        // Mirrors topicLikeAction for "collect" and "uncollect", using collectStatus, the
        // collected flag and the "collect" payload.
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        baseRequest.getApi().topicAction(token, topicId, action)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<TopicActionModel>(mContext, null, false) {
                    // Clearing collectStatus in both terminal callbacks lets the partial bind turn
                    // the favorite control back on after an error or a completed request.
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mTopicModelList.get(position).setCollectStatus(0);
                        notifyItemChanged(position, "collect");
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        mTopicModelList.get(position).setCollectStatus(0);
                        notifyItemChanged(position, "collect");
                    }

                    @Override
                    protected void onSuccess(TopicActionModel object) {
                        // The collected flag follows the action that was sent, and the count comes
                        // from the server response, not from local arithmetic.
                        if (object.getSuccess() == 1) {
                            String collectCount = object.getCollectCount();
                            if ("collect".equals(action)) {
                                mTopicModelList.get(position).setCollected(1);
                            } else if ("uncollect".equals(action)) {
                                mTopicModelList.get(position).setCollected(0);
                            }
                            mTopicModelList.get(position).setCollectCount(collectCount);
                        }
                    }
                });
    }

    //动态不感兴趣操作
    private void topicUninterestedAction(final int position) {
        // Sends the "uninterested" action for the topic; on success the row is removed the same
        // way as in topicDelete, but without a toast.
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        baseRequest.getApi().topicAction(token, mTopicModelList.get(position).getId(), "uninterested")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(mContext, null, false) {
                    @Override
                    protected void onSuccess(HttpModel object) {
                        if (object.getSuccess() == 1) {
                            LogUtil.e("不感兴趣话题position:"+position+", id:"+ mTopicModelList.get(position).getId());
                            mTopicModelList.remove(position);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, mTopicModelList.size());
                        }
                    }
                });
    }

    //动态 投诉
    private void complaint(final int position, String type, String keyword, String content) {
        // Sends the topic id together with the type, keyword and content from the report dialog;
        // the list is not changed, and a toast confirms a successful report.
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        baseRequest.getApi().complaint(token, mTopicModelList.get(position).getId(), type, keyword, content)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(mContext, mContext.progressDialog, true) {
                    @Override
                    protected void onSuccess(HttpModel object) {
                        if (object.getSuccess() == 1) {
                            String success = LanguageUtil.getLanguageByKey(mContext,"reportedSuccess");
                            ToastUtil.showShortToastCenter(mContext, success);
                        }
                    }
                });
    }

    /**
     * 点击监听事件
     */
    public interface OnItemClickListener {
        /**
         * Receives the adapter position of the tapped row.
         */
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * 用户信息点击监听事件
     */
    public interface OnUserInfoListener {
        /**
         * Receives the author's id as an int, unboxed from the model's user id.
         */
        void onUserInfoClick(int userId);
    }

    public void setOnUserInfoListener(OnUserInfoListener onUserInfoListener) {
        this.onUserInfoListener = onUserInfoListener;
    }

    /**
     * 用户个人信息点击监听
     */
    private class OnUserInfoClickListener implements View.OnClickListener {
        /**
         * Position captured when the row was bound and used for every later tap.
         */
        private int mPosition;

        public OnUserInfoClickListener(int position) {
            this.mPosition = position;
        }

        /**
         * A registered OnUserInfoListener gets the author id when one exists. Otherwise, the
         * logged-in user's own id opens PersonalDetailsActivity2, and any other author opens
         * UserDetailsActivity2 with the id under "userId". Nothing happens when the author id is
         * null.
         */
        @Override
        public void onClick(View v) {
            if (onUserInfoListener != null && mTopicModelList.get(mPosition).getUserId() != null) {
                onUserInfoListener.onUserInfoClick(mTopicModelList.get(mPosition).getUserId());
            } else {
                if (mTopicModelList.get(mPosition).getUserId() != null) {
                    if (MyApplication.getApplication().getmUserModel() != null && mTopicModelList.get(mPosition).getUserId() == MyApplication.getApplication().getmUserModel().getUserId()) {
                        Intent intent = new Intent(mContext, PersonalDetailsActivity2.class);
                        mContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(mContext, UserDetailsActivity2.class);
                        intent.putExtra("userId", mTopicModelList.get(mPosition).getUserId());
                        mContext.startActivity(intent);
                    }
                }
            }
        }
    }

}
