/*
 * Search screen for community topics: pressing the keyboard's search action with a non-empty
 * keyword builds one tab per cached topic category, each page a CommunityTopicFragment given that
 * category's id and the keyword. onCreate looks up the views, reads the starting tab from the
 * intent, then attaches listeners. The tab strip and pager stay hidden until a search produces at
 * least one tab. selectedIndex is shared state: it is seeded from the intent, updated on page
 * changes and reapplied whenever a new search rebuilds the tabs.
 */
package com.melnotra.melnotra_zh;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.melnotra.melnotra_zh.adapter.FragmentAdapter;
import com.melnotra.melnotra_zh.fragment.CommunityTopicFragment;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.model.TopicCategoriesModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.SoftKeyboardUtil;
import com.melnotra.melnotra_zh.view.MyViewPager;

import java.util.ArrayList;
import java.util.List;

public class CommunitySearchActivity extends BaseActivity implements View.OnClickListener {

    private EditText mEditSearch;
    private TextView mTxtCancel;
    private SlidingTabLayout mTabLayout;
    private MyViewPager mViewPager;

    private List<Fragment> fragments;
    private FragmentAdapter mFragmentAdapter;

    /**
     * Tab to show after a rebuild, so a second search keeps the tab the user was on.
     */
    private int selectedIndex = 0;

    private RetrofitRequest baseRequest;

    private FrameLayout mLayoutTabs;

    /**
     * Every fragment built by initCommunityMenu receives this trimmed keyword; it stays empty
     * until the first search.
     */
    private String mSearchKey = "";//用来储存查询的关键字

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_search);
        // initView must run before setListener, because the listeners are attached to the views it
        // looks up.
        initView();
        init();
        setListener();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The cancel button also routes here through onClick, so both exits use the fade
        // animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on each window focus change, making the search box focusable and focused and
        // opening the keyboard so typing can start at once.
        mEditSearch.setFocusable(true);
        mEditSearch.setFocusableInTouchMode(true);
        mEditSearch.requestFocus();
        SoftKeyboardUtil.openKeyBoard(CommunitySearchActivity.this,mEditSearch);
    }

    private void initView(){
        mEditSearch = findViewById(R.id.community_edit_search);
        mTxtCancel = findViewById(R.id.community_txt_cancel);
        mLayoutTabs = findViewById(R.id.community_layout_tabs);
        mTabLayout = findViewById(R.id.community_tabs);
        mViewPager = findViewById(R.id.community_view_pager);
        LanguageUtil.setText(this, mTxtCancel,"cancel");
        // Both stay hidden until initCommunityMenu finds at least one category.
        mLayoutTabs.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);
    }

    private void init() {
        baseRequest = new RetrofitRequest();
        if (getIntent() != null) {
            // Falls back to the first tab when the extra is absent.
            selectedIndex = getIntent().getIntExtra("selectIndex", 0);
        }
    }

    private void setListener() {
        mTxtCancel.setOnClickListener(this);
        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false for other actions leaves
                // them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {    // 当按了搜索之后关闭软键盘
                    mSearchKey = mEditSearch.getText().toString().trim();
                    // Blank or whitespace-only input builds no tabs, but the keyboard is still
                    // hidden and the event consumed.
                    if (!TextUtils.isEmpty(mSearchKey)) {
                        initCommunityMenu();
                    }
                    LogUtil.e("CommunityFragment发送" + mSearchKey);
                    SoftKeyboardUtil.hideSoftKeyboard(CommunitySearchActivity.this,v);
                    return true;
                }
                return false;
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectedIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.community_txt_cancel:
                onBackPressed();
                break;
        }
    }

    /**
     * 初始化顶部菜单
     */
    private void initCommunityMenu() {
        String topicJson = null;
        try {
            // Category JSON cached in preferences under this exact key; with nothing stored the
            // empty default skips the rebuild.
            topicJson = (String) SharedPreferencesUtil.get(CommunitySearchActivity.this, "topicCategpries", "");
            if (!TextUtils.isEmpty(topicJson)) {
                List<String> titles = new ArrayList<>();
                fragments = new ArrayList<>();
                TopicCategoriesModel topicCategories = gson.fromJson(topicJson, TopicCategoriesModel.class);
                // A null menu yields no iterations. Each entry adds a title and a fragment at the
                // same index, so the adapter pairs them by position: three entries give three
                // tabs.
                for (int i = 0; topicCategories.getMenu() != null && i < topicCategories.getMenu().length; i++) {
                    String tcId = topicCategories.getMenu()[i].getId();
                    titles.add(topicCategories.getMenu()[i].getTitle());
                    fragments.add(CommunityTopicFragment.getInstance(tcId,mSearchKey));
                }
                if (titles.size() > 0) {
                    mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments, titles);
                    // The limit equals the page count, so every page is kept alive instead of
                    // being rebuilt while swiping.
                    mViewPager.setOffscreenPageLimit(fragments.size());
                    mViewPager.setAdapter(mFragmentAdapter);
                    String[] tabTitles = new String[titles.size()];
                    tabTitles = titles.toArray(tabTitles);
                    mTabLayout.setViewPager(mViewPager, tabTitles);
                    // Reapplies the remembered tab after setViewPager resets the strip.
                    mTabLayout.setCurrentTab(selectedIndex);
                    mLayoutTabs.setVisibility(View.VISIBLE);
                    mViewPager.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
