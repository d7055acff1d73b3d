/*
 * Serves two fixed pages, a HomeFragment at position 0 and a ProfileHomeFragment at position 1.
 * Both are created once in the constructor and returned by getItem.
 */
package com.alvonor.alvonor.adapters.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.alvonor.alvonor.fragments.HomeFragment;
import com.alvonor.alvonor.fragments.ProfileHomeFragment;

public final class ReaderPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Always has length 2 after construction, so getCount returns 2.
     */
    public Fragment[] fragments;

    public ReaderPagerAdapter(FragmentManager supportFragmentManager) {
        super(supportFragmentManager);

        fragments = new Fragment[2];

        fragments[0] = new HomeFragment();
        fragments[1] = new ProfileHomeFragment();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.length;
    }

    public boolean isSecondFragmentReady(){
        // Passes through the profile fragment's backToFirstTab result.
        return ((ProfileHomeFragment)fragments[1]).backToFirstTab();
    }
}
