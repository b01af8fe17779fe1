/*
 * Shows a paged, pull-to-refresh list of play modes of type "top", fetched from the server only
 * once the fragment is lazily loaded. onCreateView inflates the layout and finds the two views,
 * but the request object, adapter and refresh listener are only created in lazyLoad, which then
 * asks the refresh layout to refresh automatically. A refresh clears the paging cursor and asks
 * for the first page, while load-more resends the cursor the server returned last time. Filter and
 * sort values passed to the public onRefresh are kept in fields and sent with every later request.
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

public class ModeTopFragment extends LazyLoadFragment {

    private BaseActivity baseActivity;
    private RetrofitRequest baseRequest;
    private LinearLayoutManager mLayoutManager;
    private List<PlayModeModel> mList;
    private PlayModeAdapter mAdapter;

    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mRefreshLayout;

    private String mRequestType = "top";
    /**
     * Paging cursor: empty means start from the first page, and each successful response replaces
     * it with the request id it carries.
     */
    private String mRequestId;

    /**
     * Filter and sort defaults sent with requests until onRefresh replaces them.
     */
    private int mFilterOnlyThisProduct = 0;
    private String mFilterModeNmae = null;
    private String mFilterModeTime = null;
    private int mFilterModeSpeed = 100;
    private String mFilterModePlayCount = null;
    private String mFilterPublishDate = null;
    private String mSortModeTime = null;
    private String mSortPlayCount = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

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
        mList = new ArrayList<PlayModeModel>();
        mAdapter = new PlayModeAdapter(baseActivity, mList, mRequestType);
        mRecyclerView.setAdapter(mAdapter);
        
        mRefreshLayout.autoRefresh();
    }

    private void setListener() {

        mRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {

                // Sends 0 together with the last stored cursor, so the server is asked to continue
                // after the items already shown.
                playModeList(mRequestType, 0, mRequestId);
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Clearing the cursor here is what makes onSuccess empty the list before adding
                // the new page.
                mRequestId = "";
                playModeList(mRequestType, 1, mRequestId);
            }
        });
    }

    public void onRefresh(int filterOnlyThisProduct, String filterModeNmae, String filterModeTime, int filterModeSpeed,
                          String filterModePlayCount, String filterPublishDate, String sortModeTime, String sortPlayCount) {

        mSortModeTime = sortModeTime;
        mSortPlayCount = sortPlayCount;
        mFilterOnlyThisProduct = filterOnlyThisProduct;
        mFilterModeNmae = filterModeNmae;
        mFilterModeTime = filterModeTime;
        mFilterModeSpeed = filterModeSpeed;
        mFilterModePlayCount = filterModePlayCount;
        mFilterPublishDate = filterPublishDate;

        // isLoad comes from LazyLoadFragment; before the first lazy load only the fields are
        // stored, and the automatic refresh in init then sends them.
        if (isLoad && mRefreshLayout != null) mRefreshLayout.autoRefresh();
    }

    private void playModeList(String type, final int autoRefresh, final String requestId) {

        // The token is read from shared preferences and cast to String for the request.
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        String imei = MyApplication.getApplication().getDeviceCode();
        baseRequest.getApi()
                .playModeList(token, type, imei, autoRefresh, requestId,
                        mSortModeTime, mSortPlayCount, mFilterOnlyThisProduct, mFilterModeNmae,
                        mFilterModeTime, mFilterModeSpeed, mFilterModePlayCount, mFilterPublishDate)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<PlayModeListModel>(baseActivity, baseActivity.progressDialog, false) {
                    // Either a refresh or a load-more may be in progress, so both indicators are
                    // stopped on failure as well as on completion.
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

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

                        // Any success value other than 1 leaves the list and the cursor unchanged.
                        if (playModeListModel.getSuccess() == 1) {
                            // requestId is the cursor captured when this request was sent, not the
                            // current field. For example, a refresh sends "", clears the list,
                            // shows the page and stores the returned cursor, say "abc"; the next
                            // load-more sends "abc", and its page is appended.
                            if (TextUtils.isEmpty(requestId)) {
                                mList.clear();
                                mAdapter.notifyDataSetChanged();
                            }
                            mRequestId = playModeListModel.getRequestId();
                            // The returned array is wrapped as a list and appended after any items
                            // already shown.
                            List<PlayModeModel> firstChatModelList = Arrays.asList(playModeListModel.getPlayModes());
                            mList.addAll(firstChatModelList);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }
}
