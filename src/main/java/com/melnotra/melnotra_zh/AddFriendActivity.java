/*
 * Searches users by a typed key and shows the results in a paged list, where tapping a row opens
 * that user's info screen. onCreate binds the views, attaches an adapter to a shared list and then
 * registers listeners. The keyboard's search action resets to page 1, clears the list and fetches.
 * Scrolling to the end fetches the next page while page is below totalPage. Each successful
 * response appends users to mSearchList, which the adapter reads directly, and updates totalPage;
 * a failed next-page request rolls page back.
 */
package com.melnotra.melnotra_zh;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.adapter.SearchFriendAdapter;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.UserSearchModel;
import com.melnotra.melnotra_zh.utils.IntentUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.SoftKeyboardUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddFriendActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mTitleBack;
    private TextView mTitleName;
    private LinearLayout mLayoutSearch;
    private ImageView mImgSearch;
    private EditText mEditSearch;
    private TextView mTxtCancel;
    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mRecycler;
    private RetrofitRequest baseRequest;

    /**
     * Trimmed query taken when the search action fires; load-more reuses it, so editing the text
     * without pressing search does not change what later pages fetch. While empty, userSearch
     * sends no request.
     */
    private String key = "";
    private LinearLayoutManager mLayoutManager;
    /**
     * One-based number of the page last requested. totalPage starts at 1, so load-more fetches
     * nothing before a search succeeds.
     */
    private int page = 1;
    private int totalPage = 1;
    private SearchFriendAdapter mAdapter;
    /**
     * The same list instance is handed to the adapter and mutated in place, so replacing it would
     * leave the adapter showing a stale list.
     */
    private List<UserSearchModel.User> mSearchList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        // initView must run first because init and setListener use the bound views, and init must
        // precede setListener, which registers on mAdapter.
        initView();
        init();
        setListener();
    }

    private void initView() {
        mTitleBack = (ImageView) findViewById(R.id.title_img_back);
        mTitleName = (TextView) findViewById(R.id.title_txt_name);
        mLayoutSearch = (LinearLayout) findViewById(R.id.add_layout_search);
        mImgSearch = (ImageView) findViewById(R.id.add_img_search);
        mEditSearch = (EditText) findViewById(R.id.add_edit_search);
        mTxtCancel = (TextView) findViewById(R.id.add_txt_cancel);
        mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.add_refreshLayout);
        mRecycler = (RecyclerView) findViewById(R.id.add_recycler);

        LanguageUtil.setText(this, mTitleName, "searchUser");
        LanguageUtil.setHint(this, mEditSearch, "nicknameOrID");
        LanguageUtil.setText(this, mTxtCancel, "cancel");

    }

    private void init() {
        baseRequest = new RetrofitRequest();

        // Only load-more is active; new searches start from the keyboard action instead of
        // pull-to-refresh.
        mRefreshLayout.setEnableRefresh(false);

        mLayoutManager = new LinearLayoutManager(this);
        mRecycler.setLayoutManager(mLayoutManager);
        mSearchList = new ArrayList<>();
        mAdapter = new SearchFriendAdapter(this, mSearchList);
        mRecycler.setAdapter(mAdapter);
    }

    private void setListener() {
        mTitleBack.setOnClickListener(this);
        mTxtCancel.setOnClickListener(this);


        mEditSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    mImgSearch.setImageResource(R.mipmap.ic_community_search_focus);
                } else {
                    mImgSearch.setImageResource(R.mipmap.ic_community_search);
                }
            }
        });

        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false for other actions leaves
                // them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    key = mEditSearch.getText().toString().trim();
                    // Resetting page and clearing the list before fetching keeps results of a new
                    // key from being appended to the old ones.
                    page = 1;
                    mSearchList.clear();
                    mAdapter.notifyDataSetChanged();
                    userSearch();
                    LogUtil.e("搜索发送"+key);
                    SoftKeyboardUtil.hideSoftKeyboard(AddFriendActivity.this, v);
                    return true;
                }
                return false;
            }
        });

        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // For example, at page 2 of 3 this requests page 3; at page 3 the indicator is
                // simply stopped after a 1000 ms delay.
                if (page < totalPage) {
                    page++;
                    userSearch();
                } else {
                    mRefreshLayout.finishLoadMore(1000);
                }
            }
        });

        mAdapter.setOnItemClickListener(new SearchFriendAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes mSearchList directly, which matches the adapter's rows
                // because both share the list.
                IntentUtil.startUserInfoActivity(AddFriendActivity.this, mSearchList.get(position).getUserId());
            }
        });
    }

    private void userSearch() {
        // With no key, the load-more indicator still has to be stopped or it would keep spinning.
        if (TextUtils.isEmpty(key)) {
            mRefreshLayout.finishLoadMore();
            return;
        }
        // The token is read from preferences and sent with every search request.
        String token = (String) SharedPreferencesUtil.get(this, "token");
        baseRequest.getApi().userSearch(token, key, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(new Action() {
                    @Override
                    public void run() {
                        mRefreshLayout.finishLoadMore();
                    }
                })
                .subscribe(new RxSubscribe<UserSearchModel>(this, progressDialog, true) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // page was incremented before this request, so stepping back lets the next
                        // load-more retry the same page; page 1 is never lowered.
                        if (page > 1) {
                            page--;
                        }
                    }

                    @Override
                    protected void onSuccess(UserSearchModel userSearchModel) {
                        // Any other success value leaves the list and totalPage unchanged.
                        if (userSearchModel.getSuccess() == 1) {
                            totalPage = userSearchModel.getTotalPage();
                            if (userSearchModel.getUsers() != null) {
                                // Users arrive as an array, wrapped here so they can be appended
                                // to the list.
                                List<UserSearchModel.User> list = Arrays.asList(userSearchModel.getUsers());
                                mSearchList.addAll(list);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_img_back:
                finish();
                break;
            case R.id.add_txt_cancel:
                // Only the text is cleared; the results, key and page stay as they were.
                mEditSearch.setText("");
                break;
        }
    }
}
