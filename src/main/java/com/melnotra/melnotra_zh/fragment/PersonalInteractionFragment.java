/*
 * Shows a paged list of interaction messages in a pull-to-refresh RecyclerView and lets the user
 * follow or unfollow the sender of each item. After lazy loading, init reads the stored last
 * interaction id, builds the adapter over the shared mInteractiveList and starts a refresh. The
 * refresh and load-more listener then drives getMsgInteractive, whose success handler clears the
 * list for page 1 and appends later pages. Follow taps from the adapter go to follow(), which
 * writes the server's follow state into the item, adjusts the global focus count and broadcasts
 * the change. onDestroy stores the first item's id so that the next init can hand it to the
 * adapter.
 */
package com.melnotra.melnotra_zh.fragment;

import android.content.Intent;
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
import com.melnotra.melnotra_zh.adapter.InteractionAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.FollowModel;
import com.melnotra.melnotra_zh.model.InteractiveModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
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

public class PersonalInteractionFragment extends LazyLoadFragment {

    /**
     * Message code checked by mHandler; when it arrives, the list is scrolled by one pixel and
     * straight back, so it goes through a scroll pass with no net movement.
     */
    public static final int WHAT_NOTIFYDATA = 0x00000001;

    private BaseActivity baseActivity;
    private RetrofitRequest baseRequest;
    private InteractionAdapter mAdapter;

    private LinearLayoutManager mLinearLayoutManager;

    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mRefreshLayout;

    private List<InteractiveModel.Interactive> mInteractiveList = new ArrayList<>();

    /**
     * Interaction id saved by onDestroy in an earlier session, or -1 when nothing is stored; init
     * reads it and passes it to the adapter.
     */
    private int lastInteractionId = -1;

    /**
     * page is the last page requested and totalPage is the count from the last successful reply.
     * Both start at 1, so a load-more before any reply just stops the spinner.
     */
    private int page = 1;
    private int totalPage = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a BaseActivity, otherwise this cast throws; every later
        // request and preference call uses it as the context.
        baseActivity = (BaseActivity) getActivity();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nothing is saved for an empty list. Index 0 is the first item of the page-1 reply, since
        // a refresh clears the list before adding.
        if (mInteractiveList != null && mInteractiveList.size() > 0) {
            //记录最新的msg_interactive_ id
            SharedPreferencesUtil.put(baseActivity, "LastInteractionId", mInteractiveList.get(0).getId());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params from XML are not resolved
        // against a container.
        View view = inflater.inflate(R.layout.fragment_personal_interaction, null);
        initView(view);
        return view;
    }

    @Override
    protected void lazyLoad() {
        // init must run before setListener, because setListener registers the follow listener on
        // mAdapter, which init creates.
        init();
        setListener();
    }

    @Override
    public void loadData() {
        // mRefreshLayout is null until onCreateView has run, so an early call does nothing instead
        // of throwing.
        if (mRefreshLayout != null)
            mRefreshLayout.autoRefresh();
    }


    private void initView(View view) {
        mRefreshLayout = view.findViewById(R.id.personal_interaction_refreshLayout);
        mRecyclerView = view.findViewById(R.id.personal_interaction_recycler_view);
    }


    private void init() {
        baseRequest = new RetrofitRequest();

        //获取最新的msg_interactive_ id
        lastInteractionId = (int) SharedPreferencesUtil.get(baseActivity, "LastInteractionId", -1);

        mLinearLayoutManager = new LinearLayoutManager(baseActivity);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        mAdapter = new InteractionAdapter(baseActivity, mInteractiveList, lastInteractionId);
        mRecyclerView.setAdapter(mAdapter);


        mRefreshLayout.autoRefresh();
    }


    private void setListener() {
        mRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // With page 2 and totalPage 3, page becomes 3 and is requested. On the next pull,
                // page 3 is not below 3, so the spinner is only closed after 1000 ms.
                if (page < totalPage) {
                    page++;
                    getMsgInteractive(page);
                } else {
                    mRefreshLayout.finishLoadMore(1000);
                }
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Resetting to 1 makes the reply report page 1, which makes the success handler
                // clear the old items.
                page = 1;
                getMsgInteractive(page);
            }
        });

        mAdapter.setOnItemFollowClickListener(new InteractionAdapter.OnItemFollowClickListener() {
            @Override
            public void onItemFollow(int position) {
                follow(position);
            }
        });
    }


    /**
     * 查询互动消息接口
     *
     * @param page 页数
     */
    private void getMsgInteractive(int page) {
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        baseRequest.getApi()
                .msgInteractive(token, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<InteractiveModel>(baseActivity, null, false) {

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mRefreshLayout.finishRefresh();
                        mRefreshLayout.finishLoadMore();
                        // onLoadMore raised the field before the request, so a failed load rolls
                        // it back. For example, failing on page 3 leaves the field at 2, and the
                        // next pull retries page 3. The parameter shadows the field, hence the
                        // qualified name.
                        if (page > 1) {
                            PersonalInteractionFragment.this.page = page - 1;
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // The same subscriber serves both refresh and load-more, so both
                        // indicators are closed whichever one started the request.
                        mRefreshLayout.finishRefresh();
                        mRefreshLayout.finishLoadMore();
                    }

                    @Override
                    protected void onSuccess(InteractiveModel t) {
                        if (t.getSuccess() == 1) {
                            //刷新
                            if (t.getPage() == 1) {
                                mInteractiveList.clear();
                            }

                            totalPage = t.getTotalPage();

                            //加载
                            if (t.getInteractive() != null) {
                                // Arrays.asList only wraps the array; addAll copies its elements
                                // into the mutable list the adapter already holds, so notifying is
                                // enough to show them.
                                List<InteractiveModel.Interactive> list = Arrays.asList(t.getInteractive());
                                mInteractiveList.addAll(list);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * 关注
     * 取消关注
     *
     * @param position 列表位置
     */
    private void follow(Integer position) {
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        // A followed value of 0 requests a follow (1); any other value requests an unfollow (0).
        int status = mInteractiveList.get(position).getFollowed() == 0 ? 1 : 0;
        baseRequest.getApi()
                .follow(token, mInteractiveList.get(position).getUserId(), status)
                .subscribeOn(Schedulers.io())//执行在子线程
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<FollowModel>(baseActivity, baseActivity.progressDialog, false) {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // Rebinding with a payload on both completion and error refreshes only
                        // this row, so it reflects whatever state the item holds after the
                        // request.
                        mAdapter.notifyItemChanged(position, "");
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mAdapter.notifyItemChanged(position, "");
                    }

                    @Override
                    protected void onSuccess(FollowModel t) {
                        if (t.getSuccess() == 1) {
                            //刷新UI
                            mInteractiveList.get(position).setFollowed(t.getFollow());
                            mInteractiveList.get(position).setStatus(0);

                            if (t.getFollow() == 1) {
                                // The focus count is changed, and the broadcast sent, only when a
                                // user model is loaded; the toast is shown either way.
                                if (MyApplication.getApplication().getmUserModel() != null) {
                                    MyApplication.getApplication().getmUserModel().setFocusCount(MyApplication.getApplication().getmUserModel().getFocusCount() + 1);
                                    //发送关注数变化的广播
                                    baseActivity.sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.user.info.change"));
                                }

                                String msg = LanguageUtil.getLanguageByKey(baseActivity, "followedMsg");
                                ToastUtil.showShortToastCenter(baseActivity, msg);
                            } else {
                                if (MyApplication.getApplication().getmUserModel() != null) {
                                    MyApplication.getApplication().getmUserModel().setFocusCount(MyApplication.getApplication().getmUserModel().getFocusCount() - 1);
                                    //发送关注数变化的广播
                                    baseActivity.sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.user.info.change"));
                                }

                                String msg = LanguageUtil.getLanguageByKey(baseActivity, "unfollowedMsg");
                                ToastUtil.showShortToastCenter(baseActivity, msg);
                            }
                        }
                    }
                });

    }


    /**
     * Built without an explicit Looper, so it runs on the thread that created the fragment.
     * Returning false lets the Handler's own handleMessage run after this callback.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == WHAT_NOTIFYDATA) {
                if (mRecyclerView != null) {
                    mRecyclerView.scrollBy(0, 1);
                    mRecyclerView.scrollBy(0, -1);
                }
            }
            return false;
        }
    });

}
