/*
 * Full-screen pager over the image paths passed in the PATHS extra, starting at the INDEX extra,
 * with a counter showing the page number and the total. onCreate reads the extras and finds the
 * views. onResume binds the images, or shows an error that finishes the activity when the list is
 * missing or empty. currentIndex holds the start page still to apply and is saved across
 * recreation. It is set to Integer.MIN_VALUE once applied, and page changes then keep it current.
 * Tapping an image moves to the next page and wraps around at the end.
 */
package com.renvarix.encuentra24.chat;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.ads.detail.media.ImageAdListAdapter;
import com.renvarix.encuentra24.utils.DialogUtils;

import java.util.List;

public class ImageViewerChatActivity extends DeepLinkActivity implements ImageAdListAdapter.ImageClickListener {

    private ViewPager viewPager;
    private List<String> imagePaths;
    private TextView photoCountText;
    private ImageAdListAdapter adapter;

    private int currentIndex;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_viewer_chat);

        Intent intent = getIntent();

        // Without PATHS an error dialog that finishes the activity is shown, but the toolbar and
        // pager are still set up below.
        if (intent.hasExtra("PATHS")) {

            imagePaths = intent.getStringArrayListExtra("PATHS");
            currentIndex = intent.getIntExtra("INDEX", 0);

        } else {

            showLoadError();
        }

        setupToolbar();

        setupViewPager();

    }

    private void setupToolbar() {

        toolbar = findViewById(R.id.my_awesome_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        // From Lollipop on, the toolbar is moved down by the status bar height. This cast expects
        // its parent to be a RelativeLayout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            layoutParams.topMargin = getStatusBarHeight();
            toolbar.setLayoutParams(layoutParams);
            toolbar.requestLayout();
        }

    }

    private void onNavigationClick(View v) {
        onBackPressed();

    }

    private int getStatusBarHeight() {

        int result = 0;
        // Looks up the platform's status_bar_height dimension; if the system has none, the margin
        // stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_INDEX")) {

            // This runs after onCreate and before onResume, so a restored index replaces the INDEX
            // extra before showImages applies it.
            currentIndex = savedInstanceState.getInt("EXTRA_INDEX", Integer.MIN_VALUE);

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The value is saved even when it is Integer.MIN_VALUE. After a restore, showImages then
        // leaves the pager page unchanged.
        outState.putInt("EXTRA_INDEX", currentIndex);

        super.onSaveInstanceState(outState);

    }

    private void showLoadError() {

        DialogUtils.showErrorDialogWithActivityToFinish(ImageViewerChatActivity.this,
                ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                ResourceUtils.getString(R.string.TR_ERROR_INESPERADO));

    }

    private void setupViewPager() {

        viewPager = (ViewPager) this.findViewById(R.id.viewpager_image_viewer);
        // Keeps one page on each side of the current one loaded.
        viewPager.setOffscreenPageLimit(1);

        photoCountText = findViewById(R.id.tv_ad_number_photos);

    }

    private void showImages() {

        // The adapter is created once; later onResume calls only reload the paths into it.
        if (adapter == null) {

            adapter = new ImageAdListAdapter(this, this, false, null, false);
            viewPager.setAdapter(adapter);

        }

        adapter.setImagePaths(imagePaths);
        adapter.notifyDataSetChanged();

        // Integer.MIN_VALUE marks that the pending index has already been applied
        if (currentIndex != Integer.MIN_VALUE){

            viewPager.setCurrentItem(currentIndex);
            currentIndex = Integer.MIN_VALUE;
        }

        // Example: with the pager on index 2 of 5 images, the placeholder receives 3 and 5.
        photoCountText.setText(String.format(ResourceUtils.getString(R.string.TR_NUMERO_FOTOS_PLACEHOLDER), viewPager.getCurrentItem() + 1, adapter.getCount()));

        // onResume calls this method again each time, so the old listener is cleared before one is
        // added to avoid stacking duplicates.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                currentIndex = position;

                photoCountText.setText(String.format(ResourceUtils.getString(R.string.TR_NUMERO_FOTOS_PLACEHOLDER),
                        position + 1,
                        adapter.getCount()));


            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        if (imagePaths != null && imagePaths.size() != 0) {

            showImages();

        } else {

            DialogUtils.showErrorDialogWithActivityToFinish(this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    ResourceUtils.getString(R.string.TR_ERROR_CARGAR_IMAGEN));
        }
    }

    @Override
    public void onPause() {

        System.gc();

        super.onPause();
    }

    @Override
    public void onClick() {

        // Example: on the last page, index 4 of 5, (4 + 1) % 5 = 0, which returns to the first
        // image with a smooth scroll.
        viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % adapter.getCount(), true);

    }
}
