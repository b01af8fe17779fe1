/*
 * Builds a popup of five tabbed pages of play modes, each page a pull-to-refresh list filled from
 * a paged server request. Tapping an entry sends that mode's id over the socket and closes the
 * popup. The constructor inflates the layout once, then builds the tab titles and the pager, whose
 * adapter creates one page per tab. Each page registers its list and adapter in two shared lists
 * indexed by tab position. playModeList writes server results into those lists and keeps each
 * tab's next-page cursor in mRequestIds. Both show methods reuse the same inflated view, and
 * dissPop dismisses the last window created.
 */
package com.melnotra.melnotra_zh.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.model.PlayModeListModel;
import com.melnotra.melnotra_zh.model.PlayModeModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PagerDrawerPopup2 {

    private Context mContext;
    private View viewGroup;

    private CommonPopupWindow popupWindow;
    /**
     * Natural width of the inflated content, measured in initView and used only by showDownPop to
     * place the window to the left of its anchor.
     */
    private int windowWidth;

    private TextView txtTitle;
    private TabLayout tabLayout;
    private ViewPager pager;

    private List<String> titles;

    private RetrofitRequest baseRequest;

    // Same order as the tab titles
    private String[] mRequestTypes = new String[]{"top",
            "new",
            "my",
            "history",
            "collect"};
    /**
     * Paging cursor per tab, starting null. A null or empty value makes the next successful
     * response clear that tab's list before appending, and any non-empty id returned by the server
     * replaces it.
     */
    private String[] mRequestIds = new String[5];

    /**
     * Filled by PAdapter.instantiateItem in page creation order and read back by tab position in
     * playModeList, so index n has to belong to page n.
     */
    private List<ListAdapter> mListAdapters = new ArrayList<>();
    private List<List<PlayModeModel>> mModesList = new ArrayList<>();

    public PagerDrawerPopup2(Context mContext) {
        this.mContext = mContext;

        initView();
        initData();
        setListener();
    }

    private void initView() {
        viewGroup = LayoutInflater.from(mContext).inflate(R.layout.dialog_pager_drawer, null, false);
        txtTitle = viewGroup.findViewById(R.id.txtTitle);
        LanguageUtil.setText(mContext, txtTitle, "playMode");

        tabLayout = viewGroup.findViewById(R.id.tabLayout);
        pager = viewGroup.findViewById(R.id.pager);

        // measure(0, 0) passes UNSPECIFIED for both dimensions, so the measured width is what the
        // content asks for, not a width bounded by a parent.
        viewGroup.measure(0, 0);
        windowWidth = viewGroup.getMeasuredWidth();
    }

    private void initData() {
        baseRequest = new RetrofitRequest();

        /// 播放模式
        titles = new ArrayList<>();
        titles.add(LanguageUtil.getLanguageByKey(mContext, "modeMenuTop"));
        titles.add(LanguageUtil.getLanguageByKey(mContext, "modeMenuNew"));
        titles.add(LanguageUtil.getLanguageByKey(mContext, "modeMenuMy"));
        titles.add(LanguageUtil.getLanguageByKey(mContext, "modeMenuHistory"));
        titles.add(LanguageUtil.getLanguageByKey(mContext, "modeMenuCollect"));

        // A limit equal to the tab count keeps every page alive, so each page is built, and its
        // autoRefresh request sent, once, rather than again when the user swipes back.
        pager.setOffscreenPageLimit(titles.size());
        pager.setAdapter(new PAdapter());
        // Tabs take their text from PAdapter.getPageTitle, so tab order follows the titles list
        // and therefore mRequestTypes.
        tabLayout.setupWithViewPager(pager);
    }

    /**
     * Does nothing while a window from this object is still showing; otherwise builds a
     * full-screen window around the shared view and shows it below the anchor.
     */
    public void showDownPop(View parent) {
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        popupWindow = new CommonPopupWindow.Builder(mContext)
                .setView(viewGroup)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .setAnimationStyle(R.style.popmenu_animation)
                .setOutsideTouchable(true)
                .create();

        int[] positions = new int[2];
        parent.getLocationOnScreen(positions);

        // 弹出pop
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, positions[0] - windowWidth
                - MeasureUtil.dip2px(mContext, 20), positions[1] + parent.getHeight());
    }

    /**
     * Requires mContext to be an Activity, because its window's decor view anchors the popup at
     * the bottom of the screen; a new window is built on every call.
     */
    public void showPopwindow() {
        popupWindow = new CommonPopupWindow.Builder(mContext)
                .setView(viewGroup)
                .setWidthAndHeight(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setAnimationStyle(R.style.popmenu_animation)
                .setOutsideTouchable(true)
                .create();

        popupWindow.showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    public void dissPop() {
        // Only the most recent window from either show method is dismissed; before any show this
        // does nothing.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    private void setListener() {
    }

    class PAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @SuppressLint("InflateParams")
        @Override
        public Object instantiateItem(ViewGroup group, final int position) {
            LogUtil.e("instantiateItem：" + position + ", " + group);
            View view = LayoutInflater.from(group.getContext()).inflate(R.layout.view_refresh_layout, group, false);

            SmartRefreshLayout refreshLayout = view.findViewById(R.id.refreshLayout);

            RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(mContext));

            List<PlayModeModel> list = new ArrayList<>();
            ListAdapter adapter = new ListAdapter(list);
            recyclerView.setAdapter(adapter);

            mListAdapters.add(adapter);
            mModesList.add(list);

            refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
                @Override
                public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                    // Load more sends page 0 with the cursor that the last response stored for
                    // this tab.
                    playModeList(mRequestTypes[position], 0, mRequestIds[position], refreshLayout, position);
                }
                @Override
                public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                    // Clearing the cursor makes onSuccess empty the list before adding the new
                    // results, so a refresh replaces the list instead of appending to it.
                    mRequestIds[position] = "";
                    playModeList(mRequestTypes[position], 1, mRequestIds[position], refreshLayout, position);
                }
            });
            refreshLayout.autoRefresh();

            group.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

        private List<PlayModeModel> mList;

        public ListAdapter(List<PlayModeModel> mList) {
            this.mList = mList;
        }

        public List<PlayModeModel> getList() {
            return mList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_line_mode, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // The first row hides its top divider and the last row hides its bottom one; with
            // three rows, row 0 shows only the bottom line, row 1 both and row 2 only the top, and
            // a single row shows neither.
            if (position == 0) {
                viewHolder.mLineTop.setVisibility(View.GONE);
            } else {
                viewHolder.mLineTop.setVisibility(View.VISIBLE);
            }
            if (position == mList.size() - 1) {
                viewHolder.mLineBottom.setVisibility(View.GONE);
            } else {
                viewHolder.mLineBottom.setVisibility(View.VISIBLE);
            }
            viewHolder.mTxtName.setText(mList.get(position).getModeName());
            viewHolder.mTxtTime.setText(mList.get(position).getModeTime());

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the tapped mode's id with 0 as the second argument, then closes the
                    // popup whatever the socket call does.
                    SocketManager.getInstance().roomSetMode(mList.get(position).getModeId(), 0);
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout mLayout;
            private TextView mTxtName, mTxtTime;
            private View mLineTop, mLineBottom;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                mLayout = itemView.findViewById(R.id.line_mode_layout);
                mTxtName = itemView.findViewById(R.id.line_mode_txt_name);
                mTxtTime = itemView.findViewById(R.id.line_mode_txt_time);
                mLineTop = itemView.findViewById(R.id.line_mode_line_top);
                mLineBottom = itemView.findViewById(R.id.line_mode_line_bottom);
            }
        }
    }

    /**
     * Fetches one page of play modes for a tab with the stored token and device code, running the
     * request on an IO thread and delivering results on the main thread, so the lists and refresh
     * layout are changed only there.
     */
    private void playModeList(String type, final int page, String requestId, final RefreshLayout refreshLayout, final int mTabLayoutPosition) {
        String authToken = (String) SharedPreferencesUtil.get(mContext, "token");
        String deviceCode = MyApplication.getApplication().getDeviceCode();
        baseRequest.getApi()
                .playModeList(authToken, type, deviceCode, page, requestId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<PlayModeListModel>(mContext, null, false) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                        // Both finish calls run because this callback cannot tell whether a
                        // refresh or a load more started the request; onComplete does the same for
                        // the success path.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                    }

                    @Override
                    protected void onSuccess(PlayModeListModel playModeListModel) {
                        // Any success value other than 1 leaves both the list and the cursor
                        // unchanged.
                        if (playModeListModel.getSuccess() == 1) {
                            // Tests the cursor sent with this request, not the current array
                            // value: a refresh sends an empty cursor and clears the list, the
                            // server's id X is then stored, and the next load more sends X so its
                            // results are appended.
                            if (TextUtils.isEmpty(requestId)) {
                                mModesList.get(mTabLayoutPosition).clear();
                                mListAdapters.get(mTabLayoutPosition).notifyDataSetChanged();
                            }

                            if (!TextUtils.isEmpty(playModeListModel.getRequestId())) {
                                mRequestIds[mTabLayoutPosition] = playModeListModel.getRequestId();
                            }

                            if (playModeListModel.getPlayModes() != null && playModeListModel.getPlayModes().length > 0) {
                                // addAll copies the wrapped array's elements into the tab's own
                                // list, which its adapter reads.
                                List<PlayModeModel> list = Arrays.asList(playModeListModel.getPlayModes());
                                mModesList.get(mTabLayoutPosition).addAll(list);
                                mListAdapters.get(mTabLayoutPosition).notifyDataSetChanged();
                            }
                        }
                    }
                });
    }

}
