/*
 * Shows a searchable, paged list of community topics from the server. Views are found in
 * onCreateView, but the adapter and listeners are only set up when lazyLoad runs, which then
 * starts an automatic refresh. A refresh clears requestId and asks for type 1; load-more asks for
 * type 0 and sends the requestId from the last successful response. A successful reply replaces or
 * extends mTopicList, which the adapter reads directly. A failed request shows a retry dialog over
 * mCommunityLayout, and retrying starts a fresh refresh.
 */
package com.melnotra.melnotra_zh.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.MainActivity;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.CommunityAdapter;
import com.melnotra.melnotra_zh.dialog.NetErrorDialog;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.TopicListModel;
import com.melnotra.melnotra_zh.model.TopicModel;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.SoftKeyboardUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommunityFragment2 extends LazyLoadFragment implements View.OnClickListener {

    private MainActivity mainActivity;
    private LinearLayout mLayoutSearch; //搜索布局
    private EditText mEditSearch; //搜索框
    private FrameLayout mCommunityLayout; //社区父布局
    private FrameLayout mFrameTopic; //话题布局
    private SmartRefreshLayout mRefreshLayout; //刷新布局
    private RecyclerView mRecyclerView; //话题列表
    private LinearLayoutManager mLayoutManager; //话题列表布局管理器
    private CommunityAdapter mAdapter; //话题适配器
    private RetrofitRequest baseRequest; //网络请求工具
    /**
     * The adapter gets this same list object, so it must be changed in place with clear and
     * addAll, never replaced.
     */
    private List<TopicModel> mTopicList = new ArrayList<>(); //话题集合
    private String mSearchKey; //搜索关键字
    /**
     * Paging cursor taken from the last successful response. It is emptied on every refresh so the
     * server starts from the beginning.
     */
    private String requestId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host is MainActivity; its progressDialog is passed to every
        // request.
        mainActivity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_community2, null);
        mLayoutSearch = view.findViewById(R.id.community_layout_search);
        mEditSearch = view.findViewById(R.id.community_edit_search);
        mCommunityLayout = view.findViewById(R.id.community_layout);
        mRefreshLayout = view.findViewById(R.id.community_refreshLayout);
        mRecyclerView = view.findViewById(R.id.community_recycler);
        // The top padding equals the status bar height, so the content starts below the status
        // bar.
        view.setPadding(0, MeasureUtil.getStatusBarHeight(mainActivity), 0, 0);
        return view;
    }

    @Override
    protected void lazyLoad() {
        // init must run first: setListener ends with autoRefresh, which leads to getTopicList
        // using baseRequest and mAdapter.
        init();
        setListener();
    }

    private void init() {
        baseRequest = new RetrofitRequest();

        mLayoutManager = new LinearLayoutManager(mainActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new CommunityAdapter(mainActivity, mTopicList);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void setListener() {
        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // An empty or blank entry is stored as an empty key. Before any search,
                    // mSearchKey is null.
                    String key = mEditSearch.getText().toString().trim();
                    mSearchKey = key;
                    // autoRefresh fires the refresh listener below, which resets the cursor and
                    // loads the first page with the new key.
                    mRefreshLayout.autoRefresh();
                    LogUtil.e("CommunityFragment发送" + mSearchKey);
                    SoftKeyboardUtil.hideSoftKeyboard(mainActivity, v);
                    return true;
                }
                return false;
            }
        });

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                requestId = "";
                getTopicList(1);
            }
        });

        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Type 0 continues after the stored requestId, so this relies on an earlier
                // successful load.
                getTopicList(0);
            }
        });
        mRefreshLayout.autoRefresh();
    }

    @Override
    public void onClick(View v) {
    }

    private void getTopicList(int type) {
        // The token is read from shared preferences and cast to String.
        String token = (String) SharedPreferencesUtil.get(mainActivity, "token");
        baseRequest.getApi().topicList(token, mSearchKey, type, requestId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<TopicListModel>(mainActivity, mainActivity.progressDialog, false) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // One subscriber serves both refresh and load-more, so both indicators are
                        // finished whichever one is running.
                        mRefreshLayout.finishRefresh();
                        mRefreshLayout.finishLoadMore();
                        NetErrorDialog.showErrorDialog(mainActivity, mCommunityLayout, new NetErrorDialog.OnResetClickListener() {
                            @Override
                            public void onResetClick() {
                                // Retry always restarts from the first page, even when it was a
                                // load-more that failed.
                                mRefreshLayout.autoRefresh();
                            }
                        });
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        mRefreshLayout.finishRefresh();
                        mRefreshLayout.finishLoadMore();
                        NetErrorDialog.dissErrorDialog(mainActivity, mCommunityLayout);
                    }

                    @Override
                    protected void onSuccess(TopicListModel data) {
                        // Only success == 1 changes anything; any other value leaves the list and
                        // the cursor as they were.
                        if (data.getSuccess() == 1) {
                            requestId = data.getRequestId();
                            // A refresh replaces the list and a load-more appends to it: 10 topics
                            // from a refresh gives 10, and a further 10 from load-more gives 20.
                            if(type == 1){
                                mTopicList.clear();
                            }
                            if (data.getTopics() != null && data.getTopics().length > 0) {
                                // The fixed-size list from Arrays.asList is only used as a source;
                                // addAll copies its elements into mTopicList.
                                List<TopicModel> list = Arrays.asList(data.getTopics());
                                mTopicList.addAll(list);
                            }
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
    }
}
