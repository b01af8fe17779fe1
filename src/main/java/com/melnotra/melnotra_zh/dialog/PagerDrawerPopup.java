/*
 * Shows a bottom popup, capped at 60% of screen height, with five tabbed pages of play modes (top,
 * new, my, collect, history) loaded from the server with pull-to-refresh and load-more. onCreate
 * builds the localized tab titles and gives the ViewPager a PAdapter. For each page, PAdapter
 * creates a refresh layout and RecyclerView, registers that page's list and ListAdapter in shared
 * lists, and starts an automatic refresh. Refresh and load-more both call playModeList, which uses
 * the page index to pick the request type, the stored request id and the list to update. Tapping a
 * mode passes it to SocketManager and dismisses the popup.
 */
package com.melnotra.melnotra_zh.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.melnotra.melnotra_zh.surface_view.LineDataUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.view.LinePointsView;
import com.lxj.xpopup.core.BottomPopupView;
import com.lxj.xpopup.util.XPopupUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 模式列表
 */
public class PagerDrawerPopup extends BottomPopupView {

    private List<String> titles;
    private ViewPager pager;
    private TabLayout tabLayout;
    private TextView txtTitle;
    private RetrofitRequest baseRequest;
    /**
     * Request type sent for each page, where index i matches tab i. mRequestIds holds, per page,
     * the request id from the last reply. Its entries start as null, which TextUtils.isEmpty
     * treats the same as empty.
     */
    private String[] mRequestTypes = new String[]{"top","new","my","collect","history"};
    private String[] mRequestIds = new String[mRequestTypes.length];
    /**
     * One adapter and one backing list per page, appended as PAdapter creates pages. playModeList
     * reads them by page position, so entry i must belong to page i. Each list is the same object
     * its adapter displays, so changes show after notifyDataSetChanged.
     */
    private List<ListAdapter> mListAdapters = new ArrayList<ListAdapter>();
    private List<List<PlayModeModel>> mModesList = new ArrayList<List<PlayModeModel>>();
    private Context mContext;

    public PagerDrawerPopup(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected int getMaxHeight() {
        // For example, a 2000 px tall screen gives a maximum of 1200 px; the int cast drops any
        // fraction.
        return (int) (XPopupUtils.getScreenHeight(getContext())*.6f);
    }


    @Override
    protected void onCreate() {
        super.onCreate();
        baseRequest = new RetrofitRequest();
        titles = new ArrayList<>();
        titles.add(LanguageUtil.getLanguageByKey(mContext, "modeMenuTop"));
        titles.add(LanguageUtil.getLanguageByKey(mContext, "modeMenuNew"));
        titles.add(LanguageUtil.getLanguageByKey(mContext, "modeMenuMy"));
        titles.add(LanguageUtil.getLanguageByKey(mContext, "modeMenuCollect"));
        titles.add(LanguageUtil.getLanguageByKey(mContext, "modeMenuHistory"));

        txtTitle = findViewById(R.id.txtTitle);
        LanguageUtil.setText(mContext, txtTitle,"playMode");
        tabLayout = findViewById(R.id.tabLayout);
        pager = findViewById(R.id.pager);
        // An offscreen limit equal to the page count keeps all five pages within range of any
        // current page, so no page is destroyed while scrolling and each page is created once.
        pager.setOffscreenPageLimit(titles.size());
        PAdapter mAdapter = new PAdapter();
        pager.setAdapter(mAdapter);
        // setupWithViewPager selects the first tab before the listener below is added, so that
        // listener never sees this initial selection and the tab is made bold by hand here.
        tabLayout.setupWithViewPager(pager);
        if (tabLayout.getTabCount() > 0) {
            changeTabTextView(tabLayout.getTabAt(0), true);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                changeTabTextView(tab, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                changeTabTextView(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Switches the tab text between bold (selected) and normal style.
     */
    public void changeTabTextView(TabLayout.Tab tab, boolean isSelected) {
        // The custom view is attached only on the first call for a tab, and later calls reuse it.
        // The layout must contain a view with id android.R.id.text1, or the lookup below returns
        // null.
        if (tab.getCustomView() == null) {
            tab.setCustomView(R.layout.tab_layout_text);
        }
        TextView textView = tab.getCustomView().findViewById(android.R.id.text1);
        if (isSelected) {
            textView.setTextAppearance(mContext, R.style.TabLayoutBoldTextSize);
        } else {
            textView.setTextAppearance(mContext, R.style.TabLayoutNormalTextSize);
        }
    }


    @Override
    protected void onShow() {
        super.onShow();
        Log.e("tag", "PagerDrawerPopup onShow");
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
        Log.e("tag", "PagerDrawerPopup onDismiss");
    }

    /**
     * Fetches one batch of modes on the io scheduler and handles the reply on the main thread.
     * Callers pass loadType 1 for a refresh and 0 for load-more. A null or empty id marks a first
     * page. The refresh layout's spinners are stopped on both error and completion.
     */
    private void playModeList(String type, int loadType, String id, RefreshLayout refreshLayout, int index) {
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        String deviceCode = MyApplication.getApplication().getDeviceCode();
        baseRequest.getApi().playModeList(token, type, deviceCode, loadType, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<PlayModeListModel>(mContext, null, false) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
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
                        // A reply whose success flag is not 1 leaves the list and stored request
                        // id unchanged.
                        if (playModeListModel.getSuccess() == 1) {
                            // An empty id means this was a refresh, so old entries are cleared
                            // before new ones are appended. For example, refreshing a page that
                            // shows 20 modes with a reply of 10 leaves 10.
                            if(TextUtils.isEmpty(id)){
                                mModesList.get(index).clear();
                                mListAdapters.get(index).notifyDataSetChanged();
                            }

                            // A blank requestId in the reply keeps the previously stored one, so
                            // the next load-more sends that older id again.
                            if (!TextUtils.isEmpty(playModeListModel.getRequestId())) {
                                mRequestIds[index] = playModeListModel.getRequestId();
                            }

                            // A reply with a null or empty mode array appends nothing.
                            // Arrays.asList wraps the array and addAll copies its elements into
                            // the page list.
                            if (playModeListModel.getPlayModes() != null && playModeListModel.getPlayModes().length > 0) {
                                List<PlayModeModel> playModes = Arrays.asList(playModeListModel.getPlayModes());
                                mModesList.get(index).addAll(playModes);
                                mListAdapters.get(index).notifyDataSetChanged();
                            }

                        }
                    }
                });
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_pager_drawer;
    }


    /**
     * Shows one page's modes. It holds the list instance created in instantiateItem, the same one
     * playModeList clears and appends to.
     */
    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
        private List<PlayModeModel> mList;

        public ListAdapter(List<PlayModeModel> list) {
            mList = list;
        }

        public List<PlayModeModel> getList() {
            return mList;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.adapter_mode_list, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The converted points array is used only when it is non-null and element 0 is
            // non-empty; elements 1 and 2 then feed the line view. Otherwise the view is set to
            // empty strings, so a recycled holder does not keep the previous row's points.
            String[] pointsData = LineDataUtil.buildServerToClientData(mList.get(position).getModePoints(), mList.get(position).getModeId());
            if (pointsData != null && !TextUtils.isEmpty(pointsData[0])) {
                holder.line_points_view.setData(pointsData[1], pointsData[2]);
            } else {
                holder.line_points_view.setData("", "");
            }
            holder.txt_mode_name.setText(mList.get(position).getModeName());
            holder.txt_mode_time.setText(mList.get(position).getModeTime());

            // The listener captures the position at bind time. A tap passes that mode's id to
            // roomSetMode with 0, then dismisses the popup after a 100 ms delay.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocketManager.getInstance().roomSetMode(mList.get(position).getModeId(), 0);
                    delayDismiss(100);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView txt_mode_name;
            private LinePointsView line_points_view;
            private TextView txt_mode_time;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                txt_mode_name = itemView.findViewById(R.id.txt_mode_name);
                line_points_view = itemView.findViewById(R.id.line_points_view);
                txt_mode_time = itemView.findViewById(R.id.txt_mode_time);
            }
        }
    }

    /**
     * Builds one page per title. Pages are plain views, so isViewFromObject compares identity, and
     * destroyItem only removes the view, leaving its list and adapter in mListAdapters and
     * mModesList.
     */
    class PAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return titles.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            LogUtil.e("instantiateItem：" + position + ", " + container);
            View v = LayoutInflater.from(container.getContext()).inflate(R.layout.view_refresh_layout, container, false);
            SmartRefreshLayout refreshLayout = v.findViewById(R.id.refreshLayout);
            RecyclerView rcv = v.findViewById(R.id.recyclerView);
            rcv.setLayoutManager(new LinearLayoutManager(mContext));

            // The same list goes to the adapter and to mModesList, so playModeList can update the
            // data through the list and refresh the display through the adapter.
            List<PlayModeModel> list = new ArrayList<>();
            ListAdapter adapter = new ListAdapter(list);
            rcv.setAdapter(adapter);
            mListAdapters.add(adapter);
            mModesList.add(list);

            // Load-more sends the stored request id with loadType 0. Refresh clears the stored id
            // first, so playModeList treats the reply as a fresh first page. Both use the captured
            // position to pick the type, id and list.
            refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
                @Override
                public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                    playModeList(mRequestTypes[position], 0, mRequestIds[position], refreshLayout, position);
                }

                @Override
                public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                    mRequestIds[position] = "";
                    playModeList(mRequestTypes[position], 1, mRequestIds[position], refreshLayout, position);
                }
            });
            // autoRefresh fires onRefresh above, so each page starts loading its first data as
            // soon as it is created.
            refreshLayout.autoRefresh();

            // The view is added to the container and returned as the page key; the pager later
            // passes it to isViewFromObject and destroyItem.
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
