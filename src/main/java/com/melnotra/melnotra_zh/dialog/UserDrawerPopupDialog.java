/*
 * Shows a bottom sheet, capped at 80% of screen height, that lists socket users in a recycler view
 * under a localized title. On creation it finds its views, installs an adapter over the given list
 * (or an empty one) and opens a loading popup. A later setUserList call swaps in an adapter over
 * the new list and dismisses that popup after 300 ms. The item click listener is kept in a field
 * so setUserList can attach it to the adapter it builds.
 */
package com.melnotra.melnotra_zh.dialog;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.LineUserAdapter;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.model.socket.SocketUserModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.view.SlideRecyclerView;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.core.BottomPopupView;
import com.lxj.xpopup.util.XPopupUtils;

import java.util.ArrayList;
import java.util.List;

public class UserDrawerPopupDialog extends BottomPopupView {

    private Context mContext;
    private TextView mTitleName;
    private SlideRecyclerView mRecyclerUser;
    private LinearLayoutManager mLayoutManager;
    private LineUserAdapter mAdapter;
    private List<SocketUserModel> mList;

    private String mTitleId;
    private BasePopupView loadPopupView;
    private RetrofitRequest baseRequest;
    /**
     * Passed unchanged to each LineUserAdapter created here; the first constructor sets it to 0.
     */
    private int mHallUserFlag;
    private LineUserAdapter.OnItemClickListener mOnItemClickListener;

    /**
     * Leaves the title id and list null; initData then substitutes an empty list.
     */
    public UserDrawerPopupDialog(Context context) {
        super(context);
        mHallUserFlag = 0;
        this.mContext = context;
    }

    public UserDrawerPopupDialog(Context context, String titleid, int hallUserFlag) {
        super(context);
        this.mContext = context;
        this.mTitleId = titleid;
        this.mHallUserFlag = hallUserFlag;
    }

    public UserDrawerPopupDialog(Context context, List<SocketUserModel> mList, String titleid, int hallUserFlag) {
        super(context);
        this.mContext = context;
        this.mList = mList;
        this.mTitleId = titleid;
        this.mHallUserFlag = hallUserFlag;
    }

    /**
     * Expects onCreate to have run, because mRecyclerUser is only assigned in initView. The
     * dismissal is skipped if the loading popup was never shown.
     */
    public void setUserList(List<SocketUserModel> list) {
        if (loadPopupView != null) {
            loadPopupView.delayDismiss(300);
        }
        this.mList = list;
        // 适配器拿的是 initData 里的空列表，换成新列表的适配器，并接上点击监听
        mAdapter = new LineUserAdapter(mContext, mList, mHallUserFlag);
        mAdapter.setOnItemClickListener(mOnItemClickListener);
        mRecyclerUser.setAdapter(mAdapter);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_drawer_user;
    }

    @Override
    protected int getMaxHeight() {
        // For a 2000 px screen this gives a 1600 px cap; the cast drops any fraction.
        return (int) (XPopupUtils.getScreenHeight(getContext()) * .8f);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // Order matters: initData uses mRecyclerUser, which initView looks up.
        initView();
        initData();
        setListener();
    }

    private void initView() {
        mTitleName = findViewById(R.id.title_txt_name);
        mRecyclerUser = findViewById(R.id.dialog_drawer_recycler_user);
        LanguageUtil.setText(mContext, mTitleName, mTitleId);
    }

    private void initData() {
        baseRequest = new RetrofitRequest();
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerUser.setLayoutManager(mLayoutManager);

        // Covers the constructors that take no list or receive null, so the adapter never gets a
        // null list.
        if (mList == null) {
            mList = new ArrayList<>();
        }
        mAdapter = new LineUserAdapter(mContext, mList, mHallUserFlag);
        mRecyclerUser.setAdapter(mAdapter);

        // The loading popup stays open until setUserList dismisses it.
        String text = LanguageUtil.getLanguageByKey(getContext(), "isLoading");
        loadPopupView = (new XPopup.Builder(getContext()).asLoading(text)).show();
    }

    /**
     * Applied right away only if an adapter already exists.
     */
    public void setOnItemClickListener(LineUserAdapter.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
        if (mAdapter != null) {
            mAdapter.setOnItemClickListener(onItemClickListener);
        }
    }

    private void setListener() {

    }

}
