package com.renvarix.encuentra24.ads.detail;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.google.vr.sdk.widgets.video.VrVideoView;
import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.ads.detail.media.ImageAdListAdapter;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.utils.DialogUtils;

import java.util.List;

/**
 * Full-screen gallery of an ad ("AD"): its photos ("PATHS", zoomable), then its 360 photos and
 * videos and its YouTube video, opened at "INDEX".
 */
public class ImageViewerActivity extends DeepLinkActivity implements ImageAdListAdapter.ImageClickListener {

    private ViewPager viewPager;
    private TextView photoCountText;
    private ImageAdListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer_chat);

        Intent intent = getIntent();
        List<String> imagePaths = intent.getStringArrayListExtra("PATHS");
        if (imagePaths == null || imagePaths.isEmpty()) {
            DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    ResourceUtils.getString(R.string.TR_ERROR_CARGAR_IMAGEN));
            return;
        }
        Ad ad = intent.getParcelableExtra("AD");

        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        photoCountText = findViewById(R.id.tv_ad_number_photos);
        viewPager = findViewById(R.id.viewpager_image_viewer);
        viewPager.setOffscreenPageLimit(1);

        adapter = new ImageAdListAdapter(this, this, false, ad, false);
        adapter.setImagePaths(imagePaths);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
                // A 360 video that failed to load says so when its page is reached.
                if (!adapter.getErrorMessageAt(position).isEmpty())
                    Toast.makeText(ImageViewerActivity.this, adapter.getErrorMessageAt(position), Toast.LENGTH_SHORT).show();
                // The YouTube page is the last one: its player starts when it is reached.
                if (position == adapter.getCount() - 1 && adapter.getCount() > imagePaths.size()) {
                    adapter.refreshYoutube();
                }
            }
        });

        int index = Math.max(0, Math.min(intent.getIntExtra("INDEX", 0), adapter.getCount() - 1));
        viewPager.setCurrentItem(index, false);
        showPosition(index);
    }

    private void showPosition(int position) {
        photoCountText.setText(String.format(ResourceUtils.getString(R.string.TR_NUMERO_FOTOS_PLACEHOLDER), position + 1, adapter.getCount()));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            for (VrPanoramaView panoView : adapter.getPanoViews()) panoView.resumeRendering();
            for (VrVideoView videoView : adapter.getVideoViews()) videoView.resumeRendering();
        }
    }

    @Override
    public void onPause() {
        if (adapter != null) {
            for (VrPanoramaView panoView : adapter.getPanoViews()) panoView.pauseRendering();
            for (VrVideoView videoView : adapter.getVideoViews()) {
                videoView.pauseVideo();
                videoView.pauseRendering();
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            for (VrPanoramaView panoView : adapter.getPanoViews()) panoView.shutdown();
            for (VrVideoView videoView : adapter.getVideoViews()) videoView.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onClick() {
        // A tap on a photo shows the next one, from the last back to the first.
        viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % adapter.getCount(), true);
    }
}
