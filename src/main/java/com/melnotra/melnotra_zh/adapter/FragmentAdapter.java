/*
 * Supplies a fixed list of fragments and their tab titles to a ViewPager through the state-saving
 * pager adapter, and logs page creation and destruction at error level. The page count comes from
 * the fragment list, and each position indexes both lists.
 */
package com.melnotra.melnotra_zh.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melnotra.melnotra_zh.utils.LogUtil;

import java.util.List;

public class FragmentAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> mFragments;
    private List<String> mTitles;

    public FragmentAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    public FragmentAdapter(@NonNull FragmentManager fm, List<Fragment> fragments, List<String> mTitles) {
        super(fm);
        mFragments = fragments;
        this.mTitles = mTitles;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LogUtil.e("instantiateItem, position:" + position);
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Only logs. super.destroyItem is not called, so the base adapter does not remove this
        // page's fragment or save its state.
        LogUtil.e("destroyItem, position:" + position);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }


    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles use the same positions as fragments, so mTitles needs at least as many entries as
        // mFragments.
        return mTitles.get(position);
    }
}
