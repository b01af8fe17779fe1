/*
 * Shows a paged list of the users that the stored token's owner follows, and lets each row toggle
 * following. It follows the same lifecycle as the fans screen: lazyLoad runs init, which sets up
 * the request object, the database and the adapter over mFocusList, and then setListener. Unlike
 * the fans screen, load-more asks for page + 1 without touching the field, and only a successful
 * response moves page forward. Every user returned is marked as followed before it is listed. The
 * list total is written to the cached user's focus count and broadcast.
 */
package com.melnotra.melnotra_zh.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.FocusAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.db.DatabaseHelper;
import com.melnotra.melnotra_zh.dialog.NetErrorDialog;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.FansFocusModel;
import com.melnotra.melnotra_zh.model.FollowModel;
import com.melnotra.melnotra_zh.utils.IntentUtil;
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

/**
 * User 关注
 */

public class PersonalFocusFragment extends LazyLoadFragment {

    /**
     * Host activity from onCreate; it supplies the context and the progressDialog used by both
     * subscribers.
     */
    private BaseActivity baseActivity;
    private FrameLayout mLayout;
    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private RetrofitRequest baseRequest;
    private LinearLayoutManager mLinearLayoutManager;
    private FocusAdapter mAdapter;
    /**
     * Backing list handed to FocusAdapter in init; later loads clear and extend it in place, so
     * the adapter keeps drawing from the same object.
     */
    private List<FansFocusModel.User> mFocusList;

    /**
     * page is written only from responses (and reset to 1 by a refresh), so a failed load-more
     * needs no rollback.
     */
    private int page = 1;
    private int totalPage = 1;

    //数据库
    private SQLiteDatabase dbWrite;
    /**
     * Null until init runs, hence the checks in closeDB.
     */
    private DatabaseHelper dbHepler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database opened in init, if lazyLoad ever ran.
        closeDB();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal_focus, null);
        initView(view);
        return view;
    }

    @Override
    protected void lazyLoad() {
        // Order matters: setListener uses mAdapter, which only exists once init has run.
        init();

        setListener();
    }

    private void initView(View view) {
        mLayout = view.findViewById(R.id.focus_layout);
        mRefreshLayout = view.findViewById(R.id.focus_refreshLayout);
        mRecyclerView = view.findViewById(R.id.focus_recycler_view);
    }

    /**
     * 初始化
     */
    private void init() {
        //请求
        baseRequest = new RetrofitRequest();

        //数据库
        dbHepler = new DatabaseHelper(baseActivity);
        // One writable handle serves every page written by insertDBMessageUser until onDestroy.
        dbWrite = dbHepler.getWritableDatabase();

        //region RecyclerView
        mLinearLayoutManager = new LinearLayoutManager(baseActivity);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mFocusList = new ArrayList<>();
        mAdapter = new FocusAdapter(baseActivity, mFocusList);
        mRecyclerView.setAdapter(mAdapter);
        //endregion

        mRefreshLayout.autoRefresh();
    }

    private void setListener() {
        mRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Requests the next page without advancing the field, e.g. page 2 of 4 asks for 3,
                // and page becomes 3 only when the response says so.
                if (page < totalPage) {
                    getFansFocus(page + 1);
                } else {
                    mRefreshLayout.finishLoadMore(1000);
                }
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Resets to the first page; the list is cleared only when a page-1 response
                // arrives.
                page = 1;
                getFansFocus(page);
            }
        });

        //点击查看用户信息
        mAdapter.setOnItemCLickListener(new FocusAdapter.OnItemCLickListener() {
            @Override
            public void onItemClick(int position) {
                IntentUtil.startUserInfoActivity(baseActivity, mFocusList.get(position).getUserId());
            }
        });

        //点击关注
        mAdapter.setOnItemFollowClickListener(new FocusAdapter.OnItemFollowClickListener() {
            @Override
            public void onItemFollow(int position) {
                // position indexes mFocusList, the list the adapter draws from.
                follow(position);
            }
        });
    }

    /**
     * 列表
     */
    private void getFansFocus(int page) {
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        // The "focus" type picks the followed-users list from the endpoint also used for fans;
        // callbacks run on the main thread.
        baseRequest.getApi().getFansFocus(token, "focus", page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<FansFocusModel>(baseActivity, baseActivity.progressDialog, false) {

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        mRefreshLayout.finishRefresh();
                        mRefreshLayout.finishLoadMore();
                        NetErrorDialog.dissErrorDialog(baseActivity, mLayout);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mRefreshLayout.finishRefresh();
                        mRefreshLayout.finishLoadMore();
                        // page is the parameter here, so only a failed first page shows the error
                        // view with its retry; a failed later page keeps the rows already shown.
                        if (page == 1) {
                            NetErrorDialog.showErrorDialog(baseActivity, mLayout, new NetErrorDialog.OnResetClickListener() {
                                @Override
                                public void onResetClick() {
                                    mRefreshLayout.autoRefresh();
                                }
                            });
                        }
                    }

                    @Override
                    protected void onSuccess(FansFocusModel response) {
                        // Unlike the fans screen this body is not wrapped in a try, so an
                        // exception thrown here reaches the subscriber.
                        if (response.getSuccess() == 1) {


                            // The response's page and page count drive the next onLoadMore check.
                            PersonalFocusFragment.this.page = response.getPage();
                            PersonalFocusFragment.this.totalPage = response.getTotalPage();

                            //页面刷新所需要的关注总数
                            int total = response.getTotalCount();

                            // A page-1 response replaces the list; any later page is appended.
                            if (PersonalFocusFragment.this.page <= 1) {
                                mFocusList.clear();
                            }
                            // total is at least the number of users on this page, e.g. totalCount
                            // 2 with 6 users gives 6.
                            if (response.getUsers() != null) {
                                //页面刷新所需要的关注总数
                                if (total < response.getUsers().length)
                                    total = response.getUsers().length;

                                //关注列表中的用户均标记为已关注
                                List<FansFocusModel.User> userList = Arrays.asList(response.getUsers());
                                // Each user is marked as followed before it is added, since this
                                // list holds only users who are followed; follow reads that mark
                                // to choose the next request.
                                for (FansFocusModel.User user : userList) {
                                    user.setFollow(1);
                                    mFocusList.add(user);
                                }

                                insertDBMessageUser(response);
                            }
                            // Full redraw, because the list may have been cleared as well as
                            // extended.
                            mAdapter.notifyDataSetChanged();

                            //更新缓存中的个人信息里关注数量
                            if (MyApplication.getApplication().getmUserModel() != null) {
                                // Here the list total becomes the cached focus count, followed by
                                // the user-info-change broadcast.
                                MyApplication.getApplication().getmUserModel().setFocusCount(total);
                                baseActivity.sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.user.info.change"));
                            }
                        }
                    }
                });
    }

    /**
     * 关注
     */
    private void follow(final Integer position) {
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        // The state sent is the opposite of the row's IsFollow: 0 sends 1 to follow, and any other
        // value sends 0 to unfollow.
        int state = mFocusList.get(position).IsFollow() == 0 ? 1 : 0;
        baseRequest.getApi().follow(token, mFocusList.get(position).getUserId(), state)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<FollowModel>(baseActivity, baseActivity.progressDialog, false) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Error and completion both clear the row's follow status and rebind only
                        // that row with a payload for a partial bind.
                        mFocusList.get(position).setFollowStatus(0);
                        mAdapter.notifyItemChanged(position, "");
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        mFocusList.get(position).setFollowStatus(0);
                        mAdapter.notifyItemChanged(position, "");
                    }

                    @Override
                    protected void onSuccess(FollowModel followModel) {
                        // On success the row stores the follow value the server returned, and the
                        // cached focus count moves up or down by one before a broadcast.
                        if (followModel.getSuccess() == 1) {
                            //当前点击的关注
                            mFocusList.get(position).setFollow(followModel.getFollow());

                            //当前登录用户的 -关注
                            if (followModel.getFollow() == 1) {
                                //关注 OR 取消关注
                                if (MyApplication.getApplication().getmUserModel() != null) {
                                    MyApplication.getApplication().getmUserModel().setFocusCount(MyApplication.getApplication().getmUserModel().getFocusCount() + 1);
                                    baseActivity.sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.user.info.change"));
                                }

                                String followedMsg = LanguageUtil.getLanguageByKey(baseActivity, "followedMsg");
                                ToastUtil.showShortToastCenter(baseActivity, followedMsg);
                            } else {
                                if (MyApplication.getApplication().getmUserModel() != null) {
                                    MyApplication.getApplication().getmUserModel().setFocusCount(MyApplication.getApplication().getmUserModel().getFocusCount() - 1);
                                    baseActivity.sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.user.info.change"));
                                }
                                String unfollowedMsg = LanguageUtil.getLanguageByKey(baseActivity, "unfollowedMsg");
                                ToastUtil.showShortToastCenter(baseActivity, unfollowedMsg);
                            }
                        }
                    }
                });
    }

    //保存列表中的用户信息到数据库
    private void insertDBMessageUser(FansFocusModel response) {
        try {
            // Users are written one by one with replace, so a row that clashes with an existing
            // one overwrites it; an exception stops the loop and is only printed.
            for (int insertUser = 0; insertUser < response.getUsers().length; insertUser++) {
                FansFocusModel.User nearUser = response.getUsers()[insertUser];
                ContentValues nearUserValue = new ContentValues();
                nearUserValue.put("userId", nearUser.getUserId());
                nearUserValue.put("king", nearUser.getKing());
                nearUserValue.put("gradeIcon", nearUser.getGradeIcon());
                nearUserValue.put("name", nearUser.getName());
                nearUserValue.put("gender", nearUser.getGender());
                nearUserValue.put("headIcon", nearUser.getHeadIcon());
                dbWrite.replace(DatabaseHelper.TABLE_MESSAGE_USER, null, nearUserValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //关闭数据库
    private void closeDB() {
        // The database is closed before its helper.
        if (dbWrite != null)
            dbWrite.close();
        if (dbHepler != null)
            dbHepler.close();
    }
}
