/*
 * Serves pager pages straight from a caller-owned fragment list: a position is the list index and
 * the page count is the list size, so changes to the list must be followed by notifying the
 * adapter.
 */
package com.bravavan.sweetpraise.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 分类标签页的Fragment适配器
 */
public class AdapterTabFragmentPager extends FragmentPagerAdapter {
    private List<Fragment> list;

    public AdapterTabFragmentPager(FragmentManager fm, List<Fragment> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
