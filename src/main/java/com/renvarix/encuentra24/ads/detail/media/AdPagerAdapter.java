/*
 * Pages through a list of ads with one AdDetailFragment per ad, built from the ad plus the
 * editable, filter and highlight settings held here. A position-to-fragment map of live pages lets
 * callers reach a fragment, as showFileChooserAt does. getItemPosition returns POSITION_NONE, so
 * every notifyDataSetChanged recreates all pages. Saved state drops the base class's fragment
 * states.
 */
package com.renvarix.encuentra24.ads.detail.media;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.renvarix.encuentra24.ads.detail.AdDetailFragment;
import com.renvarix.encuentra24.model.Ad;

import java.util.ArrayList;
import java.util.List;

public class AdPagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Ad> ads;
    private final SparseArray<Fragment> fragments = new SparseArray<>();

    private boolean editable;
    private String filter;
    private int selectedOffset;
    private int selectedPosition;

    public AdPagerAdapter(FragmentManager fm) {
        super(fm);
        this.ads = new ArrayList<>();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * The request code goes only to the fragment at selectedPosition; every other page gets 0.
     */
    public void setHighlight(int requestCode, int selectedPosition) {
        this.selectedOffset = requestCode;
        this.selectedPosition = selectedPosition;
    }

    public void addAd(Ad ad) {
        ads.add(ad);
    }

    public void appendAds(List<Ad> searchAds, List<Ad> recentAds) {
        if (searchAds != null) {
            ads.addAll(searchAds);
        }

        // recentAds must be non-null. Entries already present, compared with equals, are skipped,
        // and so are those not of TYPE_AD.
        for (Ad item : recentAds) {
            if (ads.contains(item)) {
                continue;
            }
            if (item.getType() == Ad.TYPE_AD) {
                ads.add(item);
            }
        }

        notifyDataSetChanged();
    }

    public void replaceAds(List<Ad> ads, SparseArray<List<Ad>> insertions) {
        this.ads.clear();
        this.ads.addAll(ads);
        // SparseArray keys ascend, and each insert shifts later items, so later keys index the
        // grown list. Example: [A,B,C] with {1:[X], 2:[Y]} becomes [A,X,B,C], then [A,X,Y,B,C].
        for (int i = 0; i < insertions.size(); i++) {
            int needle = insertions.keyAt(i);
            List<Ad> replace = insertions.get(needle);
            this.ads.addAll(needle, replace);
        }
        notifyDataSetChanged();
    }

    public Ad getAd(int position) {
        if (position < 0 || position >= ads.size()) {
            return null;
        }
        return ads.get(position);
    }

    public ArrayList<Ad> getAds() {
        return ads;
    }

    @Override
    public Fragment getItem(int position) {
        Ad ad = ads.get(position);
        return AdDetailFragment.newInstance(ad, editable, filter, position == selectedPosition ? selectedOffset : 0, position);
    }

    @Override
    public int getCount() {
        return ads.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Records the fragment, whether newly built or restored, so getFragment can find it until
        // destroyItem drops it.
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragments.remove(position);
    }

    /**
     * Returns null for positions whose page is not currently live.
     */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    /**
     * Requires a live fragment at this position.
     */
    public void showFileChooserAt(int position) {
        ((AdDetailFragment)getFragment(position)).showFileChooser();
    }

    @Override
    public Parcelable saveState() {
        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null) {
            bundle.putParcelableArray("states", null); // Never maintain any states from the base class, just null it out
        }
        return bundle;
    }
}
