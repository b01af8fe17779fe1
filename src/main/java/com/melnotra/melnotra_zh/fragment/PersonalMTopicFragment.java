/*
 * Shows a paged list of topics for either the signed-in user or, when a user ID was given, that
 * user, and reports the server's total count to an optional listener. Wherever a page is loaded,
 * userId decides the request: getMyCollectTopic when it is empty, getUserCollectTopic otherwise.
 * Paging uses page numbers: page holds the last requested page and totalPage the count from the
 * last response, and load-more only moves forward while page is below totalPage. A failed request
 * moves page back by one, so the same page is tried again. A Handler also lets other code nudge
 * the list with a one-pixel scroll.
 */
package com.melnotra.melnotra_zh.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.CommunityAdapter;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.TopicListModel;
import com.melnotra.melnotra_zh.model.TopicModel;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 我(为他人)的话题
 */
public class PersonalMTopicFragment extends Fragment {
    private BaseActivity baseActivity;
    private RetrofitRequest baseRequest;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mRefreshLayout;

    private List<TopicModel> mTopicModelList;
    private CommunityAdapter mAdapter;

    /**
     * Last requested page, starting at 1; moved back by one when a later page fails.
     */
    private int page = 1;
    /**
     * Page count from the last successful response; it is 1 until then, so load-more does not move
     * forward before the first reply.
     */
    private int totalPage = 1;
    private String userId;//用户ID
    private OnItemCountChangeListener mListener;

    public PersonalMTopicFragment() {
    }

    /**
     * Puts the ID into the arguments so onCreate can restore it after the system recreates the
     * fragment through the no-arg constructor.
     */
    public PersonalMTopicFragment(String userId) {
        this.userId = userId;
        Bundle arguments = new Bundle();
        arguments.putString("userId", userId);
        setArguments(arguments);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = (BaseActivity) getActivity();
        //系统重建时由无参构造创建，从参数恢复用户ID
        if (getArguments() != null) {
            userId = getArguments().getString("userId");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal_m_topic, null);
        initView(view);
        init();
        setListener();
        return view;
    }

    private void initView(View mView) {
        mRefreshLayout = mView.findViewById(R.id.personal_m_topic_refreshLayout);
        mRecyclerView = mView.findViewById(R.id.personal_m_topic_recycler_view);
    }

    private void init() {
        baseRequest = new RetrofitRequest();

        //默认关闭刷新功能
        mRefreshLayout.setEnableRefresh(false);

        mLinearLayoutManager = new LinearLayoutManager(baseActivity);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mTopicModelList = new ArrayList<>();
        // The adapter is built over mTopicModelList itself, so the list must be changed in place
        // and followed by notifyDataSetChanged.
        mAdapter = new CommunityAdapter(baseActivity, mTopicModelList, false);
        mRecyclerView.setAdapter(mAdapter);

        page = 1;
        // An empty or null userId means the signed-in user's own list.
        if (TextUtils.isEmpty(userId)) {
            getMyCollectTopic(page);
        } else {
            getUserCollectTopic(page);
        }
    }

    private void setListener() {
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Example: with page 2 and totalPage 3 the next call loads page 3; with page 3 and
                // totalPage 3 it only ends the load-more animation after 1000 ms.
                if (mTopicModelList.size() > 0) {
                    if (page < totalPage) {
                        page++;
                        if (TextUtils.isEmpty(userId)) {
                            getMyCollectTopic(page);
                        } else {
                            getUserCollectTopic(page);
                        }
                    } else {
                        mRefreshLayout.finishLoadMore(1000);
                    }
                } else {
                    // An empty list restarts from page 1, as after a failed first load.
                    page = 1;
                    if (TextUtils.isEmpty(userId)) {
                        getMyCollectTopic(page);
                    } else {
                        getUserCollectTopic(page);
                    }
                }
            }
        });
    }

    /**
     * 下拉刷新
     */
    public void onRefresh() {
        // Resetting page to 1 relies on onSuccess clearing the old items when the response reports
        // page 1.
        page = 1;
        if (TextUtils.isEmpty(userId)) {
            getMyCollectTopic(page);
        } else {
            getUserCollectTopic(page);
        }
    }

    /**
     * 他人话题收藏列表
     */
    private void getUserCollectTopic(int pageNum) {
        if (baseActivity == null) {
            return;
        }
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        // Sends the token, the other user's ID and the page number, and handles the response on
        // the main thread.
        baseRequest.getApi().userTopic(token, userId, pageNum)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<TopicListModel>(baseActivity, null, false) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mRefreshLayout.finishLoadMore();
                        // Rolls page back so the next load-more asks for the failed page again: a
                        // failed page 3 sets page to 2, and a failed page 1 leaves page at 1.
                        if (pageNum > 1) {
                            page = pageNum - 1;
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        mRefreshLayout.finishLoadMore();
                    }

                    @Override
                    protected void onSuccess(TopicListModel mModel) {
                        if (mModel.getSuccess() == 1) {
                            // Clearing depends on the page the server reports, not the page that
                            // was sent, so any first-page reply replaces the list.
                            if (mModel.getPage() == 1) {
                                mTopicModelList.clear();
                            }
                            totalPage = mModel.getTotalPage();
                            // Here the total is reported even when the topics array is null.
                            if (mListener != null) {
                                mListener.getItemCount("" + mModel.getTotalCount());
                            }
                            // A null topics array adds nothing, but the adapter is still refreshed
                            // below.
                            if (mModel.getTopics() != null) {
                                List<TopicModel> list = Arrays.asList(mModel.getTopics());
                                mTopicModelList.addAll(list);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * 请求我的话题收藏列表
     */
    private void getMyCollectTopic(int pageNum) {
        if (baseActivity == null) {
            return;
        }
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        // The list type is fixed to "my" and no user ID is sent.
        baseRequest.getApi().myTopic(token, "my", pageNum)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<TopicListModel>(baseActivity, null, false) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mRefreshLayout.finishLoadMore();
                        if (pageNum > 1) {
                            page = pageNum - 1;
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        mRefreshLayout.finishLoadMore();
                    }

                    @Override
                    protected void onSuccess(TopicListModel mModel) {
                        if (mModel.getSuccess() == 1) {
                            if (mModel.getPage() == 1) {
                                mTopicModelList.clear();
                            }
                            totalPage = mModel.getTotalPage();
                            if (mModel.getTopics() != null) {
                                List<TopicModel> list = Arrays.asList(mModel.getTopics());
                                mTopicModelList.addAll(list);

                                //统计收藏的话题数量
                                if (mListener != null) {
                                    mListener.getItemCount("" + mModel.getTotalCount());
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    public void setmListener(OnItemCountChangeListener mListener) {
        this.mListener = mListener;
    }

    public interface OnItemCountChangeListener {
        void getItemCount(String total);
    }

    /**
     * Built without an explicit Looper, so it binds to the Looper of the thread that creates the
     * fragment. Message 1 scrolls the list down and back by one pixel, leaving the position
     * unchanged while making the RecyclerView handle a scroll; any other what value does nothing.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                if (mRecyclerView != null) {
                    mRecyclerView.scrollBy(0, 1);
                    mRecyclerView.scrollBy(0, -1);
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });
    /**
     * Matches the what value that the handler acts on.
     */
    public static final int WHAT_NOTIFYDATA = 1;
}
