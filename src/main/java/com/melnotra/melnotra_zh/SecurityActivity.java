/*
 * Shows links to the password, phone and account-cancellation screens, plus a paged blocklist from
 * the server. Pages load through getUserBlackList, and page tracks the last page that returned
 * users. Checking rows in BlackAdapter reports a count that shows or hides the remove button.
 * Tapping the button sends one remove request per checked user, and each success drops that user
 * and recomputes the button's visibility.
 */
package com.melnotra.melnotra_zh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.adapter.BlackAdapter;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.BlackModel;
import com.melnotra.melnotra_zh.model.BlockModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 账号与安全：修改密码、修改手机号、注销账号，以及黑名单（勾选后移出）
 */
public class SecurityActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTxtRemove;
    private SmartRefreshLayout mRefreshLayout;
    private BlackAdapter mAdapter;
    private final List<BlackModel.User> mList = new ArrayList<>();
    private RetrofitRequest baseRequest;
    /**
     * Last page that returned users; load-more asks for the page after it.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);
        mTxtRemove = findViewById(R.id.security_txt_remove);
        mRefreshLayout = findViewById(R.id.security_refreshLayout);
        LanguageUtil.setText(this, findViewById(R.id.title_txt_name), "accountSecurity");
        LanguageUtil.setText(this, findViewById(R.id.security_txt_password), "resetPassword");
        LanguageUtil.setText(this, findViewById(R.id.security_txt_phone), "changePhone");
        LanguageUtil.setText(this, findViewById(R.id.security_txt_unsubscribe), "accountCancellation");
        LanguageUtil.setText(this, mTxtRemove, "removeFromBlocklist");

        findViewById(R.id.title_img_back).setOnClickListener(this);
        findViewById(R.id.security_txt_password).setOnClickListener(this);
        findViewById(R.id.security_txt_phone).setOnClickListener(this);
        findViewById(R.id.security_txt_unsubscribe).setOnClickListener(this);
        mTxtRemove.setOnClickListener(this);

        baseRequest = new RetrofitRequest();
        RecyclerView recyclerView = findViewById(R.id.security_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new BlackAdapter(this, mList);
        // The adapter reports how many rows are checked; the remove button shows only while at
        // least one is.
        mAdapter.setOnSelectedChangeListener(number -> mTxtRemove.setVisibility(number > 0 ? View.VISIBLE : View.GONE));
        recyclerView.setAdapter(mAdapter);
        // Pull-to-refresh is off; the list grows only through load-more.
        mRefreshLayout.setEnableRefresh(false);
        mRefreshLayout.setOnLoadMoreListener(refreshLayout -> getUserBlackList(page + 1));
        getUserBlackList(1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_img_back:
                finish();
                break;
            case R.id.security_txt_password:
                startActivity(new Intent(this, ResetActivity.class));
                break;
            case R.id.security_txt_phone:
                startActivity(new Intent(this, ResetPhoneActivity.class));
                break;
            case R.id.security_txt_unsubscribe:
                startActivity(new Intent(this, UnsubscribeActivity.class));
                break;
            case R.id.security_txt_remove:
                // One request goes out per checked user, and each result updates the list on its
                // own.
                for (BlackModel.User user : mList) {
                    if (user.getChecked() == 1) {
                        removeUserBlackList(user);
                    }
                }
                break;
        }
    }

    /**
     * 黑名单分页，取到空页即没有更多
     */
    private void getUserBlackList(int tPage) {
        String token = (String) SharedPreferencesUtil.get(this, "token");
        baseRequest.getApi().getUserBlackList(token, tPage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<BlackModel>(this, progressDialog, tPage == 1) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mRefreshLayout.finishLoadMore();
                    }

                    @Override
                    protected void onSuccess(BlackModel blackModel) {
                        // An empty or failed page leaves page unchanged. Example: with page 3, an
                        // empty page 4 keeps page at 3, so the next pull asks for page 4 again.
                        if (blackModel.getSuccess() == 1 && blackModel.getUsers() != null && blackModel.getUsers().length > 0) {
                            page = tPage;
                            if (tPage == 1) {
                                // Page 1 replaces the list instead of appending to it.
                                mList.clear();
                            }
                            mList.addAll(Arrays.asList(blackModel.getUsers()));
                            mAdapter.notifyDataSetChanged();
                        }
                        // Called on every success, with or without data, so the load-more spinner
                        // always stops.
                        mRefreshLayout.finishLoadMore();
                    }
                });
    }

    private void removeUserBlackList(BlackModel.User user) {
        String token = (String) SharedPreferencesUtil.get(this, "token");
        baseRequest.getApi().removeUserBlackList(token, user.getUserId(), 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<BlockModel>(this, progressDialog, true) {
                    @Override
                    protected void onSuccess(BlockModel blockModel) {
                        // The user is removed only when the server confirms they are no longer
                        // blocked.
                        if (blockModel.getSuccess() == 1 && blockModel.getIsBlocked() == 0) {
                            mList.remove(user);
                            mAdapter.notifyDataSetChanged();
                            // Hidden first, then shown again if any remaining user is still
                            // checked. Other removals may still be pending.
                            mTxtRemove.setVisibility(View.GONE);
                            for (BlackModel.User other : mList) {
                                if (other.getChecked() == 1) {
                                    mTxtRemove.setVisibility(View.VISIBLE);
                                }
                            }
                            ToastUtil.showShortToast(SecurityActivity.this, LanguageUtil.getLanguageByKey(SecurityActivity.this, "removed"));
                        }
                    }
                });
    }
}
