/*
 * Shows a two-page fans/following screen: one ViewPager holds the fans fragment at index 0 and the
 * following fragment at index 1, and a sliding tab strip is bound to the same pager. onCreate must
 * run initView before init and setListener, because both use the views it looks up. The starting
 * page comes from the "fansMode" intent extra. The title text uses the same language keys as the
 * tab labels, both at start and whenever the selected page changes.
 */
package com.melnotra.melnotra_zh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.melnotra.melnotra_zh.adapter.FragmentAdapter;
import com.melnotra.melnotra_zh.fragment.PersonalFansFragment;
import com.melnotra.melnotra_zh.fragment.PersonalFocusFragment;
import com.melnotra.melnotra_zh.utils.LanguageUtil;

import java.util.ArrayList;
import java.util.List;

public class FansFocusActivity extends BaseActivity implements View
        .OnClickListener {

    private ImageView mTitleImgBack;//返回
    private TextView mTitleTxtName;//标题
    private ImageView mTitleImgAdd;//添加

    private SlidingTabLayout mTabs;//滑动导航
    private ViewPager mViewPager;//粉丝/关注页面
    private FragmentAdapter mFragmentAdapter;//粉丝/关注Tab适配器

    private List<Fragment> fragments; // ViewPager适配Fragment

    /**
     * Read from the "fansMode" extra in init; any value other than 1 opens the following page, so
     * 0, 2 or a missing extra all select index 1.
     */
    private int fansMode = 0; //  0是关注，页面默认显示关注页面 1是粉丝，页面默认显示粉丝页面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fans_focus);

        initView();
        init();
        setListener();
    }

    private void initView() {
        mTitleImgBack = (ImageView) findViewById(R.id.title_img_back);
        mTitleTxtName = (TextView) findViewById(R.id.title_txt_name);
        mTitleImgAdd = (ImageView) findViewById(R.id.title_img_add);

        mTabs = (SlidingTabLayout) findViewById(R.id.fans_focus_tabs);
        mViewPager = (ViewPager) findViewById(R.id.fans_focus_viewpager);
    }

    private void init() {
        if (getIntent() != null) {
            fansMode = getIntent().getIntExtra("fansMode", 0);
        }

        // Title order must match the fragment order below: index 0 is fans and index 1 is
        // following, and the adapter and tab strip pair them by position.
        List<String> titles = new ArrayList<>();// ViewPager标题
        titles.add(LanguageUtil.getLanguageByKey(FansFocusActivity.this, "fansCount"));
        titles.add(LanguageUtil.getLanguageByKey(FansFocusActivity.this, "followCount"));

        fragments = new ArrayList<>();
        fragments.add(new PersonalFansFragment());
        fragments.add(new PersonalFocusFragment());

        mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments, titles);
        mViewPager.setAdapter(mFragmentAdapter);

        // toArray fills this presized array, so the tab strip gets exactly the two labels in pager
        // order.
        String[] strings = new String[titles.size()];
        mTabs.setViewPager(mViewPager, titles.toArray(strings));

        // The page listener is only attached later in setListener, so this branch must set the
        // title for the starting page itself.
        if (fansMode == 1) {
            LanguageUtil.setText(FansFocusActivity.this, mTitleTxtName, "fansCount");
            mViewPager.setCurrentItem(0);
        } else {
            LanguageUtil.setText(FansFocusActivity.this, mTitleTxtName, "followCount");
            mViewPager.setCurrentItem(1);
        }
    }

    private void setListener() {
        mTitleImgBack.setOnClickListener(this);
        mTitleImgAdd.setOnClickListener(this);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the title in step with the page the user swipes or taps to; any other
                // position leaves it unchanged.
                if (position == 0) {
                    LanguageUtil.setText(FansFocusActivity.this, mTitleTxtName, "fansCount");
                } else if (position == 1) {
                    LanguageUtil.setText(FansFocusActivity.this, mTitleTxtName, "followCount");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_img_back:
                finish();
                break;
            // Opens AddFriendActivity on top, leaving this screen on the back stack.
            case R.id.title_img_add:
                Intent intent = new Intent(this, AddFriendActivity.class);
                startActivity(intent);
                break;
        }
    }
}
