/*
 * Shows a paged list of history play modes that refreshes and grows through a pull-to-refresh
 * layout. Once the view is bound, lazyLoad builds the request object, list and adapter, then wires
 * the refresh and load-more callbacks; a refresh restarts paging with an empty cursor, and
 * load-more passes the cursor returned by the last reply. The public onRefresh stores filter and
 * sort values that every later request sends. Results are kept in mList, which the adapter shares,
 * so the list must be changed on the main thread and followed by a notify call.
 */
package com.melnotra.melnotra_zh.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
 * 模式界面(历史模式界面)
 */
public class ModeHistoryFragment extends LazyLoadFragment {

    private BaseActivity baseActivity;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SmartRefreshLayout mRefreshLayout;
    private RetrofitRequest baseRequest;
    private List<PlayModeModel> mList;
    private PlayModeAdapter mAdapter;
    /**
     * Paging cursor: empty after a refresh, then replaced by the requestId from each successful
     * reply, so load-more resumes where the last page ended.
     */
    private String mRequestId;

    /**
     * Fixed request type, sent with every list call and also passed to the adapter.
     */
    private String mRequestType = "history";
    private String mSortModeTime,mSortPlayCount;
    private int mFilterOnlyThisProduct = 0;
    private String mFilterModeNmae = null, mFilterModeTime = null,mFilterModePlayCount = null,mFilterPublishDate = null;
    /**
     * Filter defaults used until onRefresh supplies values: 0 for the product flag, 100 for speed,
     * and null for the text filters.
     */
    private int mFilterModeSpeed = 100;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for the adapter, the layout manager, preferences lookups and the progress dialog
        // passed to RxSubscribe.
        this.baseActivity = (BaseActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mode_top, null);
        initView(view);
        return view;
    }

    @Override
    protected void lazyLoad() {
        // init must run before setListener only in that this order is fixed here; both need the
        // views bound by initView in onCreateView.
        init();
        setListener();
    }

    private void initView(View view) {
        mRefreshLayout = view.findViewById(R.id.mode_top_refreshLayout);
        mRecyclerView = view.findViewById(R.id.mode_top_recycler_view);
    }

    private void init() {

        baseRequest = new RetrofitRequest();

        mLayoutManager = new LinearLayoutManager(baseActivity);  //设置布局管理器
        mRecyclerView.setLayoutManager(mLayoutManager);

        mList = new ArrayList<>();
        mAdapter = new PlayModeAdapter(baseActivity, mList,mRequestType);
        mRecyclerView.setAdapter(mAdapter);

        mRefreshLayout.autoRefresh();
    }

    private void setListener() {

        mRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Passes 0 with the stored cursor so the server continues from the previous page.
                playModeList(mRequestType,0, mRequestId);
            }

            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Clearing the cursor makes the success handler empty the list before adding the
                // first page.
                mRequestId = "";
                playModeList(mRequestType,1, mRequestId);
            }
        });
    }


    /**
     * Stores the filter and sort values for all later requests; a reload is started only when
     * isLoad is set and the refresh layout has been bound, otherwise the values wait for the next
     * refresh.
     */
    public void onRefresh(int mFilterOnlyThisProduct, String mFilterModeNmae, String mFilterModeTime, int mFilterModeSpeed,String mFilterModePlayCount,String mFilterPublishDate,String mSortModeTime,String mSortPlayCount) {
        this.mSortModeTime = mSortModeTime;
        this.mSortPlayCount = mSortPlayCount;

        this.mFilterOnlyThisProduct = mFilterOnlyThisProduct;
        this.mFilterModeNmae = mFilterModeNmae;
        this.mFilterModeTime = mFilterModeTime;
        this.mFilterModeSpeed = mFilterModeSpeed;
        this.mFilterModePlayCount = mFilterModePlayCount;
        this.mFilterPublishDate = mFilterPublishDate;

        if (isLoad&&mRefreshLayout !=null) {
            mRefreshLayout.autoRefresh();
        }
    }


    /**
     * 历史模式播列表接口
     */
    private void playModeList(String requestType,int boo,String requestId) {
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        String deviceCode = MyApplication.getApplication().getDeviceCode();
        // Runs the network call on the io scheduler and delivers the result on the main thread,
        // where mList and the views can be touched.
        baseRequest.getApi().playModeList(token, requestType, deviceCode,boo,requestId,mSortModeTime,mSortPlayCount,mFilterOnlyThisProduct,mFilterModeNmae,mFilterModeTime,mFilterModeSpeed,mFilterModePlayCount,mFilterPublishDate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<PlayModeListModel>(baseActivity, baseActivity.progressDialog, false) {

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        // Both finish calls run on error and on completion, so whichever gesture
                        // started the request, its spinner stops.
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
                    protected void onSuccess(PlayModeListModel playModeListModel) {
                        // Any other success value leaves the list and cursor unchanged.
                        if (playModeListModel.getSuccess() == 1) {
                            // Tests the cursor captured when this request was sent, not the field,
                            // so a reply is recognised as a first page even if the field changed
                            // meanwhile; an empty or null cursor means a refresh.
                            if (TextUtils.isEmpty(requestId)){
                                mList.clear();
                                mAdapter.notifyDataSetChanged();
                            }
                            mRequestId = playModeListModel.getRequestId();
                            // The reply holds an array, which is wrapped as a list and appended,
                            // so pages accumulate in arrival order.
                            List<PlayModeModel> list = Arrays.asList(playModeListModel.getPlayModes());
                            mList.addAll(list);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

}
