/*
 * Shows the signed-in user's topics fetched with the "review" filter as a paged list with
 * pull-to-refresh and load-more, and lets the user like, collect, report, hide or delete each
 * topic. Views are looked up in onCreateView, but the request object, list, adapter and listeners
 * are only built in lazyLoad. Every request reads the "token" preference and delivers its result
 * on the main thread. All callbacks edit the shared mTopicModelList and then notify mAdapter,
 * which renders that same list. The page and totalPage fields carry paging state between refresh,
 * load-more and the response handlers.
 */
package com.melnotra.melnotra_zh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.MyReviewAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.dialog.ReportSelectDialog;
import com.melnotra.melnotra_zh.dialog.TopicActionDialog;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.TopicActionModel;
import com.melnotra.melnotra_zh.model.TopicListModel;
import com.melnotra.melnotra_zh.model.TopicModel;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PersonalReviewFragment extends LazyLoadFragment {

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private MyReviewAdapter mAdapter;
    private SmartRefreshLayout mRefreshLayout;
    private List<TopicModel> mTopicModelList;

    /**
     * page is the last page requested and totalPage is the count from the latest successful
     * response. Both start at 1, so load-more requests nothing until a response reports more than
     * one page.
     */
    private int page = 1;
    private int totalPage=1;
    private RetrofitRequest baseRequest;
    private BaseActivity baseActivity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every request, adapter and dialog below uses this activity. The cast throws
        // ClassCastException if the host is not a BaseActivity.
        baseActivity = (BaseActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal_review, null);
        // Only the views are found here. The adapter and listeners are created later in lazyLoad,
        // so nothing can be clicked or paged before that.
        initView(view);
        return view;
    }

    @Override
    protected void lazyLoad() {
        // init must run first, because setListener registers callbacks on mAdapter, which init
        // creates.
        init();
        setListener();
    }

    @Override
    public void loadData() {
        // mRefreshLayout is set only when the view is created, so before that this call does
        // nothing.
        if (mRefreshLayout != null) {
            mRefreshLayout.autoRefresh();
        }
    }

    private void initView(View view) {
        mRefreshLayout = view.findViewById(R.id.personal_topic_refreshLayout);
        mRecyclerView = view.findViewById(R.id.personal_topic_recycler_view);

    }

    private void init() {
        baseRequest = new RetrofitRequest();
        mLinearLayoutManager = new LinearLayoutManager(baseActivity);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mTopicModelList = new ArrayList<>();
        // The adapter is given this same list object, so removing or editing entries in
        // mTopicModelList and then calling a notify method is how the screen is updated.
        mAdapter = new MyReviewAdapter(baseActivity, mTopicModelList);
        mRecyclerView.setAdapter(mAdapter);
        (mRefreshLayout).autoRefresh();
    }

    private void setListener() {
        mRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // With totalPage 3, pages 2 and 3 are requested in turn. At page 3 no request is
                // sent and the footer is just closed.
                if (page<totalPage){
                    page++;
                    getUserCollectTopic(page);
                }else {
                    // The delay is 1000 ms, so the load-more indicator stays visible for a second
                    // before it closes.
                    mRefreshLayout.finishLoadMore(1000);
                }
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Going back to page 1 does not clear the list here. The old rows are cleared only
                // when the page-1 response arrives.
                page = 1;
                getUserCollectTopic(page);
            }
        });

        mAdapter.setOnDownClickListener(new MyReviewAdapter.OnDownClickListener() {
            @Override
            public void onDownClick(int position) {
                showDownDialog(position);
            }
        });

        mAdapter.setOnLikeClickListener(new MyReviewAdapter.OnLikeClickListener() {
            @Override
            public void onLikeClick(int position) {
                String action = "";
                // The request is chosen from the current flag. A likeed value of 1 sends "unlike"
                // and any other value sends "like". The flag itself changes only after the server
                // answers.
                if (mTopicModelList.get(position).getLikeed()==1){
                    LogUtil.e("触发取消点赞");
                    action = "unlike";
                }
                else {
                    LogUtil.e("触发点赞");
                    action = "like";
                }
                topicLikeAction(position,mTopicModelList.get(position).getId(),action);
            }
        });

        mAdapter.setOnCollectClickListener(new MyReviewAdapter.OnCollectClickListener() {
            @Override
            public void onCollectClick(int position) {
                String action = "";
                if (mTopicModelList.get(position).getCollected()==1){
                    LogUtil.e("触发取消收藏");
                    action = "uncollect";
                }
                else {
                    LogUtil.e("触发收藏");
                    action = "collect";
                }
                topicCollectAction(position,mTopicModelList.get(position).getId(),action);
            }
        });
    }

    //弹出下拉框
    private void showDownDialog(int position) {
        // Without a user id there is no way to tell whether the Delete entry should be shown, and
        // the equals call below would throw.
        if (mTopicModelList.get(position).getUserId()==null){
            return;
        }
        TopicActionDialog topicActionDialog = new TopicActionDialog(baseActivity);
        topicActionDialog.setOnClickItemActionListener(new TopicActionDialog.OnClickItemActionListener() {
            @Override
            public void btnClickReport(int position) {
                // The submitted complaint type and text are sent for the topic at this position
                // with the type "topic".
                new ReportSelectDialog(baseActivity){
                    @Override
                    public void btnSubmit(String complaintType, String content) {
                        complaint(position, "topic", complaintType,content);
                    }
                }.showDialog();
            }
            @Override
            public void btnClickNotInterested(int position) {
                DialogUtil.showConfirmDialog(baseActivity, "prompt", "notInterestedTopic", null, "confirm", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        topicUninterestedAction(position);
                        DialogUtil.dismissDialog();
                    }
                });
            }
            @Override
            public void btnClickDelete(int position) {
                DialogUtil.showConfirmDialog(baseActivity, "prompt", "deleteTopic", null,null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        topicDelete(position);
                        DialogUtil.dismissDialog();
                    }
                });
            }
        }, position);
        // Delete is offered only when the topic's user id equals the signed-in user's id. Every
        // other topic gets the menu without it.
        if (mTopicModelList.get(position).getUserId().equals(MyApplication.getApplication().getmUserModel().getUserId())){
            topicActionDialog.showDelete().initDelete().show();
        }else {
            topicActionDialog.hideDelete().initDelete().show();
        }

    }

    private void getUserCollectTopic(int page){
        String token = (String) SharedPreferencesUtil.get(baseActivity,"token");
        // The page parameter shadows the field. The handlers below use it to tell which page this
        // particular request asked for.
        baseRequest.getApi().myTopic(token,"review",page).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxSubscribe<TopicListModel>(baseActivity,null,false) {
            @Override
            protected void onSuccess(TopicListModel model) {
                if (model.getSuccess()==1){
                    // Whether to clear is decided by the page number the server returns, not the
                    // one requested. A page-1 response replaces the list and any other page
                    // appends to it.
                    if (model.getPage()==1){
                        mTopicModelList.clear();
                    }
                    // totalPage is updated even when getTopics is null, and that new value then
                    // limits later load-more calls.
                    totalPage = model.getTotalPage();
                    if (model.getTopics() != null) {
                        List<TopicModel> list = Arrays.asList(model.getTopics());
                        mTopicModelList.addAll(list);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                // The page counter is rolled back so the next load-more asks for the failed page
                // again. For example, if page 3 fails the field goes back to 2. This happens only
                // if the field still holds the failed page, so a refresh that has since reset it
                // to 1 is left alone.
                if (page > 1 && PersonalReviewFragment.this.page == page) {
                    PersonalReviewFragment.this.page = page - 1;
                }
                // Both indicators are closed because the same method serves refresh and load-more,
                // and the request does not record which one started it.
                mRefreshLayout.finishRefresh();
                mRefreshLayout.finishLoadMore();
            }

            @Override
            public void onComplete() {
                super.onComplete();
                // Closing both here as well as in onError means the indicators stop however the
                // request ends.
                mRefreshLayout.finishRefresh();
                mRefreshLayout.finishLoadMore();
            }
        });
    }

    /**
     * 主题投诉
     */
    private void complaint(int postion, String type, String complaintType, String content) {
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        // The topic id is read from the list when the complaint is sent, using the position the
        // menu was opened for.
        baseRequest.getApi().complaint(token,mTopicModelList.get(postion).getId(), type, complaintType, content).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxSubscribe<HttpModel>(baseActivity, baseActivity.progressDialog,true) {
            @Override
            protected void onSuccess(HttpModel model) {
                if (model.getSuccess() == 1) {
                    String reportToast = LanguageUtil.getLanguageByKey(baseActivity, "reportedSuccess");
                    ToastUtil.showShortToastCenter(baseActivity, reportToast);
                }
            }
        });
    }

    /**
     * 不感兴趣
     */
    private void topicUninterestedAction(int position) {
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        baseRequest.getApi().topicAction(token, mTopicModelList.get(position).getId(), "uninterested").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxSubscribe<HttpModel>(baseActivity,null,false) {
            @Override
            protected void onSuccess(HttpModel model) {
                if (model.getSuccess() == 1) {
                    // The row is removed only after the server confirms success. On failure the
                    // list is left as it was.
                    mTopicModelList.remove(position);
                    mAdapter.notifyItemRemoved(position);
                    // The adapter's click callbacks report positions, so every row after the
                    // removed one is rebound to get its new, lower position.
                    mAdapter.notifyItemRangeChanged(position, mTopicModelList.size());
                }
            }
        });
    }

    /**
     * 删除话题
     */
    private void topicDelete(int position) {
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        baseRequest.getApi().topicDel(token, mTopicModelList.get(position).getId()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxSubscribe<HttpModel>(baseActivity, baseActivity.progressDialog) {
            @Override
            protected void onSuccess(HttpModel model) {
                if (model.getSuccess() == 1) {
                    // The list entry is removed before the adapter is notified, so the adapter
                    // already sees the smaller size when it handles notifyItemRemoved.
                    mTopicModelList.remove(position);
                    String toast = LanguageUtil.getLanguageByKey(baseActivity, "deletedMsg");
                    ToastUtil.showShortToastCenter(baseActivity, toast);
                    mAdapter.notifyItemRemoved(position);
                    mAdapter.notifyItemRangeChanged(position, mTopicModelList.size());
                }
            }
        });
    }

    /**
     * 主题点赞
     */
    private void topicLikeAction(final int position, Integer topicId, final String action) {
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        baseRequest.getApi().topicAction(token, topicId, action).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxSubscribe<TopicActionModel>(baseActivity,null,false) {
            @Override
            protected void onSuccess(TopicActionModel model) {
                // The like flag is set from the action that was sent, and the count is taken from
                // the server's reply.
                if (model.getSuccess() == 1) {
                    String likeCount = model.getLikeCount();
                    if ("like".equals(action)) {
                        mTopicModelList.get(position).setLikeed(1);
                    } else if ("unlike".equals(action)) {
                        mTopicModelList.get(position).setLikeed(0);
                    }
                    mTopicModelList.get(position).setLikeCount(likeCount);

                }
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                // The adapter is refreshed here and in onComplete, not in onSuccess. The "like"
                // payload lets the row rebind only its like part. On error the flag and count stay
                // unchanged, but likeStatus is still reset to 0.
                mTopicModelList.get(position).setLikeStatus(0);
                mAdapter.notifyItemChanged(position, "like");
            }

            @Override
            public void onComplete() {
                super.onComplete();
                mTopicModelList.get(position).setLikeStatus(0);
                mAdapter.notifyItemChanged(position, "like");
            }
        });
    }

    /**
     * 主题收藏
     */
    private void topicCollectAction(final int position, Integer topicId, final String action) {
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        baseRequest.getApi().topicAction(token, topicId, action).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxSubscribe<TopicActionModel>(baseActivity,null,false) {
            @Override
            protected void onSuccess(TopicActionModel model) {
                if (model.getSuccess() == 1) {
                    // The collected flag follows the action sent, and the count comes from the
                    // server.
                    String collectCount = model.getCollectCount();
                    if ("collect".equals(action)) {
                        mTopicModelList.get(position).setCollected(1);
                    } else if ("uncollect".equals(action)) {
                        mTopicModelList.get(position).setCollected(0);
                    }
                    mTopicModelList.get(position).setCollectCount(collectCount);
                }
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                // As with likes, the row is refreshed only when the request ends, using the
                // "collect" payload, and collectStatus is reset to 0 whether the request failed or
                // completed.
                mTopicModelList.get(position).setCollectStatus(0);
                mAdapter.notifyItemChanged(position, "collect");
            }

            @Override
            public void onComplete() {
                super.onComplete();
                mTopicModelList.get(position).setCollectStatus(0);
                mAdapter.notifyItemChanged(position, "collect");
            }
        });
    }
}
