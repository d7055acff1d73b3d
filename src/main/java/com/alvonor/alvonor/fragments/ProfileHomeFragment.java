/*
 * Hosts the profile area as four tabs in a ViewPager: favourites, highlights, offline and
 * settings, each with a fixed icon. While the view lives it observes MainActivity.pageTitleLive,
 * and when the section becomes "Offline" it makes the adapter rebuild every page and sets the
 * icons again. backToFirstTab lets the host return to the first tab and reports whether it moved.
 */
package com.alvonor.alvonor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alvonor.alvonor.R;
import com.alvonor.alvonor.activities.MainActivity;

public final class ProfileHomeFragment extends BaseFragment {

    private ProfilePagerAdapter pagerAdapter;

    /**
     * Public and set in onViewCreated; null before then, which backToFirstTab checks.
     */
    public ViewPager pager;

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_profile_home, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {

        pager = view.findViewById(R.id.fragment_profile_pager);
        TabLayout tabLayout = view.findViewById(R.id.fragment_profile_tab);

        // A limit of 4 covers every other page of the four, so none is destroyed when the user
        // swipes away.
        pager.setOffscreenPageLimit(4);
        pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(pager);
        // Tabs 0 to 3 exist only because setupWithViewPager created one tab per page from
        // getCount() of 4.
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_heart);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_highlighter);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_music_file_svg);
        tabLayout.getTabAt(3).setIcon(R.drawable.ic_settings_fragment);


        MainActivity.pageTitleLive.observe(getViewLifecycleOwner(), section -> onSectionChanged(tabLayout, section));
    }

    private void onSectionChanged(TabLayout tabLayout, String section) {

        if (section != null && section.equals("Offline")) {
            // With getItemPosition returning POSITION_NONE, this replaces every page with a new
            // fragment. The TabLayout rebuilds its tabs from the adapter, so the icons are set
            // again afterwards.
            pagerAdapter.notifyDataSetChanged();
            tabLayout.getTabAt(0).setIcon(R.drawable.ic_heart);
            tabLayout.getTabAt(1).setIcon(R.drawable.ic_highlighter);
            tabLayout.getTabAt(2).setIcon(R.drawable.ic_music_file_svg);
            tabLayout.getTabAt(3).setIcon(R.drawable.ic_settings_fragment);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public final boolean backToFirstTab() {

        // Moves to page 0 and returns true only when a pager exists and a later tab is showing;
        // otherwise returns false.
        if (pager != null && pager.getCurrentItem() > 0) {
            pager.setCurrentItem(0);
            return true;
        }

        return false;
    }

    /**
     * Built on the child fragment manager, so the page fragments belong to this fragment.
     */
    final class ProfilePagerAdapter extends FragmentStatePagerAdapter {

        ProfilePagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public final Fragment getItem(int position) {

            // Page order: favourites, highlights, offline, then settings for any other position.
            // Keep in step with getCount() and the icon order.
            if (position == 0) {
                return new FavoritesFragment();
            } else if (position == 1) {
                return new HighlightsFragment();
            } else if (position == 2) {
                return new OfflineFragment();
            }

            return new SettingsFragment();
        }

        @Override
        public final int getCount() {
            return 4;
        }

        @Override
        public final int getItemPosition(Object object) {
            // Pages are rebuilt whenever the adapter is notified
            return PagerAdapter.POSITION_NONE;
        }
    }
}
