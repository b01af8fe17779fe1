/*
 * Hosts two swipeable pages, a message list and a chat-up list, under a sliding tab strip with
 * localized titles. onCreate binds the views, then init builds the pager and the tab strip, then
 * setListener wires the back button and page tracking. init has to run after initView because it
 * uses the pager and tab fields. The page shown first comes from the launching intent.
 */
package com.melnotra.melnotra_zh;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.melnotra.melnotra_zh.adapter.FragmentAdapter;
import com.melnotra.melnotra_zh.fragment.PersonalChatUpFragment;
import com.melnotra.melnotra_zh.fragment.PersonalMessageFragment;
import com.melnotra.melnotra_zh.utils.LanguageUtil;

import java.util.ArrayList;
import java.util.List;

public class PersonalMessageActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Intent key for the page to open first: 0 for messages, 1 for the chat-up page. A missing key
     * falls back to 0.
     */
    public static final String EXTRA_POSITION="extra_position";
    private ImageView mTitleBack;
    private SlidingTabLayout mTabLayout;
    private ViewPager mViewPager;
    private FragmentAdapter mFragmentAdapter;
    private List<Fragment> fragments;
    /**
     * Index of the page now shown. It is seeded from the intent and updated on each page
     * selection.
     */
    private int selectIndex=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_message);
        initView();
        init();
        setListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView(){
        mTitleBack=(ImageView)findViewById(R.id.title_img_back);
        mTabLayout=(SlidingTabLayout)findViewById(R.id.message_tab_layout);
        mViewPager=(ViewPager)findViewById(R.id.message_view_pager);
    }

    private void init(){
        if(getIntent()!=null){
            selectIndex=getIntent().getIntExtra(EXTRA_POSITION,0);
        }
        // Titles and fragments are paired by position, so both lists must stay in the same order.
        List<String> mTitles=new ArrayList<> ();
        mTitles.add(LanguageUtil.getLanguageByKey(this,"messageTitle"));
        mTitles.add(LanguageUtil.getLanguageByKey(this,"addFriendTitle"));
        fragments=new ArrayList<> ();
        fragments.add(new PersonalMessageFragment());
        fragments.add(new PersonalChatUpFragment());
        mFragmentAdapter=new FragmentAdapter(getSupportFragmentManager (),fragments,mTitles);
        mViewPager.setAdapter(mFragmentAdapter);
        // Set before the tab strip is attached, so the strip starts on the page the intent chose.
        // For example, an extra of 1 opens the chat-up page.
        mViewPager.setCurrentItem(selectIndex);
        String[] strings=mTitles.toArray(new String[mTitles.size()]);
        mTabLayout.setViewPager(mViewPager,strings);
    }

    private void setListener(){
        mTitleBack.setOnClickListener(this);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectIndex=position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Runs on every layout pass of the tab strip and is never removed, so the selected title
        // color is set to white again each time.
        mTabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mTabLayout.setTextSelectColor(Color.WHITE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_img_back:
                finish();
                break;
        }
    }
}
