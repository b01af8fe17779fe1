/*
 * Shows a paged list of play modes, either the signed-in user's own or those of the user whose ID
 * was given, and reports the server's total count to an optional listener. onCreateView builds the
 * views, creates the adapter over mList and sends the first request, and both load-more and
 * refresh go back through playModeList. Paging uses a cursor: each successful response stores a
 * request ID in mRequestId, and the next load-more sends it back with page type 0. An empty ID
 * with page type 1 starts over and clears the list. mRequestType picks the list kind for both the
 * adapter and the request.
 */
package com.melnotra.melnotra_zh.fragment;

import android.content.Intent;
import android.os.Bundle;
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
import com.melnotra.melnotra_zh.adapter.PlayModeAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.PlayModeListModel;
import com.melnotra.melnotra_zh.model.PlayModeModel;
import com.melnotra.melnotra_zh.utils.LogUtil;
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
 * 我(为他人)的模式
 */
public class PersonalMModeFragment extends Fragment {
    private BaseActivity baseActivity;
    private RetrofitRequest baseRequest;
    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;

    private List<PlayModeModel> mList;
    private PlayModeAdapter mAdapter;

    private String userId;//用户ID
    /**
     * Cursor from the last successful response; empty means the next request starts from the first
     * page.
     */
    private String mRequestId;//翻页请求ID
    /**
     * Either "my" or "userMy"; the adapter receives it as is, while playModeList sends "my" to the
     * server in both cases.
     */
    private String mRequestType = "my";
    private OnItemCountChangeListener mListener;

    public PersonalMModeFragment() {
            mRequestType = "my";
    }

    /**
     * Also stores the ID in the arguments, so onCreate can restore it and the "userMy" type when
     * the system recreates the fragment through the no-arg constructor.
     */
    public PersonalMModeFragment(String userId) {
            this.userId = userId;
            mRequestType = "userMy";
            Bundle arguments = new Bundle();
            arguments.putString("userId", userId);
            setArguments(arguments);
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Supplies the context, the token lookup and the progress dialog; playModeList does
        // nothing while it is null.
        baseActivity = (BaseActivity) getActivity();
        //系统重建时由无参构造创建，从参数恢复用户ID
        if (getArguments() != null) {
            userId = getArguments().getString("userId");
            mRequestType = "userMy";
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal_m_mode, null);
        initView(view);
        init();
        setListener();
        return view;
    }

    private void initView(View mView) {
        mRefreshLayout = mView.findViewById(R.id.personal_m_mode_refreshLayout);
        mRecyclerView = mView.findViewById(R.id.personal_m_mode_recycler_view);
    }

    private void init() {
        baseRequest = new RetrofitRequest();

        //默认关闭刷新功能
        mRefreshLayout.setEnableRefresh(false);

        mLayoutManager = new LinearLayoutManager(baseActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mList = new ArrayList<>();
        // The adapter reads mList directly, so later changes to mList only show after
        // notifyDataSetChanged is called.
        mAdapter = new PlayModeAdapter(baseActivity, mList, mRequestType, true);
        mRecyclerView.setAdapter(mAdapter);
        // An empty cursor with page type 1 asks for the first page, and onSuccess sees the empty
        // ID and clears mList before appending.
        mRequestId = "";
        playModeList(mRequestType, 1, mRequestId);
    }

    private void setListener() {
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // With items already shown, this asks for the next page by the stored cursor; with
                // none, it restarts from the first page as init does.
                if (mList.size() > 0) {
                    playModeList(mRequestType, 0, mRequestId);
                } else {
                    mRequestId = "";
                    playModeList(mRequestType, 1, mRequestId);
                }
            }
        });
    }

    /**
     * 下拉刷新
     */
    public void onRefresh() {
        mRequestId = "";
        playModeList(mRequestType, 1, mRequestId);
    }


    private void playModeList(String listType, int pageType, String requestId) {
        // Only the local copy is mapped, so mRequestType keeps "userMy" for the adapter while the
        // server gets "my", with userId telling the two cases apart.
        if ("userMy".equals(listType)) {
            listType = "my";
        }
        if (baseActivity == null) {
            return;
        }
        // The stored login token and the application's device code are sent with every request.
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        String deviceCode = MyApplication.getApplication().getDeviceCode();
        baseRequest.getApi().playModeList(token, listType, userId, deviceCode, pageType, requestId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<PlayModeListModel>(baseActivity, baseActivity.progressDialog, false) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // The error path and the completion path both end the load-more animation
                        // and close the adapter's more popup.
                        mRefreshLayout.finishLoadMore();
                        if (mAdapter != null) {
                            mAdapter.dissMorePopup();
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        mRefreshLayout.finishLoadMore();
                        if (mAdapter != null) {
                            mAdapter.dissMorePopup();
                        }
                    }

                    @Override
                    protected void onSuccess(PlayModeListModel mModel) {
                        if (mModel.getSuccess() == 1) {
                            // requestId is the cursor this call sent, not the field; an empty one
                            // marks a first-page load, so the old items are dropped before the new
                            // ones are added.
                            if (TextUtils.isEmpty(requestId)) {
                                mList.clear();
                                mAdapter.notifyDataSetChanged();
                            }

                            // Saved before the items are appended, so the next load-more continues
                            // from this response.
                            mRequestId = mModel.getRequestId();
                            List<PlayModeModel> list = Arrays.asList(mModel.getPlayModes());
                            mList.addAll(list);

                            //统计新建数量
                            if (mListener != null) {
                                // The total is passed on as the server returns it, as a string.
                                mListener.getItemCount(mModel.getTotalCount());
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * mRefreshLayout is only set once onCreateView has run, so before that this call does nothing.
     */
    public void refreshData() {
        if (mRefreshLayout != null) {
            onRefresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e("创建模式界面返回requestCode：" + requestCode + ", resultCode:" + resultCode);
        // Only a result whose request code and result code are both 17 reloads the list from the
        // first page.
        if (requestCode == 17) {
            if (resultCode == 17) {
                onRefresh();//刷新数据
            }
        }
    }

    public void setmListener(OnItemCountChangeListener mListener) {
        this.mListener = mListener;
    }

    public interface OnItemCountChangeListener {
        void getItemCount(String total);
    }
}
