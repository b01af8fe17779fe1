/*
 * Shows a paged list of the user's friends fetched from a remote API. It caches each received user
 * in a local SQLite table and pushes the friend count into the app-wide user model. onCreate binds
 * the views. init then creates the request object, opens a writable database, binds the shared
 * list to the adapter and starts a refresh, while setListener connects refresh and load-more to
 * getFansFocus. Each successful response overwrites page and totalPage, which the load-more
 * handler reads to decide whether another page exists. The database opened in init stays open
 * until onDestroy closes it.
 */
package com.melnotra.melnotra_zh;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.adapter.FansAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.db.DatabaseHelper;
import com.melnotra.melnotra_zh.dialog.NetErrorDialog;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.FansFocusModel;
import com.melnotra.melnotra_zh.utils.IntentUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FriendActivity extends BaseActivity implements View.OnClickListener {

    private FrameLayout mLayout;
    private ImageView mTitleBack;
    private TextView mTitleName;
    private ImageView mTitleImgAdd;
    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private List<FansFocusModel.User> mFanList;
    private FansAdapter mAdapter;
    /**
     * Holds the page number the server last reported, not the one requested, so a load-more asks
     * for the page after it.
     */
    private int page = 1;
    /**
     * Upper bound for load-more, taken from each response; starting at 1 means no load-more before
     * the first response.
     */
    private int totalPage = 1;
    private RetrofitRequest baseRequest;
    private DatabaseHelper dbHepler;
    /**
     * Opened once in init and reused for every insert in insertDBMessageUser.
     */
    private SQLiteDatabase dbWrite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);
        initView();
        init();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeDB();
    }

    private void initView() {
        mLayout = findViewById(R.id.friend_layout);
        mTitleBack = findViewById(R.id.title_img_back);
        mTitleName = findViewById(R.id.title_txt_name);
        mTitleImgAdd = findViewById(R.id.title_img_add);
        mRefreshLayout = findViewById(R.id.friend_refreshLayout);
        mRecyclerView = findViewById(R.id.friend_recycler_view);

        LanguageUtil.setText(this, mTitleName, "friendCount");
    }

    private void init() {
        baseRequest = new RetrofitRequest();
        dbHepler = new DatabaseHelper(this);
        dbWrite = dbHepler.getWritableDatabase();
        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mFanList = new ArrayList<>();
        mAdapter = new FansAdapter(this, mFanList, false);
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.autoRefresh();
    }

    private void setListener() {
        mTitleBack.setOnClickListener(this);
        mTitleImgAdd.setOnClickListener(this);
        mRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Going back to page 1 makes onSuccess clear the list, because the response will
                // report page 1 or lower.
                page = 1;
                getFansFocus(page);
            }

            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Example: with page 2 and totalPage 3 this requests page 3. Once page equals
                // totalPage, only the load-more animation is ended after 1000 ms and no request is
                // sent.
                if (page < totalPage) {
                    getFansFocus(page + 1);
                } else {
                    mRefreshLayout.finishLoadMore(1000);
                }
            }
        });
        mAdapter.setOnItemCLickListener(new FansAdapter.OnItemCLickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes mFanList, the same list instance the adapter was built
                // with, so it matches the visible row.
                IntentUtil.startUserInfoActivity(FriendActivity.this, mFanList.get(position).getUserId());
            }
        });
    }

    private void getFansFocus(int tPage) {
        // Read on every request; the cast requires the value to have been stored as a String.
        String token = (String) SharedPreferencesUtil.get(this, "token");
        // The call runs on an IO thread and its callbacks on the main thread, so the handlers
        // below can touch views directly.
        baseRequest.getApi().getFansFocus(token, "friend", tPage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<FansFocusModel>(this, progressDialog, false) {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // Both indicators are stopped whatever started the request, since this
                        // callback cannot tell a refresh from a load-more.
                        mRefreshLayout.finishLoadMore();
                        mRefreshLayout.finishRefresh();
                        NetErrorDialog.dissErrorDialog(FriendActivity.this, mLayout);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mRefreshLayout.finishLoadMore();
                        mRefreshLayout.finishRefresh();
                        // Only a first-page failure shows the error overlay. A failed load-more
                        // just stops its spinner and keeps the users already shown. The retry
                        // button goes through autoRefresh and so through onRefresh.
                        if (tPage == 1) {
                            NetErrorDialog.showErrorDialog(FriendActivity.this, mLayout, new NetErrorDialog.OnResetClickListener() {
                                @Override
                                public void onResetClick() {
                                    mRefreshLayout.autoRefresh();
                                }
                            });
                        }
                    }

                    @Override
                    protected void onSuccess(FansFocusModel fansFocusModel) {
                        try {
                            if (fansFocusModel.getSuccess() == 1) {
                                // Taken from the response rather than from tPage, so page and
                                // totalPage always describe the last data received.
                                page = fansFocusModel.getPage();
                                totalPage = fansFocusModel.getTotalPage();
                                int totalCount = fansFocusModel.getTotalCount();
                                // Older entries are dropped only for a first-page response; later
                                // pages are appended.
                                if (page <= 1) {
                                    mFanList.clear();
                                }
                                if (fansFocusModel.getUsers() != null) {
                                    // The count is raised to at least this page's size. For
                                    // example, a totalCount of 0 with 5 users returned becomes 5.
                                    if (totalCount < fansFocusModel.getUsers().length) {
                                        totalCount = fansFocusModel.getUsers().length;
                                    }
                                    List<FansFocusModel.User> list = Arrays.asList(fansFocusModel.getUsers());
                                    mFanList.addAll(list);
                                    // Caches the same users locally, so each received page is
                                    // written to the database as well as shown.
                                    insertDBMessageUser(fansFocusModel);
                                }
                                mAdapter.notifyDataSetChanged();
                                // The count is only pushed when a user model is loaded. The
                                // broadcast lets other screens showing user info pick up the new
                                // count.
                                if (MyApplication.getApplication().getmUserModel() != null) {
                                    MyApplication.getApplication().getmUserModel().setFriendCount(totalCount);
                                    sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.user.info.change"));
                                }
                            }
                        } catch (Exception e) {
                            // Any exception here is printed and ignored, so list changes made
                            // before it stay in place.
                            e.printStackTrace();
                        }
                    }
                });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_img_back:
                finish();
                break;
            case R.id.title_img_add:
                startActivity(new Intent(this, AddFriendActivity.class));
                break;
        }
    }

    /**
     * replace inserts each row after deleting any existing row that conflicts with it on a unique
     * or primary key, so reloading the same users updates their cached fields instead of failing.
     */
    private void insertDBMessageUser(FansFocusModel fansFocusModel) {
        try {
            for (int i = 0; i < fansFocusModel.getUsers().length; i++) {
                FansFocusModel.User user = fansFocusModel.getUsers()[i];
                ContentValues values = new ContentValues();
                values.put("userId", user.getUserId());
                values.put("king", user.getKing());
                values.put("gradeIcon", user.getGradeIcon());
                values.put("name", user.getName());
                values.put("gender", user.getGender());
                values.put("headIcon", user.getHeadIcon());
                dbWrite.replace(DatabaseHelper.TABLE_MESSAGE_USER, null, values);
            }
        } catch (Exception e) {
            // One failure ends the loop, but rows written before it remain.
            e.printStackTrace();
        }
    }

    private void closeDB() {
        // The null checks let closeDB run even if init never opened the database.
        if (dbWrite != null) {
            dbWrite.close();
        }
        if (dbHepler != null) {
            dbHepler.close();
        }
    }
}
