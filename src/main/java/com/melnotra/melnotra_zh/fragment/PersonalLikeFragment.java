/*
 * Shows the user's topics fetched with type "like" in a paged pull-to-refresh list. After lazy
 * loading, init creates an empty list, binds a CommunityAdapter to that same list and starts a
 * refresh. The refresh and load-more listener calls getUserCollectTopic, whose success handler
 * clears the list when the reply is page 1, records totalPage and appends the returned topics
 * before notifying the adapter.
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

public class PersonalLikeFragment extends LazyLoadFragment {

    private BaseActivity baseActivity;
    private RetrofitRequest baseRequest;


    private CommunityAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mRefreshLayout;

    /**
     * Created in init, so it stays null until lazyLoad runs; the adapter holds this same instance,
     * so changes are shown after a notify.
     */
    private List<TopicModel> mTopicModelList;
    private int page = 1;
    private int totalPage = 1;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a BaseActivity; it serves as the context for requests,
        // preferences and the adapter.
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
        // mRefreshLayout is only set in onCreateView, so an earlier call is ignored.
        if (mRefreshLayout != null)
            mRefreshLayout.autoRefresh();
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


        mRefreshLayout.autoRefresh();
    }

    private void setListener() {
        mRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Load-more only requests while page is below totalPage. With totalPage 2, one
                // more page is fetched; after that the spinner is closed after a 1000 ms delay.
                if (page < totalPage) {
                    page++;
                    getUserCollectTopic(page);
                } else {
                    mRefreshLayout.finishLoadMore(1000);
                }
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Starting again from page 1 makes the reply's page 1 clear the existing topics
                // before the new ones are added.
                page = 1;
                getUserCollectTopic(page);
            }
        });
    }

    /**
     * 获取帖子列表
     *
     * @param page 页数
     */
    private void getUserCollectTopic(int page) {
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        // Fixed type sent with every myTopic request from this fragment.
        String type = "like";
        baseRequest.getApi()
                .myTopic(token, type, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<TopicListModel>(baseActivity, null, false) {

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mRefreshLayout.finishRefresh();
                        mRefreshLayout.finishLoadMore();
                        // page was already raised in onLoadMore, so a failed load-more restores
                        // the previous value and the next pull asks for the same page again; the
                        // parameter shadows the field.
                        if (page > 1) {
                            PersonalLikeFragment.this.page = page - 1;
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // One subscriber handles both refresh and load-more, so both indicators
                        // are closed after any completion.
                        mRefreshLayout.finishRefresh();
                        mRefreshLayout.finishLoadMore();
                    }

                    @Override
                    protected void onSuccess(TopicListModel t) {
                        if (t.getSuccess() == 1) {
                            //刷新UI
                            if (t.getPage() == 1) {
                                mTopicModelList.clear();
                            }

                            totalPage = t.getTotalPage();

                            //加载
                            if (t.getTopics() != null) {
                                // The topics array is wrapped and its elements are copied into the
                                // adapter's list; a null array leaves the list unchanged, but the
                                // adapter is still notified.
                                List<TopicModel> list = Arrays.asList(t.getTopics());
                                mTopicModelList.addAll(list);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }
}
