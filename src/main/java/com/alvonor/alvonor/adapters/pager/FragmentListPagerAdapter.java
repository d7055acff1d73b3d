/*
 * Serves a caller-supplied list of fragments, one page per element, and returns 0 pages for a null
 * list. Both helpers cast the element at index 0 to ReaderPagerFragment, so the first fragment
 * must be of that type. refreshFirstFragment sends it back to its cover. isFirstFragmentReady is
 * true only when the list is non-empty and that fragment is not on its cover.
 */
package com.alvonor.alvonor.adapters.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.alvonor.alvonor.fragments.ReaderPagerFragment;

import java.util.List;

public final class FragmentListPagerAdapter extends FragmentStatePagerAdapter {

    public List<Fragment> fragments;

    public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);

        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public void refreshFirstFragment(){
        if (fragments != null && !fragments.isEmpty())
            ((ReaderPagerFragment)fragments.get(0)).goToCover();
    }

    public boolean isFirstFragmentReady(){
        return !(fragments == null || fragments.isEmpty()) &&
                ((ReaderPagerFragment)fragments.get(0)).isNotOnCover();


    }
}
