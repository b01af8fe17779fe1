/*
 * Shows one topic, picked by the "topicId" extra, with its author header, counters, HTML body and
 * a paged list of reviews, and lets the user like, collect and reply to it. onCreate finds the
 * views, then init builds the adapter over the shared mReviewList and fires the detail request and
 * the page-1 review request, then setListener wires the taps. page and totalPage carry paging
 * state between getTopicReviews callbacks and onLoadMore, and isAction keeps like and collect
 * requests from overlapping. User screens opened through mBlockLauncher can return code 108 with a
 * user id, which either closes this screen or reloads the reviews.
 */
package com.melnotra.melnotra_zh;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melnotra.melnotra_zh.adapter.TopicReviewAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.image_preview.ImagePreview;
import com.melnotra.melnotra_zh.model.ReviewSendModel;
import com.melnotra.melnotra_zh.model.TopicActionModel;
import com.melnotra.melnotra_zh.model.TopicModel;
import com.melnotra.melnotra_zh.model.TopicReviewModel;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.SoftKeyboardUtil;
import com.melnotra.melnotra_zh.utils.TimeUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;
import com.melnotra.melnotra_zh.view.RichText;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements OnClickListener so a single onClick switch handles the header and toolbar views, and
 * OnLoadMoreListener so the refresh layout can ask for the next review page.
 */
public class TopicContentActivity extends BaseActivity implements View.OnClickListener,
        OnLoadMoreListener {
    private ImageView mTitleBack;
    private TextView mTitleName;
    private NestedScrollView mScrollView;
    private ImageView mImgSearch;
    private ImageView mImgMore;
    private TextView mTxtTitle;
    private TextView mTxtName;
    private TextView mTxtTime;
    private CircleImageView mImgHead;
    private ImageView mImgDown;
    private RichText mTxtContent;
    private ImageView mImgLike;
    private ImageView mImgReview;
    private ImageView mImgCollect;
    private ImageView mImgView;
    private TextView mTxtLike;
    private TextView mTxtReview;		//评论数
    private TextView mTxtCollect;
    private TextView mTxtView;
    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private EditText mEditReview;
    private TextView mTxtPublish;
    private TextView mTxtCommentCount;

    private LinearLayoutManager mLayoutManager;
    private RetrofitRequest baseRequest;
    /**
     * Stays null until getTopicDetails gets a response with success 1; onClick and the result
     * callback check it before use, and the like and collect callbacks only run after onClick has
     * passed that check.
     */
    private TopicModel mTopicModel;

    /**
     * This same list instance is handed to the adapter in init, so every change is made in place
     * and followed by notifyDataSetChanged; assigning a new list here would leave the adapter
     * showing the old one.
     */
    private List<TopicReviewModel.Review> mReviewList;
    private TopicReviewAdapter mAdapter;

    /**
     * Used only to stamp a review posted from this screen, as year-month-day and 24-hour time from
     * the device clock.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Read from the launch Intent in init, defaulting to 0 when the extra is absent, and sent as
     * is with every request.
     */
    private Integer topicId = 0;

    /**
     * The last page loaded; each successful review response overwrites it with the page number the
     * server reports, not the one requested.
     */
    private int page = 1;
    /**
     * More pages may be loaded only while page is below this; for example page 2 of totalPage 3
     * enables load-more, and page 3 of 3 disables it.
     */
    private int totalPage = 1;
    /**
     * True from the moment a like or collect request is sent until its onError or onComplete runs;
     * both toggles share this flag, so a tap on either is ignored while any one is pending.
     */
    private boolean isAction = false;

    /**
     * Opens another user's detail screen so that its result code and returned user id can be
     * inspected in initActivityResult.
     */
    private ActivityResultLauncher<Intent> mBlockLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_content);

        // The order matters: views must be found before init builds the adapter and sends
        // requests, and setListener uses mAdapter, which init creates.
        initView();
        init();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        mTitleBack = (ImageView) findViewById(R.id.title_img_back);
        mTitleName = (TextView) findViewById(R.id.title_txt_name);
        mScrollView = (NestedScrollView) findViewById(R.id.content_scrollView);
        mImgSearch = (ImageView) findViewById(R.id.content_img_search);
        mImgMore = (ImageView) findViewById(R.id.content_img_more);
        mTxtTitle = (TextView) findViewById(R.id.content_txt_title);
        mTxtName = (TextView) findViewById(R.id.content_txt_name);
        mTxtTime = (TextView) findViewById(R.id.content_txt_time);
        mImgHead = (CircleImageView) findViewById(R.id.content_img_head);
        mImgDown = (ImageView) findViewById(R.id.content_img_down);
        mTxtContent = (RichText) findViewById(R.id.content_txt_content);
        mImgLike = (ImageView) findViewById(R.id.content_img_like);
        mImgReview = (ImageView) findViewById(R.id.content_img_review);
        mImgCollect = (ImageView) findViewById(R.id.content_img_collect);
        mImgView = (ImageView) findViewById(R.id.content_img_view);
        mTxtLike = (TextView) findViewById(R.id.content_txt_like);
        mTxtReview = (TextView) findViewById(R.id.content_txt_review);
        mTxtCollect = (TextView) findViewById(R.id.content_txt_collect);
        mTxtView = (TextView) findViewById(R.id.content_txt_view);
        mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.content_refreshLayout);
        mRecyclerView = (RecyclerView) findViewById(R.id.content_recycler);
        mEditReview = (EditText) findViewById(R.id.content_edit_review);
        mTxtPublish = (TextView) findViewById(R.id.content_txt_publish);
        mTxtCommentCount = findViewById(R.id.content_txt_comment_count);

        // The publish label text comes from LanguageUtil under the key "publish".
        LanguageUtil.setText(this, mTxtPublish, "publish");
    }

    private void init() {
        baseRequest = new RetrofitRequest();

        topicId = getIntent().getIntExtra("topicId", 0);

        mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLayoutManager);

        mReviewList = new ArrayList<>();
        // The adapter gets the topic id and the shared review list, which the callbacks below
        // fill.
        mAdapter = new TopicReviewAdapter(this, topicId, mReviewList);
        mRecyclerView.setAdapter(mAdapter);

        // Both gestures start off; load-more is enabled by getTopicReviews only when the server
        // reports more pages, while pull-to-refresh is not enabled anywhere in this class although
        // a listener is set.
        mRefreshLayout.setEnableRefresh(false);
        mRefreshLayout.setEnableLoadMore(false);

        // registerForActivityResult must be called before the activity reaches STARTED, so the
        // launcher is registered here during onCreate.
        initActivityResult();

        // The two requests run independently, so reviews may arrive before the topic details.
        getTopicDetails();
        getTopicReviews(page);
    }

    private void setListener() {
        mTitleBack.setOnClickListener(this);
        mImgSearch.setOnClickListener(this);
        mImgHead.setOnClickListener(this);
        mTxtName.setOnClickListener(this);
        mImgMore.setOnClickListener(this);
        mImgDown.setOnClickListener(this);
        mImgLike.setOnClickListener(this);
        mTxtLike.setOnClickListener(this);
        mImgReview.setOnClickListener(this);
        mTxtReview.setOnClickListener(this);
        mImgCollect.setOnClickListener(this);
        mTxtCollect.setOnClickListener(this);
        mTxtPublish.setOnClickListener(this);

        // setOnClickListener makes a view clickable, so this call has to follow it; the
        // TextWatcher then toggles clickability as the review field gains or loses text.
        mTxtPublish.setClickable(false);

        mAdapter.setOnUserInfoListener(new TopicReviewAdapter.OnUserInfoListener() {
            @Override
            public void onUserInfoClick(int userId) {
                // Author taps inside a review are ignored when no user is logged in; the user's
                // own id opens the personal screen, any other id opens the user screen through
                // mBlockLauncher so a block result can come back.
                if (MyApplication.getApplication().getmUserModel() == null) {
                    return;
                }
                if (userId == MyApplication.getApplication().getmUserModel().getUserId()) {
                    Intent intent = new Intent(TopicContentActivity.this, PersonalDetailsActivity2.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(TopicContentActivity.this, UserDetailsActivity2.class);
                    intent.putExtra("userId", userId);
                    mBlockLauncher.launch(intent);
                }
            }
        });

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                //下拉刷新
                LogUtil.e("刷新列表onRefresh");
                // Resetting both counters to 1 makes the page-1 response clear the list before
                // adding items.
                page = 1;
                totalPage = 1;
                getTopicReviews(page);
            }
        });

        mEditReview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field greys out publish and disables it, and any text enables it in the
                // app colour; text made only of spaces still counts as non-empty.
                if (TextUtils.isEmpty(s)) {
                    mTxtPublish.setTextColor(getResources().getColor(R.color.gray));
                    mTxtPublish.setClickable(false);
                } else {
                    mTxtPublish.setTextColor(getResources().getColor(R.color.app_style_color));
                    mTxtPublish.setClickable(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEditReview.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME Send action posts the review and hides the keyboard; returning
                // false leaves the event unconsumed.
                switch (actionId){
                    case EditorInfo.IME_ACTION_SEND:
                        topicReviewSend();
                        SoftKeyboardUtil.hideSoftKeyboard(TopicContentActivity.this, v);
                        break;
                }
                return false;
            }
        });

        mTxtContent.setOnRichTextImageClickListener(new RichText.OnRichTextImageClickListener() {
            @Override
            public void imageClicked(List<String> imageUrlList, int clickIndex) {

                // Opens the preview at the tapped image's index within the image URLs that
                // RichText collected from the body.
                ImagePreview
                        .getInstance()
                        .setContext(TopicContentActivity.this)
                        .setTopicId(topicId)
                        // 从第几张图片开始
                        .setIndex(clickIndex)
                        .setImageList(imageUrlList)
                        .setFolderName("melnotra_zh/image")
                        // 开启下拉关闭预览图
                        .setEnableDragClose(true)
                        //启动
                        .start();
            }
        });
    }

    private void initActivityResult() {
        mBlockLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        LogUtil.e("onActivityResult:" + result.getResultCode());
                        // Only result code 108 with data is handled; any other result is logged
                        // and ignored.
                        if (result.getResultCode() == 108) {
                            Intent intent = result.getData();
                            if (intent != null) {
                                // A missing extra gives 0, which goes through the same comparison
                                // below.
                                int blockUserId = intent.getIntExtra("blockUserId", 0);
                                LogUtil.e("onActivityResult 返回的拉黑UserId:" + blockUserId);

                                // If the returned user wrote this topic, code 108 is passed back
                                // to the caller and the screen closes; otherwise the reviews are
                                // cleared and reloaded from page 1.
                                if (mTopicModel != null && blockUserId == mTopicModel.getUserId()) {
                                    setResult(108);
                                    appManager.finishActivity();
                                } else {
                                    //刷新当前评论
                                    mReviewList.clear();
                                    if (mAdapter != null) {
                                        mAdapter.notifyDataSetChanged();
                                    }

                                    page = 1;
                                    totalPage = 1;

                                    getTopicReviews(page);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * 话题详情
     */
    private void getTopicDetails() {
        // The token is read from shared preferences under "token" and cast to String for each
        // request.
        String token = (String) SharedPreferencesUtil.get(this, "token");
        // The request runs on the io scheduler and results come back on the main thread, so
        // onSuccess can update views directly.
        baseRequest.getApi().topicDetails(token, topicId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<TopicModel>(this, progressDialog) {
                    @Override
                    protected void onSuccess(TopicModel topicModel) {
                        // Only success 1 fills the screen; any other value leaves views and
                        // mTopicModel unchanged.
                        if (topicModel.getSuccess() == 1) {
                            mTopicModel = topicModel;

                            // The head icon is loaded into a SimpleTarget that sets the drawable
                            // on mImgHead when ready, instead of binding Glide to the view.
                            Glide.with(TopicContentActivity.this)
                                    .load(topicModel.getUserHeadIcon())
                                    .into(new SimpleTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                            mImgHead.setImageDrawable(resource);
                                        }
                                    });

                            // Passes the author's king value and grade icon to the head view along
                            // with this activity.
                            mImgHead.setKing(topicModel.getUserKing(), TopicContentActivity.this, topicModel.getGradeIcon());

                            mTxtTitle.setText(topicModel.getTitle());
                            mTxtName.setText(topicModel.getUserName());
                            mTxtTime.setText(TimeUtil.utc2Local(topicModel.getCreateDate()));

                            // Prefixing with "" gives setText a String whatever type the getter
                            // returns.
                            mTxtLike.setText("" + topicModel.getLikeCount());
                            mTxtReview.setText("" + topicModel.getReviewCount());
                            mTxtCollect.setText("" + topicModel.getCollectCount());
                            mTxtView.setText("" + topicModel.getViewCount());

                            // For like, collect and view alike, a flag equal to 1 picks the
                            // pressed icon and the app style colour, and any other value picks the
                            // normal icon and white80.
                            if (topicModel.getLikeed() == 1) {
                                mImgLike.setImageDrawable(getResources().getDrawable(R.mipmap.ic_community_like_pressed));
                                mTxtLike.setTextColor(getResources().getColor(R.color.app_style_color));
                            } else {
                                mImgLike.setImageDrawable(getResources().getDrawable(R.mipmap.ic_community_like));
                                mTxtLike.setTextColor(getResources().getColor(R.color.white80));
                            }

                            if (topicModel.getCollected() == 1) {
                                mImgCollect.setImageDrawable(getResources().getDrawable(R.mipmap.ic_community_collect_pressed));
                                mTxtCollect.setTextColor(getResources().getColor(R.color.app_style_color));
                            } else {
                                mImgCollect.setImageDrawable(getResources().getDrawable(R.mipmap.ic_community_collect));
                                mTxtCollect.setTextColor(getResources().getColor(R.color.white80));
                            }

                            if (topicModel.getViewed() == 1) {
                                mImgView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_community_read_pressed));
                                mTxtView.setTextColor(getResources().getColor(R.color.app_style_color));
                            } else {
                                mImgView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_community_read));
                                mTxtView.setTextColor(getResources().getColor(R.color.white80));
                            }

                            String content = topicModel.getContent();
                            // Keeps the text from the first "<div>" through the last "</div>";
                            // adding 6 takes in the closing tag, so "x<div>a</div>y" gives start
                            // 1, end 7, substring(1, 13) = "<div>a</div>".
                            int startIndex = content.indexOf("<div>");
                            int endIndex = content.lastIndexOf("</div>");
                            String richText = content.substring(startIndex, endIndex + 6);

                            mTxtContent.setRichText(richText);

                        }
                    }
                });
    }

    /**
     * The parameter shadows the field; the field is set from the response, not from this argument.
     */
    private void getTopicReviews(int page) {
        String token = (String) SharedPreferencesUtil.get(this, "token");
        baseRequest.getApi().topicReviews(token, topicId, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<TopicReviewModel>(TopicContentActivity.this, progressDialog, false) {
                    @Override
                    protected void onSuccess(TopicReviewModel topicReviewModel) {
                        if (topicReviewModel.getSuccess() == 1) {
                            // Paging state follows the server, so a response reporting a different
                            // page than requested moves page to that value.
                            TopicContentActivity.this.page = topicReviewModel.getPage();
                            totalPage = topicReviewModel.getTotalPage();

                            // A first-page response replaces the list rather than appending to it,
                            // which is what the refresh and block reload paths depend on.
                            if (TopicContentActivity.this.page <= 1) {
                                mReviewList.clear();
                            }
                            if (topicReviewModel.getReviews() != null) {
                                // Arrays.asList wraps the response array, and addAll copies its
                                // elements into the shared list after any existing ones.
                                List<TopicReviewModel.Review> list = Arrays.asList(topicReviewModel.getReviews());
                                mReviewList.addAll(list);
                                mAdapter.notifyDataSetChanged();

                                //向下滚动一个加载栏的高度
                                mHandler.sendEmptyMessageDelayed(1, 200);
                            }

                            // Load-more is only turned on here; onComplete and onError turn it off
                            // once page reaches totalPage.
                            if (TopicContentActivity.this.page < totalPage) {
                                mRefreshLayout.setEnableLoadMore(true);
                                mRefreshLayout.setOnLoadMoreListener(TopicContentActivity.this::onLoadMore);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Ending both indicators on failure as well keeps the footer from
                        // spinning; load-more is disabled if no further page is known.
                        mRefreshLayout.finishRefresh();
                        mRefreshLayout.finishLoadMore();

                        if (TopicContentActivity.this.page >= totalPage) {
                            mRefreshLayout.setEnableLoadMore(false);
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        mRefreshLayout.finishRefresh();
                        mRefreshLayout.finishLoadMore();

                        if (TopicContentActivity.this.page >= totalPage) {
                            mRefreshLayout.setEnableLoadMore(false);
                        }
                    }
                });
    }

    /**
     * A Handler built with only a Callback binds to the Looper of the thread that creates the
     * activity, which is the main thread when the system creates it, so the scroll runs on the UI
     * thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                // The footer height is read when the message is handled, after the delay.
                int height = mRefreshLayout.getRefreshFooter().getView().getHeight();
                mScrollView.smoothScrollBy(0, height);
            }
            // Returning false lets the Handler's own handleMessage run too, which does nothing in
            // a plain Handler.
            return false;
        }
    });

    /**
     * 定位RecyclerView到某个位置
     */
    public static void MoveToPosition(LinearLayoutManager manager, RecyclerView mRecyclerView, int n) {
        // Three cases: a target at or above the first visible row, or below the last visible row,
        // is scrolled into view with scrollToPosition; a visible target is scrolled so its top
        // meets the list's top.
        int firstItem = manager.findFirstVisibleItemPosition();
        int lastItem = manager.findLastVisibleItemPosition();
        if (n <= firstItem) {
            mRecyclerView.scrollToPosition(n);
        } else if (n <= lastItem) {
            // Child views are indexed from the first visible row, so n - firstItem finds it; with
            // first 3, last 8 and n 5, child 2 with top 240 gives scrollBy(0, 240).
            int top = mRecyclerView.getChildAt(n - firstItem).getTop();
            mRecyclerView.scrollBy(0, top);
        } else {
            mRecyclerView.scrollToPosition(n);
        }
    }

    /**
     * 点赞---取消点赞
     */
    private void topicLikeAction(String action) {
        // Set before the request so that onClick drops further like or collect taps until this one
        // ends.
        isAction = true;
        String token = (String) SharedPreferencesUtil.get(this, "token");
        baseRequest.getApi().topicAction(token, topicId, action)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<TopicActionModel>(TopicContentActivity.this, null, false) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        isAction = false;
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        isAction = false;
                    }

                    @Override
                    protected void onSuccess(TopicActionModel topicActionModel) {
                        if (topicActionModel.getSuccess() == 1) {
                            // The count comes from the server, while the liked flag is set from
                            // the action string that was sent.
                            String countStr = topicActionModel.getLikeCount();
                            if ("like".equals(action)) {
                                mTopicModel.setLikeed(1);
                            } else if ("unlike".equals(action)) {
                                mTopicModel.setLikeed(0);
                            }
                            mTopicModel.setLikeCount(countStr);

                            // The icon and colour are redrawn from the updated model so they match
                            // the flag just set.
                            mTxtLike.setText("" + mTopicModel.getLikeCount());

                            if (mTopicModel.getLikeed() == 1) {
                                mImgLike.setImageDrawable(getResources().getDrawable(R.mipmap.ic_community_like_pressed));
                                mTxtLike.setTextColor(getResources().getColor(R.color.app_style_color));
                            } else {
                                mImgLike.setImageDrawable(getResources().getDrawable(R.mipmap.ic_community_like));
                                mTxtLike.setTextColor(getResources().getColor(R.color.white80));
                            }
                        }
                    }
                });
    }

    /**
     * 收藏---取消收藏
     */
    private void topicCollectAction(String action) {
        // Shares isAction with the like request, so a collect tap during a pending like is ignored
        // as well.
        isAction = true;
        String token = (String) SharedPreferencesUtil.get(this, "token");
        baseRequest.getApi().topicAction(token, topicId, action)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<TopicActionModel>(TopicContentActivity.this, null, false) {

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        isAction = false;
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        isAction = false;
                    }

                    @Override
                    protected void onSuccess(TopicActionModel topicActionModel) {
                        if (topicActionModel.getSuccess() == 1) {
                            // The count comes from the server, while the collected flag follows
                            // the action string that was sent.
                            String collectCount = topicActionModel.getCollectCount();

                            if ("collect".equals(action)) {
                                mTopicModel.setCollected(1);
                            } else if ("uncollect".equals(action)) {
                                mTopicModel.setCollected(0);
                            }

                            mTopicModel.setCollectCount(collectCount);
                            mTxtCollect.setText("" + mTopicModel.getCollectCount());

                            if (mTopicModel.getCollected() == 1) {
                                mImgCollect.setImageDrawable(getResources().getDrawable(R.mipmap.ic_community_collect_pressed));
                                mTxtCollect.setTextColor(getResources().getColor(R.color.app_style_color));
                            } else {
                                mImgCollect.setImageDrawable(getResources().getDrawable(R.mipmap.ic_community_collect));
                                mTxtCollect.setTextColor(getResources().getColor(R.color.white80));
                            }
                        }
                    }
                });
    }

    /**
     * 话题回复
     */
    private void topicReviewSend() {
        // Called from both the publish tap and the IME Send action; an empty field returns before
        // any request, which covers the Send key even while publish is disabled.
        String token = (String) SharedPreferencesUtil.get(this, "token");
        // The text is captured before the request so that onSuccess builds the local review from
        // what was sent, after the field has been cleared.
        String content = mEditReview.getText().toString();
        if (TextUtils.isEmpty(content)) {
            return;
        }

        baseRequest.getApi().topicReviewSend(token, topicId, content)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<ReviewSendModel>(TopicContentActivity.this, progressDialog) {
                    @Override
                    protected void onSuccess(ReviewSendModel reviewSendModel) {
                        if (reviewSendModel.getSuccess() == 1) {
                            mEditReview.setText("");

                            // Review is an inner class, so an outer TopicReviewModel instance is
                            // needed to build it with .new Review().
                            TopicReviewModel mTopicReviewModel = new TopicReviewModel();
                            TopicReviewModel.Review topicReviewModel = mTopicReviewModel.new Review();
                            // Only the id comes from the server; counts start at 0 and the date is
                            // the device's current time in sdf's pattern.
                            topicReviewModel.setId(reviewSendModel.getRid());
                            topicReviewModel.setLikeed(0);
                            topicReviewModel.setLikeCount(0);
                            topicReviewModel.setContent(content);
                            topicReviewModel.setCreateDate(sdf.format(new Date()));
                            topicReviewModel.setReplyCount(0);

                            UserModel userModel = MyApplication.getApplication().getmUserModel();
                            // Author fields are filled only when a user model exists; otherwise
                            // they stay at whatever the Review defaults to.
                            if (userModel != null) {
                                topicReviewModel.setUserGender(userModel.getGender());
                                topicReviewModel.setUserHeadIcon(userModel.getHeadIcon());
                                topicReviewModel.setUserId(userModel.getUserId());
                                topicReviewModel.setUserKing(userModel.getKing());
                                topicReviewModel.setUserName(userModel.getName());
                            }

                            // Inserting at index 0 puts the new review first, ahead of the
                            // server-ordered items, without refetching the list.
                            mReviewList.add(0, topicReviewModel);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_img_back:
                finish();
                break;
            case R.id.content_img_search:
                break;
            case R.id.content_img_head:
            case R.id.content_txt_name:
                // An author tap needs both a logged-in user and loaded topic details; it then
                // splits between own and other profiles like review author taps.
                if (MyApplication.getApplication().getmUserModel() == null) {
                    return;
                }
                if (mTopicModel == null) {
                    return;
                }
                if (mTopicModel.getUserId() == MyApplication.getApplication().getmUserModel().getUserId()) {
                    Intent intentPersonal = new Intent(TopicContentActivity.this, PersonalDetailsActivity2.class);
                    startActivity(intentPersonal);
                } else {
                    Intent intentUserDetails = new Intent(TopicContentActivity.this, UserDetailsActivity2.class);
                    intentUserDetails.putExtra("userId", mTopicModel.getUserId());
                    mBlockLauncher.launch(intentUserDetails);
                }

                break;
            case R.id.content_img_down:
                break;
            case R.id.content_img_like:
            case R.id.content_txt_like:
                //喜欢---取消喜欢
                if (mTopicModel == null || isAction) {
                    return;
                }
                // The next action is the opposite of the current state: liked 1 sends "unlike",
                // any other value sends "like".
                String action = mTopicModel.getLikeed() == 1 ? "unlike" : "like";  //like 喜欢 ， unlike 取消喜欢
                topicLikeAction(action);
                break;
            case R.id.content_img_review:
            case R.id.content_txt_review:
                break;
            case R.id.content_img_collect:
            case R.id.content_txt_collect:
                 //收藏---取消收藏
                if (mTopicModel == null || isAction) {
                    return;
                }
                // Reuses the action variable declared in the like case, which is legal because a
                // switch body is one scope and the variable is assigned here before it is read.
                action = mTopicModel.getCollected() == 1 ? "uncollect" : "collect";  //collect 收藏 ， uncollect 取消收藏
                topicCollectAction(action);
                break;
            case R.id.content_img_more:
                break;
            case R.id.content_txt_publish:
                //回复话题
                topicReviewSend();
                break;
        }
    }

    /**
     * 分页加载评论列表
     */
    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        LogUtil.e("加载列表onLoadMore");
        // Asks for page + 1 only while more pages exist; the response then sets page to the
        // server's value. Otherwise the footer is finished after a 500 ms delay.
        if (page < totalPage) {
            page++;
            getTopicReviews(page);
        } else {
            mRefreshLayout.finishLoadMore(500);
        }
    }

    private CharSequence formatUrlString(String string) {
        // Every non-empty match is replaced, at each place it occurs, by a coloured anchor, and
        // the result is parsed as HTML with flags 0 on API 24 and later or with the older overload
        // before that.
        String[] spiltString = linkString(string);
        String a = string.toString();
        Spanned spanned = null;
        // An empty array yields null; for example "abcd" gives an array of 4/5 = 0 slots and no
        // matches, so nothing is parsed.
        if (spiltString.length > 0) {
            for (int i = 0; i < spiltString.length; i++) {
                // The array can hold null slots when there are fewer matches than its starting
                // size, and isEmpty skips them as well as empty strings.
                if (!TextUtils.isEmpty(spiltString[i])) {
                    String replaceA = "<font color='#48A7F9'> <a href=\""
                            + spiltString[i] + "\">" + spiltString[i] + "</a></font>";
                    a = a.replace(spiltString[i], replaceA);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(a, 0);
            } else {
                spanned = Html.fromHtml(a);
            }
        }
        return spanned;
    }

    public String[] linkString(String txt) {
        // Matches URL-like text: an optional http or https scheme, a host with dotted parts, and
        // an optional path whose characters are not whitespace, comma, semicolon or in the range
        // U+4E00 to U+9FA5.
        String regex = "(((https|http)?://)?([a-z0-9]+[.])|(www.))"
                + "\\w+[.|\\/]([a-z0-9]{0,})?[[.]([a-z0-9]{0,})]+((/[\\S&&[^,;\u4E00-\\u9FA5]]+)+)?"
                + "([.][a-z0-9]{0,}+|/?)";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(txt);
        // Starts with length / 5 slots, so a 15-character text gets 3 slots; unfilled slots stay
        // null.
        String list[] = new String[txt.length()/5];
        int i = 0;
        while (matcher.find()) {
            if (i >= list.length) {
                // Grows by exactly one slot per extra match, copying the array each time once the
                // starting size is used up.
                list = Arrays.copyOf(list, i + 1);
            }
            list[i] = matcher.group();
            ++i;
        }
        return list;
    }
}
