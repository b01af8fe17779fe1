/*
 * Shows one topic review in a bottom popup: its author, time, text, like state, up to three
 * avatars of users who liked it, and its replies. It also lets the user reply, like or unlike,
 * report, delete a reply and open profiles. onCreate binds the views, then initData builds the
 * request client and loads page one, then setListener wires the handlers. The loaded
 * ReviewDetailsModel and mReviewList are shared state that most actions read, and those actions do
 * nothing until the first load succeeds. The position field carries the reply being answered from
 * the adapter's reply click to sendReview, and hiding the keyboard resets it.
 */
package com.melnotra.melnotra_zh.dialog;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.LikeUserActivity;
import com.melnotra.melnotra_zh.PersonalDetailsActivity2;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.UserDetailsActivity2;
import com.melnotra.melnotra_zh.adapter.ReviewDetailsAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.listener.SoftKeyBoardListener;
import com.melnotra.melnotra_zh.model.ReviewDetailsModel;
import com.melnotra.melnotra_zh.model.ReviewLikeModel;
import com.melnotra.melnotra_zh.model.ReviewSendModel;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.SoftKeyboardUtil;
import com.melnotra.melnotra_zh.utils.TimeUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BottomPopupView;
import com.lxj.xpopup.util.XPopupUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * As an XPopup bottom popup, the library calls getImplLayoutId, getPopupHeight and onCreate once
 * showDialog hands it this instance; the same instance is the click listener for every tappable
 * view.
 */
public class ReviewDetailsDialog extends BottomPopupView implements View.OnClickListener {

    /**
     * Cast to BaseActivity for the progress dialog and to Activity for the keyboard listener, so
     * the dialog must be built with an activity that extends BaseActivity.
     */
    private Context mContext;
    /**
     * Sent as the review id in the details request and the complaint, and used as the reply target
     * when no reply is selected; the one-argument constructor leaves it null.
     */
    private Integer reviewId;
    /**
     * Created in initData, so it is null until onCreate has run.
     */
    private RetrofitRequest baseRequest;

    /**
     * Null until a details load succeeds; the like, report, profile and send paths check it before
     * acting.
     */
    private ReviewDetailsModel mReviewDetailsModel;
    private ReviewDetailsAdapter mAdapter;
    private EditText mEditReview;
    private TextView mTxtPublish;
    private LinearLayout mLayoutLike, mLayoutLikeCount;
    private TextView mTxtLikeCount, mTxtLikeCount1, mTxtName, mTxtTime, mTxtContent, mTxtReport;
    private ImageView mImgDelete, mImgLike, mTitleBack;
    private CircleImageView mImgHead;
    private TextView mTitleName;

    private LinearLayoutManager mLayoutManager;
    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private SoftKeyBoardListener softKeyBoardListener;
    /**
     * -1 means no reply is targeted; otherwise it is the reply id that the delayed highlight task
     * searches for when highlight is true.
     */
    private int replyId = -1;
    private boolean highlight = false;
    /**
     * Index into mReviewList of the reply being answered, or -1 to answer the review itself; the
     * adapter's reply click sets it and keyBoardHide resets it.
     */
    private int position = -1;

    /**
     * Rebuilt from the replies of each successful load; replies sent from this dialog are inserted
     * at index 0 and deleted ones are removed by index.
     */
    private List<ReviewDetailsModel.Review> mReviewList;

    private NestedScrollView mScrollView;
    private FrameLayout mLayoutHighlight;

    /**
     * The load-more listener only fetches the next page while page is below totalPage.
     */
    private int page = 1;
    private int totalPage = 1;
    private TextView mTxtTopicTitle;
    /**
     * Formats the creation time of a reply sent from here, using the device's default time zone.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The four constructors differ only in which of reviewId, replyId and highlight they set; any
     * field not passed keeps its default of null, -1 or false.
     */
    public ReviewDetailsDialog(@NonNull Context context) {
        super(context);
        this.mContext = context;
    }

    public ReviewDetailsDialog(@NonNull Context context, Integer reviewId) {
        super(context);
        this.mContext = context;
        this.reviewId = reviewId;
    }

    public ReviewDetailsDialog(@NonNull Context context, Integer reviewId, boolean highlight) {
        super(context);
        this.mContext = context;
        this.reviewId = reviewId;
        this.highlight = highlight;
    }

    public ReviewDetailsDialog(@NonNull Context context, Integer reviewId, int replyId, boolean highlight) {
        super(context);
        this.mContext = context;
        this.reviewId = reviewId;
        this.replyId = replyId;
        this.highlight = highlight;
    }

    @Override
    protected int getPopupHeight() {
        // Uses 90% of the screen height, truncated; for example a 2000 px screen gives an 1800 px
        // popup.
        return  (int) (XPopupUtils.getScreenHeight(getContext()) * .9f);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.activity_review_details;
    }

    @Override
    protected void onCreate() {
        // The order matters: initData uses mRecyclerView and starts the load whose callback writes
        // into the views, and setListener attaches handlers to the views, so initView must run
        // first.
        super.onCreate();
        initView();
        initData();
        setListener();
    }

    private void initView() {
        mTitleBack = findViewById(R.id.title_img_back);
        mTitleName = findViewById(R.id.title_txt_name);
        mImgHead = findViewById(R.id.review_details_img_head);
        mTxtName = findViewById(R.id.review_details_txt_name);
        mTxtTime = findViewById(R.id.review_details_txt_time);
        mTxtContent = findViewById(R.id.review_details_txt_content);
        mTxtReport = findViewById(R.id.review_details_txt_report);
        mTxtLikeCount = findViewById(R.id.review_details_txt_likeCount);
        mTxtLikeCount1 = findViewById(R.id.review_details_txt_likeCount_1);
        mImgDelete = findViewById(R.id.review_details_img_delete);
        mImgLike = findViewById(R.id.review_details_img_like);
        mLayoutLike = findViewById(R.id.review_details_layout_like);
        mRefreshLayout = findViewById(R.id.review_details_refreshLayout);
        mScrollView = findViewById(R.id.scroll_view);
        mRecyclerView = findViewById(R.id.review_details_recycler);
        mEditReview = findViewById(R.id.review_details_edit_review);
        mTxtPublish = findViewById(R.id.review_details_txt_publish);
        mLayoutLikeCount = findViewById(R.id.review_details_layout_likeCount);
        mLayoutHighlight = findViewById(R.id.layout_highlight);
        mTxtTopicTitle = findViewById(R.id.review_details_txt_topic_title);

        // The report and publish labels come from LanguageUtil keys, not from the layout.
        LanguageUtil.setText(mContext, mTxtReport, "report");
        LanguageUtil.setText(mContext, mTxtPublish, "publish");
    }

    private void initData() {
        baseRequest = new RetrofitRequest();
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Both pull gestures are switched off, so only page one is fetched while load more stays
        // disabled.
        mRefreshLayout.setEnableRefresh(false);
        mRefreshLayout.setEnableLoadMore(false);

        getTopicReviewDetails();

    }

    /**
     * Tied to the looper of the thread that builds the dialog; its callback consumes no messages,
     * and it is only used to post the delayed highlight task.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            return false;
        }
    });

    /**
     * Fades the view's background from the app style colour to a colour whose alpha byte is 00, so
     * it ends fully transparent after 800 ms, linearly, and runs once.
     */
    private void initAnimator(View view) {
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setIntValues(getResources().getColor(R.color.app_style_color), Color.parseColor("#00322054"));
        //setEvaluator 必须设为自定义的ARGB计算器
        //否则不会看到颜色渐变
        valueAnimator.setEvaluator(new TextArgbEvaluator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int color = (int) animation.getAnimatedValue();
                // Logs every animation frame.
                LogUtil.e("color:" + color);
                view.setBackgroundColor(color);
            }
        });
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(800);
        valueAnimator.setRepeatCount(0);
        valueAnimator.start();
    }

    /**
     * Interpolates a packed ARGB int one 8-bit channel at a time, so each channel moves straight
     * from its start value to its end value instead of the whole int moving as a single number.
     */
    private class TextArgbEvaluator implements TypeEvaluator {

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            // setIntValues makes the animator pass boxed Integers, so the casts to int hold.
            int startInt = (int) startValue;
            int startA = (startInt >> 24) & 0xff;
            int startR = (startInt >> 16) & 0xff;
            int startG = (startInt >> 8) & 0xff;
            int startB = (startInt) & 0xff;
            int endInt = (int) endValue;
            int endA = (endInt >> 24) & 0xff;
            int endR = (endInt >> 16) & 0xff;
            int endG = (endInt >> 8) & 0xff;
            int endB = (endInt) & 0xff;
            // Each channel's step is truncated toward zero before being shifted back into place;
            // for example with alpha going from 255 to 0 at fraction 0.5 the step is (int) -127.5
            // = -127, giving alpha 128, and at fraction 1 every channel equals its end value.
            return (int) ((startA + (int) (fraction * (endA - startA))) << 24) |
                    (int) ((startR + (int) (fraction * (endR - startR))) << 16) |
                    (int) ((startG + (int) (fraction * (endG - startG))) << 8) |
                    (int) ((startB + (int) (fraction * (endB - startB))));
        }
    }

    /**
     * Automatic focus and keyboard opening are turned off, so the popup opens without the
     * keyboard; asCustom(this) makes XPopup show this instance and run onCreate.
     */
    public void showDialog() {
        new XPopup.Builder(mContext)
                .autoFocusEditText(false)
                .autoOpenSoftInput(false)
                .asCustom(this)
                .show();
    }

    private void setListener() {
        // Registered first so that the keyboard-hide reset of hint and position is active before
        // any input is possible.
        setSoftKeyBoardListener();

        mTitleBack.setOnClickListener(this);
        mImgHead.setOnClickListener(this);
        mTxtName.setOnClickListener(this);
        mImgLike.setOnClickListener(this);
        mTxtReport.setOnClickListener(this);
        mLayoutLikeCount.setOnClickListener(this);
        mTxtTopicTitle.setOnClickListener(this);

        mTxtPublish.setOnClickListener(this);

        // The keyboard's send action takes the same path as the publish button; returning false
        // leaves the editor's own handling of the action in place.
        mEditReview.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendReview(v);
                }
                return false;
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // 防止无后续数据的情况下，不停请求
                if (page < totalPage){
                    page++;
                    getTopicReviewDetails();
                }else {
                    // With no further page, the footer is closed after 500 ms instead of sending
                    // another request.
                    mRefreshLayout.finishLoadMore(500);
                }
            }
        });

    }

    /**
     * With a selected reply (position not -1) the reply is sent to that reply's id, for example
     * position 2 sends to mReviewList.get(2).getId(); otherwise it goes to reviewId. The position
     * is passed as an argument, so the later reset by keyBoardHide does not affect the request
     * already started.
     */
    private void sendReview(View view) {
        if (position != -1) {
            topicReviewSend(position, mReviewList.get(position).getId());
        } else {
            topicReviewSend(reviewId);
        }
        // The keyboard is hidden even if topicReviewSend returned early because of empty text or
        // unloaded details.
        SoftKeyboardUtil.hideSoftKeyboard(mContext, view);

    }

    /*
    * 获取评论详情
    * */
    private void getTopicReviewDetails() {
        // The token is read from SharedPreferences under "token" and cast to String for every
        // request in this dialog.
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        baseRequest.getApi().topicReviewDetails(token, reviewId, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<ReviewDetailsModel>(mContext, ((BaseActivity) mContext).progressDialog) {
                    @Override
                    protected void onSuccess(ReviewDetailsModel res) {
                        // Only a response with success equal to 1 updates the screen; any other
                        // result leaves the views as they are.
                        if (res.getSuccess() == 1) {
                            mReviewDetailsModel = res;

                            // The topic title view is made visible only when the response has a
                            // non-empty title.
                            if (!TextUtils.isEmpty(res.getTopicTitle())) {
                                mTxtTopicTitle.setVisibility(VISIBLE);
                                mTxtTopicTitle.setText(res.getTopicTitle());
                            }

                            // The drawable is loaded into a plain target and set by hand in
                            // onResourceReady, not loaded directly into mImgHead.
                            Glide.with(mContext).load(res.getUserHeadIcon()).into(new SimpleTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                    mImgHead.setImageDrawable(resource);
                                }
                            });

                            mImgHead.setKing(res.getUserKing(), mContext, res.getGradeIcon());
                            mTxtName.setText(res.getUserName());
                            mTxtTime.setText(TimeUtil.utc2Local(res.getCreateDate()));
                            mTxtContent.setText(res.getContent());
                            // The like note string and the numeric like count go into separate
                            // views; the count is turned into text by concatenating it with an
                            // empty string.
                            mTxtLikeCount.setText(res.getLikeNote());
                            mTxtLikeCount1.setText(res.getLikeCount() + "");

                            if (res.getLikeed().intValue() == 1) {
                                mImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like_pressed));
                            } else {
                                mImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like));
                            }
                            // At most three liked-user avatars are added. Each is inserted at
                            // index 0, so for users A, B and C the row starts C, B, A. Each avatar
                            // is 20 dp square with 5 px margins, because the margins are not
                            // converted from dp.
                            if (res.getLikeUser() != null && res.getLikeUser().length > 0) {
                                for (int i = 0; i < res.getLikeUser().length; i++) {
                                    if (i >= 3) break;
                                    CircleImageView circleImageView = new CircleImageView(mContext);
                                    circleImageView.setBackground(mContext.getResources().getDrawable(R.drawable.bg_circle_white));
                                    Glide.with(mContext).load(res.getLikeUser()[i].getUserHeadIcon()).into(circleImageView);
                                    circleImageView.setKing(res.getLikeUser()[i].getUserKing(), mContext, res.getLikeUser()[i].getGradeIcon());
                                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MeasureUtil.dip2px(mContext, 20F),
                                            MeasureUtil.dip2px(mContext, 20F));
                                    p.setMarginStart(5);
                                    p.setMarginEnd(5);
                                    mLayoutLikeCount.addView(circleImageView, 0, p);
                                }
                            }
                            // Arrays.asList gives a fixed-size list, so it is copied into an
                            // ArrayList; the add in topicReviewSend and the remove in
                            // topicReviewDel need a resizable list.
                            List arr = Arrays.asList(res.getReplys());
                            mReviewList = new ArrayList<ReviewDetailsModel.Review>(arr);
                            mAdapter = new ReviewDetailsAdapter(mContext, mReviewList);
                            // Storing the tapped index in the outer position field makes the next
                            // send a reply to that reply; the hint becomes the localized reply
                            // word, the author name and a colon, with the name left empty when it
                            // is null.
                            mAdapter.setOnItemReplyClickListener(new ReviewDetailsAdapter.OnItemReplyClickListener() {
                                @Override
                                public void itemReplyClick(int position) {
                                    LogUtil.e("回复评论position:" + position + ", id:" + mReviewList.get(position).getId() +
                                            ", content:" + mReviewList.get(position).getContent());
                                    ReviewDetailsDialog.this.position = position;

                                    String reply = LanguageUtil.getLanguageByKey(mContext, "reply");
                                    mEditReview.setHint(reply + " " +
                                            (mReviewList.get(position).getUserName() != null ? mReviewList.get(position).getUserName() : "") + ":");

                                    SoftKeyboardUtil.showInput(mContext, mEditReview);
                                }
                            });

                            mAdapter.setReviewDelClickListener(new ReviewDetailsAdapter.ReviewDelClickListener() {
                                @Override
                                public void onReviewDelClick(int position) {
                                    topicReviewDel(position);
                                }
                            });

                            // Each successful load creates a new adapter and list for the page it
                            // returned, replacing the previous ones instead of adding to them.
                            mRecyclerView.setAdapter(mAdapter);
                            // The 500 ms delay gives the RecyclerView time to lay out its rows;
                            // findViewHolderForAdapterPosition returns null for a row that is not
                            // laid out, and then nothing scrolls or flashes.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (highlight) {
                                        if (replyId != -1) {
                                            // 根据replyId查找评论位置
                                            for (int i = 0; i < mReviewList.size(); i++) {
                                                LogUtil.e("replyId:" + replyId + "=?" + mReviewList.get(i).getId());
                                                // Ids are compared as ints; the first matching reply
                                                // is scrolled to with its top inside the
                                                // RecyclerView as the target, and the search stops
                                                // there even when no view holder was found.
                                                if (mReviewList.get(i).getId().intValue() == replyId) {
                                                    RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(i);
                                                    if (viewHolder != null) {
                                                        View view = viewHolder.itemView;
                                                        LogUtil.e("smoothScrollTo top:" + view.getTop());
                                                        mScrollView.smoothScrollTo(0, view.getTop());
                                                        initAnimator(view);
                                                    }
                                                    break;
                                                }
                                            }
                                        } else {
                                            // 高亮帖子
                                            initAnimator(mLayoutHighlight);
                                        }
                                    }
                                }
                            }, 500);

                        }
                    }
                });

    }

    /*
    * 评论回复发送
    * */
    private void topicReviewSend(int replyId) {
        // Replying to the review itself passes position -1, so no quoted reply is attached to the
        // new item.
        topicReviewSend(-1, replyId);
    }

    /**
     * Returns without a request when details are not loaded yet or the input is empty. content is
     * read before the request, so the new local item keeps the sent text even though the field is
     * cleared on success.
     */
    private void topicReviewSend(int position, int replyId) {
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        String content = mEditReview.getText().toString();
        if (mReviewDetailsModel == null) return;
        if (TextUtils.isEmpty(content)) {
            return;
        }
        baseRequest.getApi().topicReviewReplySend(token, mReviewDetailsModel.getTopicId(), content, replyId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<ReviewSendModel>(mContext, ((BaseActivity) mContext).progressDialog, true) {
                    @Override
                    protected void onSuccess(ReviewSendModel res) {
                        if (res.getSuccess() == 1) {
                            // 清空输入框
                            mEditReview.setText("");

                            // 发布成功后，刷新底部评论列表
                            ReviewDetailsModel rt = new ReviewDetailsModel();
                            ReviewDetailsModel.Review r = rt.new Review();
                            r.setId(res.getRid());
                            r.setLikeed(0);
                            r.setLikeCount(0);
                            r.setContent(content);
                            String date = sdf.format(new Date());
                            r.setCreateDate(date);
                            UserModel userModel = MyApplication.getApplication().getmUserModel();
                            if (userModel != null) {
                                r.setUserGender(userModel.getGender());
                                r.setUserHeadIcon(userModel.getHeadIcon());
                                r.setUserId(userModel.getUserId());
                                r.setUserKing(userModel.getKing());
                                r.setUserName(userModel.getName());
                            }
                            // When a reply was answered, a Reply holding that reply's id, text and
                            // author is attached so the new row can show whom it answers.
                            if (position != -1) {
                                ReviewDetailsModel.Reply r2 = rt.new Reply();
                                r2.setContent(mReviewList.get(position).getContent());
                                r2.setId(mReviewList.get(position).getId());
                                // 被回复的人是那条回复的作者
                                ReviewDetailsModel.Review to = mReviewList.get(position);
                                r2.setUserGender(to.getUserGender());
                                r2.setUserHeadIcon(to.getUserHeadIcon());
                                r2.setUserId(to.getUserId());
                                r2.setUserKing(to.getUserKing());
                                r2.setUserName(to.getUserName());
                                r.setReply(r2);
                            }

                            // Inserted at index 0 so the newest reply is first, and the whole list
                            // is redrawn after the insert.
                            mReviewList.add(0,  r);
                            mAdapter.notifyDataSetChanged();
                            mRecyclerView.scrollToPosition(mReviewList.size());
                        }
                    }
                });
    }

    /**
     * Like and unlike share one request. The new like state comes from the action that was sent,
     * and the count comes from the response.
     */
    private void topicReviewLike(Integer id, String action) {
        /**
         * 点赞/取消点赞
         * */
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        baseRequest.getApi().topicReviewLike(token, id, action)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<ReviewLikeModel>(mContext, null, false) {
                    @Override
                    protected void onSuccess(ReviewLikeModel res) {
                        if (res.getSuccess() == 1) {
                            // Only the exact strings "like" and "unlike" change likeed; any other
                            // action still updates the count from the response.
                            if ("unlike".equals(action)) {
                                mReviewDetailsModel.setLikeed(0);
                            } else if ("like".equals(action)) {
                                mReviewDetailsModel.setLikeed(1);
                            }

                            // 根据最新点赞状态返回点赞数，更新点赞量
                            mReviewDetailsModel.setLikeCount(res.getLikeCount());

                            // After a like change both count views show the plain number, so the
                            // like note text that loading put in mTxtLikeCount is replaced.
                            mTxtLikeCount.setText(mReviewDetailsModel.getLikeCount() + "");
                            mTxtLikeCount1.setText(mReviewDetailsModel.getLikeCount() + "");
                            if (mReviewDetailsModel.getLikeed().intValue() == 1) {
                                mImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like_pressed));
                            } else {
                                mImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like));
                            }

                        }
                    }
                });
    }

    /*
     * 投诉
     * */
    private void complaint(String userId, String reason, String content) {
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        baseRequest.getApi().complaint(token, reviewId, userId, reason, content)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(mContext, null, false) {
                    @Override
                    protected void onSuccess(HttpModel res) {
                        if (res.getSuccess() == 1) {
                            String reportedSuccess = LanguageUtil.getLanguageByKey(mContext, "reportedSuccess");
                            ToastUtil.showShortToastCenter(mContext, reportedSuccess);
                        }
                    }
                });
    }

    /*
     * 评论删除
     * */
    private void topicReviewDel(Integer position) {
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        baseRequest.getApi().topicReviewDel(token, mReviewList.get(position).getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(mContext, ((BaseActivity) mContext).progressDialog) {
                    @Override
                    protected void onSuccess(HttpModel res) {
                        if (res.getSuccess() == 1) {
                            // intValue() makes this call List.remove(int), removing by index;
                            // passing the Integer itself would pick the remove(Object) overload.
                            mReviewList.remove(position.intValue());
                            String deletedMsg = LanguageUtil.getLanguageByKey(mContext, "deletedMsg");
                            ToastUtil.showShortToastCenter(mContext, deletedMsg);
                            // After the removal, rows from position onward are rebound so their
                            // stored positions match again; for example deleting index 1 from four
                            // items rebinds the range starting at 1 with count 3.
                            mAdapter.notifyItemRemoved(position);
                            mAdapter.notifyItemRangeChanged(position, mReviewList.size());
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.title_img_back:
                dismiss();
                break;

            case R.id.review_details_txt_name:
            case R.id.review_details_img_head:
                // A profile opens only when a user is logged in and details are loaded. The author
                // id is compared with the logged-in user's id: a match opens the user's own page,
                // otherwise the author's page with their userId.
                if (MyApplication.getApplication().getmUserModel() != null) {
                    if (mReviewDetailsModel != null) {
                        if (mReviewDetailsModel.getUserId().intValue() == MyApplication.getApplication().getmUserModel().getUserId()) {
                            Intent intent = new Intent(mContext, PersonalDetailsActivity2.class);
                            mContext.startActivity(intent);
                        } else {
                            Intent intent = new Intent(mContext, UserDetailsActivity2.class);
                            intent.putExtra("userId", mReviewDetailsModel.getUserId());
                            mContext.startActivity(intent);
                        }
                    }
                }
                break;

            case R.id.review_details_img_like:
                if (mReviewDetailsModel != null) {
                    // The action sent is the opposite of the current like state held in the model.
                    if (mReviewDetailsModel.getLikeed().intValue() == 1) {
                        topicReviewLike(mReviewDetailsModel.getId(), "unlike");
                    } else {
                        topicReviewLike(mReviewDetailsModel.getId(), "like");
                    }
                }
                break;
            case R.id.review_details_layout_likeCount:
                // The liked-users screen receives reviewId, not the id held by the loaded model.
                if (mReviewDetailsModel != null) {
                    Intent intent = new Intent(mContext, LikeUserActivity.class);
                    intent.putExtra("reviewId", reviewId);
                    mContext.startActivity(intent);
                }
                break;

            case R.id.review_details_txt_publish:
                sendReview(v);
                break;

            case R.id.review_details_txt_report:
                if (mReviewDetailsModel != null){
                    // An anonymous ReportSelectDialog subclass forwards the submitted reason and
                    // text to complaint.
                    ReportSelectDialog reportSelectDialog = new ReportSelectDialog(mContext) {
                        @Override
                        public void btnSubmit(String reason, String content) {
                            complaint("review", reason, content);
                        }
                    };
                    reportSelectDialog.showDialog();
                }
                break;
        }
    }

    /**
     * 软键盘监听
     */
    private void setSoftKeyBoardListener() {

        // Requires the context to be an Activity; the keyboard-hide callback is what clears the
        // reply target.
        softKeyBoardListener = new SoftKeyBoardListener((Activity) mContext);

        softKeyBoardListener.setListener(new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                LogUtil.e("显示软键盘");

            }

            @Override
            public void keyBoardHide(int height) {
                LogUtil.e("隐藏软键盘");
                // Hiding the keyboard clears the reply hint and sets position to -1, so the next
                // send goes to the review itself unless a reply is tapped again.
                mEditReview.setHint("");
                position = -1;
            }
        });

    }
}
