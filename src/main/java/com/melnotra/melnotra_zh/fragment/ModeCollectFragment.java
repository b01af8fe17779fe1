/*
 * Shows the user's collected play modes in a refresh and load-more list. View creation only binds
 * the views; the adapter, request object and listener are created in lazyLoad, which then starts
 * an automatic refresh. A refresh sends flag 1 with an empty request id and replaces the list.
 * Load-more sends flag 0 with the id returned by the previous response and appends to the list.
 * onRefresh(...) stores filter and sort values that every later request sends, and starts a new
 * refresh only after the first load has run.
 */
package com.melnotra.melnotra_zh.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.PlayModeAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.PlayModeListModel;
import com.melnotra.melnotra_zh.model.PlayModeModel;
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
 * 收藏的模式列表
 */
public class ModeCollectFragment extends LazyLoadFragment {

    private BaseActivity baseActivity;
    private RetrofitRequest baseRequest;

    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private PlayModeAdapter mAdapter;
    private List<PlayModeModel> mList;

    /**
     * Fixed list type, passed to both the adapter and the API call.
     */
    private String mRequestType = "collect";
    /**
     * Paging id from the last response; it is sent back on load-more and cleared on refresh.
     */
    private String mRequestId;

    private int mFilterOnlyThisProduct = 0;  // 只看当前机型
    private String mFilterModeNmae = null;   // 模式名称
    private String mFilterModeTime = null;   // 模式时长
    /**
     * Speed filter sent with every request until onRefresh(...) changes it.
     */
    private int mFilterModeSpeed = 100;      // 模式速度
    private String mFilterModePlayCount = null;  // 模式播放次数
    private String mFilterPublishDate = null;    // 模式发布时间
    private String mSortModeTime = null;     // 模式时长 排序
    private String mSortPlayCount = null;    // 播放次数 排序

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        // Only the views are bound here; everything else waits for lazyLoad.
        View view = inflater.inflate(R.layout.fragment_mode_top, null);
        initView(view);
        return view;
    }

    @Override
    protected void lazyLoad() {
        init();
        setListener();
    }

    private void initView(View view) {
        mRefreshLayout = (SmartRefreshLayout) view.findViewById(R.id.mode_top_refreshLayout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.mode_top_recycler_view);
    }

    private void init() {
        baseRequest = new RetrofitRequest();
        mLayoutManager = new LinearLayoutManager(baseActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mList = new ArrayList<>();
        mAdapter = new PlayModeAdapter(baseActivity, mList, mRequestType);
        mRecyclerView.setAdapter(mAdapter);
        // Starts a refresh that shows the refresh animation.
        mRefreshLayout.autoRefresh();
    }

    private void setListener() {
        mRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Flag 0 with the stored id asks for the next batch, which onSuccess appends.
                playModeList(mRequestType, 0, mRequestId);
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // An empty id makes onSuccess clear the list before adding the first batch.
                mRequestId = "";
                playModeList(mRequestType, 1, mRequestId);
            }
        });
    }

    /**
     * 刷新
     * @param filterOnlyThisProduct  只看当前机型
     * @param filterModeNmae         模式名称
     * @param filterModeTime         模式时长
     * @param filterModeSpeed        模式速度
     * @param filterModePlayCount    模式播放次数
     * @param filterPublishDate      模式发布时间
     * @param sortModeTime           模式时长 排序
     * @param sortPlayCount          播放次数 排序
     */
    public void onRefresh(int filterOnlyThisProduct, String filterModeNmae, String filterModeTime,
                          int filterModeSpeed, String filterModePlayCount, String filterPublishDate,
                          String sortModeTime, String sortPlayCount) {
        this.mSortModeTime = sortModeTime;
        this.mSortPlayCount = sortPlayCount;
        this.mFilterOnlyThisProduct = filterOnlyThisProduct;
        this.mFilterModeNmae = filterModeNmae;
        this.mFilterModeTime = filterModeTime;
        this.mFilterModeSpeed = filterModeSpeed;
        this.mFilterModePlayCount = filterModePlayCount;
        this.mFilterPublishDate = filterPublishDate;

        // Fragment初始化后刷新
        if (isLoad) {
            if (mRefreshLayout != null) {
                mRefreshLayout.autoRefresh();
            }
        }
    }

    private void playModeList(String type, int refreshFlag, String requestId) {
        // 请求参数
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        // Sent with each request together with the stored sort and filter fields.
        String deviceCode = MyApplication.getApplication().getDeviceCode();

        // rx网络请求方法
        baseRequest.getApi()
                .playModeList(token, type, deviceCode, refreshFlag, requestId, mSortModeTime, mSortPlayCount, mFilterOnlyThisProduct, mFilterModeNmae,
                        mFilterModeTime, mFilterModeSpeed, mFilterModePlayCount, mFilterPublishDate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<PlayModeListModel>(baseActivity, baseActivity.progressDialog, false) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Both indicators are finished on error or completion, because the same
                        // method serves refresh and load-more.
                        mRefreshLayout.finishRefresh();
                        mRefreshLayout.finishLoadMore();
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        mRefreshLayout.finishRefresh();
                        mRefreshLayout.finishLoadMore();
                    }

                    @Override
                    protected void onSuccess(PlayModeListModel model) {
                        if (model.getSuccess() == 1) {
                            // Tests the id this call was made with, not the field. For example, a
                            // refresh made with "" clears the list, and a later load-more made
                            // with the returned id appends to it.
                            if (TextUtils.isEmpty(requestId)) {
                                mList.clear();
                                mAdapter.notifyDataSetChanged();
                            }
                            // Saved for the next load-more request.
                            mRequestId = model.getRequestId();
                            List<PlayModeModel> mListModel = Arrays.asList(model.getPlayModes());
                            mList.addAll(mListModel);
                            // The adapter shares mList, so notifying after addAll shows the new
                            // rows.
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }
}
