/*
 * Tabbed screen with interaction, like and comment pages, each a fragment in a ViewPager linked to
 * a TabLayout. The starting tab comes from the EXTRA_POSITION intent extra. Tab titles are
 * localized, and through a custom tab view created on first use, the selected tab's text gets a
 * bold style and the others a normal one. The back icon finishes the screen.
 */
package com.melnotra.melnotra_zh;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melnotra.melnotra_zh.adapter.FragmentAdapter;
import com.melnotra.melnotra_zh.fragment.PersonalCollectFragment;
import com.melnotra.melnotra_zh.fragment.PersonalInteractionFragment;
import com.melnotra.melnotra_zh.fragment.PersonalLikeFragment;
import com.melnotra.melnotra_zh.fragment.PersonalNoticeFragment;
import com.melnotra.melnotra_zh.fragment.PersonalReviewFragment;
import com.melnotra.melnotra_zh.fragment.PersonalTopicFragment;
import com.melnotra.melnotra_zh.utils.LanguageUtil;

import java.util.ArrayList;
import java.util.List;

public class PersonalActionActivity extends BaseActivity implements View.OnClickListener,ViewPager.OnPageChangeListener{

    /**
     * Intent key for the index of the tab to open first; 0 is used when the extra is absent, and
     * there are three tabs, 0 to 2.
     */
    public static final String EXTRA_POSITION = "extra_position";

    private ImageView mTitleBack;
    private TextView mTitltName;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private List<Fragment> fragments;
    private FragmentAdapter mFragmentAdapter;

    private PersonalInteractionFragment mutuallyFragment;
    private PersonalLikeFragment likeFragment;
    private PersonalReviewFragment reviewFragment;
    private PersonalCollectFragment collectFragment;
    private PersonalNoticeFragment noticeFragment;
    private PersonalTopicFragment topicFragment;

    /**
     * Starts from the intent extra and then follows the page the ViewPager reports as selected.
     */
    private int tabPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_action);
        initView();
        init();
        setListener();
    }

    private void initView(){
        mTitleBack = (ImageView) findViewById(R.id.title_img_back);
        mTitltName = (TextView) findViewById(R.id.title_txt_name);
        mTabLayout = (TabLayout) findViewById(R.id.personal_tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.personal_viewpager);
    }

    private void init(){
        if (getIntent() != null){
            tabPosition = getIntent().getIntExtra(EXTRA_POSITION,0);
        }
        List<String> tabArray = new ArrayList<>();
        tabArray.add(LanguageUtil.getLanguageByKey(this,"interactiveTitle"));
        tabArray.add(LanguageUtil.getLanguageByKey(this,"like"));
        tabArray.add(LanguageUtil.getLanguageByKey(this,"comment"));

        // These tabs exist before the pager is linked; setupWithViewPager below rebuilds the tab
        // list from the adapter, which receives the same titles.
        for (int i = 0; i < tabArray.size(); i++){
            mTabLayout.addTab(mTabLayout.newTab().setText(tabArray.get(i)));
        }

        // Fragments are added in the same order as the titles, interaction, like, comment, so page
        // i and title i line up.
        fragments = new ArrayList<>();
        fragments.add(mutuallyFragment = new PersonalInteractionFragment());
        fragments.add(likeFragment = new PersonalLikeFragment());
        fragments.add(reviewFragment = new PersonalReviewFragment());

        mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments, tabArray);
        // With three pages, a limit of 3 keeps every page alive once created instead of destroying
        // it when off screen.
        mViewPager.setOffscreenPageLimit(fragments.size());
        mViewPager.setAdapter(mFragmentAdapter);
        // Set before setupWithViewPager so the linked tab layout starts on the same page.
        mViewPager.setCurrentItem(tabPosition);
        mTabLayout.setupWithViewPager(mViewPager);

        // The tab selected at link time triggers no callback because the listener is only added in
        // setListener, so its bold style is applied here; with three tabs, a position of 3 or more
        // skips this.
        int count = mTabLayout.getTabCount();
        if (count > tabPosition){
            TabLayout.Tab tab = mTabLayout.getTabAt(tabPosition);
            changeTabTextView(tab, true);
        }
    }

    private void setListener(){
        mTitleBack.setOnClickListener(this);
        mViewPager.addOnPageChangeListener(this);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                changeTabTextView(tab,true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                changeTabTextView(tab,false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Inflates tab_layout_text at most once per tab and reuses it; that layout must hold a
     * TextView with id android.R.id.text1, whose appearance switches between the bold and normal
     * styles.
     */
    public void changeTabTextView(TabLayout.Tab tab, boolean isSelect){
        if (tab.getCustomView() == null){
            tab.setCustomView(R.layout.tab_layout_text);
        }
        TextView textView = tab.getCustomView().findViewById(android.R.id.text1);
        if (isSelect){
            textView.setTextAppearance(this,R.style.TabLayoutBoldTextSize);
        }else {
            textView.setTextAppearance(this,R.style.TabLayoutNormalTextSize);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only records the page; tab styling is handled by the tab listener.
        tabPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        int resID = v.getId();
        if (resID == R.id.title_img_back){
            finish();
        }
    }
}
