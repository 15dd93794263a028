/*
 * Feeds a pager with one MyAdDetailFragment per added ad, all built with the status given to the
 * constructor. instantiateItem records each fragment by its position and destroyItem forgets it.
 * refreshPage therefore reaches only pages that the pager currently holds.
 */
package com.renvarix.encuentra24.profile.myads.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.profile.myads.MyAdDetailFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One MyAdDetailFragment page per ad, all shown with the same status.
 */
public class AdDetailPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Ad> ads = new ArrayList<>();
    private final String adStatus;
    /**
     * Maps a position to its live fragment, and holds only pages between instantiateItem and
     * destroyItem.
     */
    private final SparseArray<MyAdDetailFragment> fragments = new SparseArray<>();

    public AdDetailPagerAdapter(FragmentManager fragmentManager, String adStatus) {
        super(fragmentManager);
        this.adStatus = adStatus;
    }

    public void addAd(Ad ad) {
        ads.add(ad);
        // Ads are only appended; the notification lets the pager pick up the new count.
        notifyDataSetChanged();
    }

    public Ad getAd(int position) {
        // Returns null outside the list instead of throwing.
        return position >= 0 && position < ads.size() ? ads.get(position) : null;
    }

    @Override
    public Fragment getItem(int position) {
        return MyAdDetailFragment.newInstance(ads.get(position), adStatus);
    }

    @Override
    public int getCount() {
        return ads.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MyAdDetailFragment fragment = (MyAdDetailFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragments.remove(position);
    }

    /**
     * Asks the page at position, when it is alive, to load its data again.
     */
    public void refreshPage(int position) {
        MyAdDetailFragment fragment = fragments.get(position);
        if (fragment != null) {
            fragment.refresh();
        }
    }
}
