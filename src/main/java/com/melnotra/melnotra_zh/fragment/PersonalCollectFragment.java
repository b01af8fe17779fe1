/*
 * Shows the signed-in user's collected community topics as a paged list with pull-to-refresh and
 * load-more. When the fragment is lazily loaded, init builds the request object, layout manager,
 * backing list and adapter and calls autoRefresh; setListener then wires the refresh and load-more
 * gestures. Both gestures call getUserCollectTopic with a page number, and the shared page and
 * totalPage fields decide whether another page exists. A successful response replaces the list
 * when it reports page 1 and appends otherwise. A failed request moves page back one step.
 */
package com.melnotra.melnotra_zh.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

/**
 * 自己的社区收藏的帖子
 */
public class PersonalCollectFragment extends LazyLoadFragment {

    /**
     * Set in onCreate and used as the context for the layout manager, the adapter, the preference
     * lookup and the subscriber.
     */
    private BaseActivity baseActivity;
    private RetrofitRequest baseRequest;
    private LinearLayoutManager mLinearLayoutManager;
    private List<TopicModel> mTopicModelList;
    private CommunityAdapter mAdapter;

    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mRefreshLayout;
    /**
     * page is the page last requested and totalPage is taken from the last successful response, so
     * with both at 1, load-more only ends the animation until a response reports more pages.
     */
    private int page = 1, totalPage = 1;

    public static final int WHAT_NOTIFYDATA = 1;
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case WHAT_NOTIFYDATA:
                    if (mRecyclerView != null) {
                        // Scrolling down one pixel and straight back leaves the offset unchanged
                        // but makes the RecyclerView scroll and lay out its visible rows again.
                        mRecyclerView.scrollBy(0, 1);
                        mRecyclerView.scrollBy(0, -1);
                    }
                    break;
            }
            // Returning false also lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent, the root view's layout attributes are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.fragment_personal_collect, null);
        initView(view);
        return view;
    }

    @Override
    protected void lazyLoad() {

        // init must run first because it creates baseRequest, which every request started from the
        // listener needs.
        init();
        setListener();
    }

    @Override
    public void loadData() {
        // The view may not exist yet when this is called, so the null check skips the refresh in
        // that case.
        if (mRefreshLayout != null) mRefreshLayout.autoRefresh();
    }

    private void initView(View view) {

        mRefreshLayout = (SmartRefreshLayout) view.findViewById(R.id.personal_collect_refreshLayout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.personal_collect_recycler_view);
    }

    private void init() {
        baseRequest = new RetrofitRequest();

        mLinearLayoutManager = new LinearLayoutManager(baseActivity);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mTopicModelList = new ArrayList<TopicModel>();
        mAdapter = new CommunityAdapter(baseActivity, mTopicModelList);
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.autoRefresh();
    }

    private void setListener() {
        mRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {

                // For example, with totalPage 3 and page 2, page becomes 3 and is requested; once
                // page is 3, load-more only closes after a 1000 ms delay.
                if (page < totalPage) {
                    page++;
                    getUserCollectTopic(page);
                } else
                    mRefreshLayout.finishLoadMore(1000);
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Starting again at page 1 makes the response report page 1, which clears the old
                // rows in onSuccess.
                page = 1;
                getUserCollectTopic(page);
            }
        });
    }

    /**
     * autoRefresh holds the page number to fetch.
     */
    private void getUserCollectTopic(final int autoRefresh) {

        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        baseRequest.getApi()
                .myTopic(token, "collect", autoRefresh)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<TopicListModel>(baseActivity, null, false) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                        mRefreshLayout.finishRefresh();
                        mRefreshLayout.finishLoadMore();
                        // If loading page 3 fails, page goes back to 2, so the next load-more asks
                        // for page 3 again. A failed page 1 leaves page at 1.
                        if (autoRefresh > 1) {
                            page = autoRefresh - 1;
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();

                        // Both are closed because the request may have come from either the
                        // refresh gesture or the load-more gesture.
                        mRefreshLayout.finishRefresh();
                        mRefreshLayout.finishLoadMore();
                    }

                    @Override
                    protected void onSuccess(TopicListModel topicListModel) {

                        // Only a success value of 1 touches the data. Clearing depends on the page
                        // the server reports, not on the page that was requested.
                        if (topicListModel.getSuccess() == 1) {
                            if (topicListModel.getPage() == 1)
                                mTopicModelList.clear();
                            totalPage = topicListModel.getTotalPage();
                            if (topicListModel.getTopics() != null) {
                                // Arrays.asList only wraps the array, and addAll copies its items
                                // into the adapter's list.
                                List<TopicModel> topicModelList = Arrays.asList(topicListModel.getTopics());
                                mTopicModelList.addAll(topicModelList);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }
}
