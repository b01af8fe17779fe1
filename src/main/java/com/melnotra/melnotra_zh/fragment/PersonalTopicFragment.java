/*
 * Shows the signed-in user's own topics, fetched with the "my" filter, in a list that supports
 * pull-to-refresh and load-more through CommunityAdapter. Views are found in onCreateView, and the
 * request object, list, adapter and paging listener are built in lazyLoad. Responses arrive on the
 * main thread and fill mTopicModelList, which the adapter displays. page and totalPage hold the
 * paging position between calls. A public Handler lets other code nudge the list with a zero-net
 * scroll.
 */
package com.melnotra.melnotra_zh.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PersonalTopicFragment extends LazyLoadFragment {
    /**
     * The message code that makes mHandler nudge the list. Any other what value is ignored.
     */
    public static final int WHAT_NOTIFYDATA = 1;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private CommunityAdapter mAdapter;
    private SmartRefreshLayout mRefreshLayout;
    private List<TopicModel> mTopicModelList;

    /**
     * page is the last page requested and totalPage comes from the latest successful response.
     * Both start at 1.
     */
    private int page = 1;
    private int totalPage=1;
    private RetrofitRequest baseRequest;
    private BaseActivity baseActivity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = (BaseActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal_topic, null);
        initView(view);
        return view;
    }

    @Override
    protected void lazyLoad() {
        init();
        setListener();
    }

    @Override
    public void loadData() {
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
        mAdapter = new CommunityAdapter(baseActivity, mTopicModelList);
        mRecyclerView.setAdapter(mAdapter);
        (mRefreshLayout).autoRefresh();
    }

    private void setListener() {
        mRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Another page is requested only while page is below totalPage. Otherwise the
                // footer closes after 1000 ms.
                if (page<totalPage){
                    page++;
                    getUserCollectTopic(page);
                }else {
                    mRefreshLayout.finishLoadMore(1000);
                }
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                page = 1;
                getUserCollectTopic(page);
            }
        });
    }

    private void getUserCollectTopic(int page){
        String token = (String) SharedPreferencesUtil.get(baseActivity,"token");
        // The local page parameter shadows the field, and the "my" filter selects the user's own
        // topics.
        baseRequest.getApi().myTopic(token,"my",page).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxSubscribe<TopicListModel>(baseActivity,null,false) {

            @Override
            protected void onSuccess(TopicListModel model) {
                if (model.getSuccess()==1){
                    // A page-1 response replaces the list and any other page appends to it, going
                    // by the page number the server returns.
                    if (model.getPage()==1){
                        mTopicModelList.clear();
                    }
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
                // Unlike the review list, the rollback here does not check whether the field still
                // equals the failed page. A failed page 3 sets the field to 2 even if a refresh
                // has already reset it to 1.
                if (page > 1) {
                    PersonalTopicFragment.this.page = page - 1;
                }
                // Both indicators are closed because the same request serves refresh and
                // load-more.
                mRefreshLayout.finishRefresh();
                mRefreshLayout.finishLoadMore();
            }

            @Override
            public void onComplete() {
                super.onComplete();
                mRefreshLayout.finishRefresh();
                mRefreshLayout.finishLoadMore();
            }
        });
    }

    /**
     * The Handler is built when the fragment object is created and is bound to that thread's
     * looper.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == WHAT_NOTIFYDATA) {
                if (mRecyclerView != null) {
                    // Scrolling down one pixel and back up leaves the position unchanged, but it
                    // still makes the RecyclerView go through a scroll pass. It is skipped if the
                    // view has not been created yet.
                    mRecyclerView.scrollBy(0, 1);
                    mRecyclerView.scrollBy(0, -1);
                }
            }
            // Returning false lets the Handler's own handleMessage also run after this callback.
            return false;
        }
    });
}
