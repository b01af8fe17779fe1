/*
 * Lists the users who liked one review, loaded page by page from the server into a pull-to-refresh
 * list. The review id comes from the launching intent. Pulling down or the automatic first refresh
 * reloads from page 1, and pulling up asks for the next page while the server-reported total
 * allows it. Each response sets the shared page counters and either replaces or extends the single
 * list that backs the adapter. Tapping a row opens the signed-in user's own details screen or
 * another user's details screen.
 */
package com.melnotra.melnotra_zh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.adapter.LikeAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.LikeUserModel;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LikeUserActivity extends BaseActivity implements View.OnClickListener {

    private FrameLayout mLayout;
    private ImageView mTitleBack;
    private TextView mTitleName;
    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private LikeAdapter mAdapter;
    /**
     * This list instance is handed to the adapter once and then changed in place, so every change
     * has to be followed by notifyDataSetChanged.
     */
    private List<LikeUserModel.User> mLikeList;

    private RetrofitRequest baseRequest;

    /**
     * Read from the "reviewId" intent extra; it stays 0 when the extra is absent.
     */
    private int reviewId = 0;
    /**
     * Last page number the server reported, not the last one requested; together with totalPage it
     * decides whether load-more issues a request.
     */
    private int page = 1;
    private int totalPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like_user);
        initView();
        // Order matters: init needs the views found by initView, and setListener attaches to
        // mAdapter, which init creates.
        init();
        setListener();
    }

    private void initView() {
        mLayout = findViewById(R.id.like_layout);
        mTitleBack = findViewById(R.id.title_img_back);
        mTitleName = findViewById(R.id.title_txt_name);
        mRefreshLayout = findViewById(R.id.like_refreshLayout);
        mRecyclerView = findViewById(R.id.like_recycler_view);
    }

    private void init() {
        if (getIntent() != null) {
            reviewId = getIntent().getIntExtra("reviewId",0);
        }
        baseRequest=new RetrofitRequest();
        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mLikeList = new ArrayList<>();
        mAdapter = new LikeAdapter(this,mLikeList);
        mRecyclerView.setAdapter(mAdapter);
        // Starts a refresh, whose onRefresh callback loads page 1, so the screen fills without a
        // manual pull.
        mRefreshLayout.autoRefresh();
    }

    private void setListener() {
        mTitleBack.setOnClickListener(this);
        mRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Example: page 2 of totalPage 3 requests page 3; at page 3 of 3 nothing is
                // requested.
                if (page<totalPage) {
                    topicReviewLikeUser(page + 1);
                } else {
                    // No more pages, so the footer is just closed after a 1000 ms delay.
                    mRefreshLayout.finishLoadMore(1000);
                }
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                page = 1 ;
                topicReviewLikeUser(page);
            }
        });
        mAdapter.setOnItemCLickListener(new LikeAdapter.OnItemCLickListener() {
            @Override
            public void onItemClick(int position) {
                // The id is compared with the signed-in user's only when a user model exists;
                // otherwise every row opens the other-user screen.
                if (MyApplication.getApplication().getmUserModel() != null
                        && mLikeList.get(position).getUserId() == MyApplication.getApplication().getmUserModel().getUserId()) {
                    Intent intent = new Intent(LikeUserActivity.this, PersonalDetailsActivity2.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(LikeUserActivity.this, UserDetailsActivity2.class);
                    intent.putExtra("userId",mLikeList.get(position).getUserId());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * The parameter shadows the page field, so the field is only updated from the server's answer
     * in onSuccess, not when the request is sent.
     */
    private void topicReviewLikeUser(int page) {
        String token = (String) SharedPreferencesUtil.get(this, "token");
        baseRequest.getApi().topicReviewLikeUser(token,reviewId,page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<LikeUserModel>(this,progressDialog,false){
                    @Override
                    public void onComplete() {
                        // Both finish calls run on completion and on error, so whichever indicator
                        // (refresh or load-more) is active stops either way.
                        super.onComplete();
                        mRefreshLayout.finishLoadMore();
                        mRefreshLayout.finishRefresh();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mRefreshLayout.finishLoadMore();
                        mRefreshLayout.finishRefresh();
                    }

                    @Override
                    protected void onSuccess(LikeUserModel model) {
                        try {
                            if (model.getSuccess() == 1) {
                                // Takes the page number from the response, so a later load-more
                                // continues from what the server actually returned.
                                LikeUserActivity.this.page = model.getPage();
                                totalPage = model.getTotalPage();
                                // Page 1 (or less) replaces the list; higher pages append, e.g.
                                // page 2 adds its users after those of page 1.
                                if (LikeUserActivity.this.page<=1) {
                                    mLikeList.clear();
                                }
                                if (model.getUsers() != null) {
                                    // The server sends an array; a null array leaves the list as
                                    // it was, including the cleared state after a page-1 reply.
                                    List<LikeUserModel.User> userList = Arrays.asList(model.getUsers());
                                    mLikeList.addAll(userList);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The back arrow is the only view registered with this listener.
        switch (v.getId()) {
            case R.id.title_img_back:
                finish();
        }
    }
}
