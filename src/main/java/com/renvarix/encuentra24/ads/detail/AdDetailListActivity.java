package com.renvarix.encuentra24.ads.detail;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.ads.AdListCache;
import com.renvarix.encuentra24.ads.AdSearchCache;
import com.renvarix.encuentra24.ads.detail.media.AdPagerAdapter;
import com.renvarix.encuentra24.ads.list.filters.FilterHolder;
import com.renvarix.encuentra24.api.list.AdListParser;
import com.renvarix.encuentra24.api.list.AdListRequest;
import com.renvarix.encuentra24.api.list.AdListResult;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.Filter;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.PermissionCheck;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of ad details. It pages through the ads of the list it was opened from, chosen by
 * "EXTRA_KEY_INTENT_ADS_LIST_TYPE" (1 the search cache, 3 the related ads, any other the list
 * cache), and keeps that list in step by broadcasting the ad and photo on screen. An ad that is not
 * in the list (deep link, notification, chat) is shown alone.
 */
public class AdDetailListActivity extends PermissionCheck implements AdDetailFragment.DetailCallback {

    private ViewPager viewPager;
    private AdPagerAdapter adapter;
    private int listType;
    private int currentPosition;
    private boolean loadingNextPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_detail_list);

        viewPager = findViewById(R.id.viewpager_ad_detail_list);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onAdSelected(position);
            }
        });

        showAds(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Opened again on top (single top): the pager is rebuilt for the new ad.
        if (intent != null && intent.hasExtra("AD")) {
            setIntent(intent);
            showAds(intent);
        }
    }

    private void showAds(Intent intent) {
        Ad ad = intent.getParcelableExtra("AD");
        if (ad == null) {
            DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    ResourceUtils.getString(R.string.TR_ERROR_INESPERADO));
            return;
        }
        listType = intent.getIntExtra("EXTRA_KEY_INTENT_ADS_LIST_TYPE", -1);

        adapter = new AdPagerAdapter(getSupportFragmentManager());
        adapter.setEditable(intent.getBooleanExtra("EXTRA_KEY_INTENT_AD_EDIT_MODE", false));
        // The list rows name their photo with the ad id, so the opened ad's photo is the shared
        // element of the transition.
        adapter.setFilter(String.valueOf(ad.getId()));

        List<Ad> listAds = getListAds();
        if (listAds.contains(ad)) {
            adapter.replaceAds(listAds, getListSections());
        } else {
            adapter.addAd(ad);
        }

        currentPosition = Math.max(0, adapter.getAds().indexOf(ad));
        adapter.setHighlight(intent.getIntExtra("EXTRA_KEY_INTENT_AD_PHOTO_POSITION", 0), currentPosition);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPosition, false);

        // The cardboard button of a row opens the 360 media, which follow the photos.
        if (intent.getBooleanExtra("EXTRA_KEY_INTENT_FROM_CARDBOARD", false)) {
            LaunchUtils.launchImageViewerActivity(this, GenericUtils.getLargeImages(ad.getImages()), ad.getImages().size(), ad, false);
        }
    }

    private List<Ad> getListAds() {
        List<Ad> ads;
        if (listType == 1) {
            ads = AdSearchCache.getInstance().getAds();
        } else if (listType == 3) {
            ads = AdListCache.getInstance().getExtraAds();
        } else {
            ads = AdListCache.getInstance().getAds();
        }
        return ads != null ? ads : new ArrayList<>();
    }

    private SparseArray<List<Ad>> getListSections() {
        if (listType == 1) {
            return AdSearchCache.getInstance().getAdsBySection();
        } else if (listType == 3) {
            return new SparseArray<>();
        }
        return AdListCache.getInstance().getAdsBySection();
    }

    /**
     * The ad left stops its photo slideshow and the one shown starts it. The list behind scrolls
     * to the ad, and the next page of the list is loaded when the last ad is reached.
     */
    private void onAdSelected(int position) {
        AdDetailFragment previous = (AdDetailFragment) adapter.getFragment(currentPosition);
        if (previous != null) previous.onPauseFragment();
        AdDetailFragment current = (AdDetailFragment) adapter.getFragment(position);
        if (current != null) {
            current.onResumeFragment();
            current.getYoutubeViewIfNeeded();
        }
        currentPosition = position;

        Intent scrollIntent = new Intent("com.renvarix.encuentra24.ACTION_SCROLL_TO_AD");
        scrollIntent.putExtra("EXTRA_KEY_INTENT_AD_POSITION", position);
        sendBroadcast(scrollIntent);

        if (position == adapter.getCount() - 1) {
            loadNextPage();
        }
    }

    /**
     * Only the ad list pages (list type 0). The new ads go into the list cache and the list
     * reloads itself from it on ACTION_ADS_LOADED.
     */
    private void loadNextPage() {
        Filter filter = FilterHolder.getInstance().getFilter();
        if (listType != 0 || loadingNextPage || (filter != null && filter.isFavoriteMode())
                || AdListCache.getInstance().getPage() >= AdListCache.getInstance().getTotal()) {
            return;
        }
        loadingNextPage = true;
        final int page = AdListCache.getInstance().getPage() + 1;
        AdListRequest request = new AdListRequest();
        request.setPage(page);
        request.setPerPage(getResources().getInteger(R.integer.results_for_page_ads_list));
        request.applyFilter(filter != null ? filter : new Filter());
        launchService(request, new AdListParser(), new CallListener() {
            @Override
            public void onCallObtained(String tag, ServiceResponse response) {
                loadingNextPage = false;
                if (response.isSuccess() && !isFinishing()) {
                    AdListResult result = (AdListResult) response;
                    AdListCache.getInstance().addAds(result.getAds());
                    AdListCache.getInstance().setPage(page);
                    AdListCache.getInstance().setTotal(result.getTotalPages());
                    adapter.appendAds(null, result.getAds());
                    sendBroadcast(new Intent("com.renvarix.encuentra24.ACTION_ADS_LOADED"));
                }
            }

            @Override
            public void onError(ServiceError error) {
                loadingNextPage = false;
            }
        });
    }

    @Override
    public void setLoading(boolean isAdVisible) {
        showProgressDialog(isAdVisible);
    }

    @Override
    public void hideLoading() {
        dismissProgressDialog();
    }

    @Override
    public void onPhotoSelected(int pos, int adPosition) {
        Intent photoIntent = new Intent("com.renvarix.encuentra24.ACTION_SET_CURRENT_PHOTO");
        photoIntent.putExtra("EXTRA_KEY_INTENT_AD_POSITION", adPosition);
        photoIntent.putExtra("EXTRA_KEY_INTENT_AD_PHOTO_POSITION", pos);
        sendBroadcast(photoIntent);
    }

    @Override
    public void onAttachFileClick() {
        super.setPermissionCheck(R.string.TR_PERMISSION_STORAGE_RATIONALE, R.string.TR_PERMISSION_STORAGE,
                R.drawable.ic_storage_permission, 3);
        super.checkPermission("onAttachDoc");
    }

    @Override
    protected void permissionGranted(String callbackMethod) {
        // The tag is the one passed to checkPermission in onAttachFileClick.
        if ("onAttachDoc".equals(callbackMethod)) {
            adapter.showFileChooserAt(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onScrolled() {
        // The pager keeps no state of the detail's own scroll.
    }

    @Override
    public void onContactSent() {
        Toast.makeText(this, ResourceUtils.getString(R.string.TR_SU_MENSAJE_HA_SIDO_ENVIADO_AL_ANUNCIANTE), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The CV application started from the detail's contact form was sent.
        if (requestCode == StaticResources.REQUEST_AD_DETAIL_MORE_INFO && resultCode == RESULT_OK) {
            AdDetailFragment current = (AdDetailFragment) adapter.getFragment(viewPager.getCurrentItem());
            if (current != null) current.hideContact();
            onContactSent();
        }
    }
}
