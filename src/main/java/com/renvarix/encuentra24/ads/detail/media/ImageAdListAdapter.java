/*
 * Supplies the pages of a ViewPager that shows an ad's media: an optional ExoPlayer page at
 * position 0, then the image paths, then the ad's VR panoramas and VR videos, then at most one
 * YouTube page. getCount adds the group sizes, and instantiateItem and getItemPath pick a group by
 * comparing a position with the image count and with the image plus VR count. Panorama and video
 * views are kept in lists until destroyItem shuts them down. The YouTube page is an empty layout
 * whose id is the ad id; refreshYoutube later places a player fragment into it.
 */
package com.renvarix.encuentra24.ads.detail.media;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.zenmeren.commons.widget.ZoomableImageView;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.VRImageVideo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import java9.util.Optional;

public class ImageAdListAdapter extends PagerAdapter {

    /**
     * Image URLs; their count sets where the VR pages start, so the list is refilled in place by
     * setImagePaths rather than replaced.
     */
    private final List<String> imagePaths;
    /**
     * Live panorama views, added when a page is built and removed in destroyItem, so callers can
     * pause or resume rendering of the pages that exist.
     */
    private final ArrayList<VrPanoramaView> panoViews;
    private final ArrayList<VrVideoView> videoViews;
    private final boolean greyBackground;
    private final LayoutInflater inflater;
    private final ImageClickListener listener;
    private final Ad ad;
    private final boolean compact;
    private final SimpleExoPlayer exoPlayer;
    /**
     * Message and index of the last VR video load failure; -1 means no error is recorded, and only
     * one failure is kept at a time, so a later one overwrites it.
     */
    private String errorMessage = "";
    private int errorPosition = -1;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean expanded;
    /**
     * Set once the YouTube fragment has initialized; refreshYoutube calls play() on it when
     * present.
     */
    private YouTubePlayer youtubePlayer;
    /**
     * The pager container seen when the YouTube page was built; refreshYoutube needs it to be
     * non-null before it rebuilds the fragment.
     */
    private ViewGroup container;
    private final Context context;


    /**
     * Passes a null player, so no player page is added and positions start at the first image.
     */
    public ImageAdListAdapter(Context context, ImageClickListener listener, boolean greyBackground, Ad ad, boolean compact) {
        this(context, listener, greyBackground, ad, compact, null);
    }

    public ImageAdListAdapter(Context context, ImageClickListener listener, boolean greyBackground, Ad ad, boolean compact, SimpleExoPlayer exoPlayer) {
        imagePaths = new ArrayList<>();
        panoViews = new ArrayList<>();
        videoViews = new ArrayList<>();
        this.greyBackground = greyBackground;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        this.ad = ad;
        this.compact = compact;
        this.exoPlayer = exoPlayer;
        this.context = context;
    }

    /**
     * Positions here leave out the player page. With 3 images and 2 VR items, 0 to 2 are images, 3
     * and 4 are VR paths and 5 is the YouTube field.
     */
    public String getItemPath(int position) {

        String path;

        // Tested first, because the YouTube position is also at least imagePaths.size() and would
        // otherwise fall into the VR branch.
        if(position == imagePaths.size() + ad.getVrImages().size()){
            path = ad.getFieldsetString("f_youtube1");
        }else if (position >= imagePaths.size()) {
            path = ad.getVrImages().get(position - imagePaths.size()).getPath();
        } else {
            path = imagePaths.get(position);
        }
        return path;
    }

    @Override
    public int getCount() {
        // Order of the sum matches page order: player, images, VR items, YouTube.
        return getPlayerCount() + getImageCount() + getVrCount() + getYoutubeItemCount();
    }

    /**
     * Gives 1 only when there is an ad, the YouTube service reports SUCCESS on this device and the
     * ad's f_youtube1 field exists and is non-empty; every other case gives 0.
     */
    private int getYoutubeItemCount(){
        boolean noYoutube = true;
        boolean youtubeEnabled = false;
        boolean youtubeAvailable = false;

        if(ad != null){
            youtubeEnabled = (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context) == YouTubeInitializationResult.SUCCESS);
            youtubeAvailable = ad.hasFieldset("f_youtube1") && !StringUtils.nullToEmpty(ad.getFieldsetString("f_youtube1")).isEmpty();

            noYoutube = !(youtubeEnabled && youtubeAvailable);
        }

        return noYoutube ? 0 : 1;
    }

    /**
     * A null ad or a null VR list yields 0 instead of throwing.
     */
    private int getVrCount() {
        return Optional.ofNullable(ad)
                .map(Ad::getVrImages)
                .map(ArrayList::size)
                .orElse(0).intValue();
    }

    private int getImageCount() {
        return imagePaths.size();
    }

    private int getPlayerCount() {
        return hasExoPlayer() ? 1 : 0;
    }

    private boolean hasExoPlayer() {
        return exoPlayer != null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view_image;

        // Shifts the pager position down by one when page 0 is the player, so the rest of the
        // method uses the same numbering as getItemPath.
        int itemPosition = hasExoPlayer() ? position - 1 : position;
        if (position == 0 && hasExoPlayer()) {
            StyledPlayerView playerView = new StyledPlayerView(container.getContext());

            playerView.setPlayer(exoPlayer);
            playerView.setBackgroundColor(Color.BLACK);
            // Bottom padding of 90 dp, converted to pixels with the display metrics.
            playerView.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, container.getContext().getResources().getDisplayMetrics()));

            view_image = playerView;

            container.addView(view_image);
        } else {

            if(ad != null && itemPosition == imagePaths.size() + ad.getVrImages().size()){
                //Youtube

                this.container = container;

                view_image = inflater.inflate(R.layout.fragment_youtube, container, false);

                // The ad id becomes the view id so showYoutubeFragment can target this view with a
                // fragment replace.
                view_image.setId((int)ad.getId());

                container.addView(view_image);
            }else if (itemPosition >= imagePaths.size() && ad != null) {

                VRImageVideo image = ad.getVrImages().get(itemPosition - imagePaths.size());
                String url = image.getPath();

                if (!image.isIsvideo()) {

                    GlideUrl glideUrl = new GlideUrl(url,
                            new LazyHeaders.Builder()
                                    .addHeader("User-Agent",
                                            "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                                    .build());

                    // Inflated without a parent; the view is attached by addView below.
                    view_image = inflater.inflate(R.layout.fragment_vr, null);

                    view_image.setBackgroundColor(ContextCompat.getColor(container.getContext(), android.R.color.black));
                    VrPanoramaView.Options options = new VrPanoramaView.Options();
                    VrPanoramaView panoView = (VrPanoramaView) view_image.findViewById(R.id.pano_view);

                    // Without a gyroscope the view is steered by touch only; with one, touch
                    // tracking is turned off and head motion drives it.
                    if (!view_image.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
                        panoView.setPureTouchTracking(true);
                    } else {
                        panoView.setTouchTrackingEnabled(false);
                    }
                    if (!compact) {
                        panoView.setPadding(0, 0, 0, DimenUtils.dpToPx(container.getContext(), 48));
                    }
                    panoView.setInfoButtonEnabled(false);
                    // Stereo sources are read as over-under halves, the rest as mono.
                    options.inputType = image.isIsstereo() ? VrPanoramaView.Options.TYPE_STEREO_OVER_UNDER : VrPanoramaView.Options.TYPE_MONO;

                    // Rendering is resumed before the bitmap arrives; the image is loaded into the
                    // view in the Glide callback.
                    panoView.resumeRendering();

                    ChatGlide.getForContext(container.getContext())
                            .asBitmap()
                            .load(glideUrl)
                            .into(new BaseTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    loadBitmap((Bitmap) resource, transition);
                                }

                                public void loadBitmap(Bitmap resource, Transition<? super Bitmap> transition) {
                                    panoView.loadImageFromBitmap(resource, options);
                                }

                                @Override
                                public void getSize(SizeReadyCallback cb) {
                                    // Requests the bitmap at its original size instead of a
                                    // view-fitted size, since the panorama gets the whole image.
                                    cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
                                }

                                @Override
                                public void removeCallback(SizeReadyCallback cb) {

                                }
                            });
                    container.addView(view_image);

                    // Registered here and removed in destroyItem, so the list holds only pages the
                    // pager still has.
                    panoViews.add(panoView);
                } else {

                    view_image = inflater.inflate(R.layout.fragment_vr_video, null);
                    view_image.setBackgroundColor(ContextCompat.getColor(container.getContext(), android.R.color.black));
                    VrVideoView videoView = (VrVideoView) view_image.findViewById(R.id.video_view);


                    if (!view_image.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
                        videoView.setPureTouchTracking(true);
                    } else {
                        videoView.setTouchTrackingEnabled(false);
                    }

                    videoView.setInfoButtonEnabled(false);
                    // The listener records load errors against itemPosition, the same index
                    // getErrorMessageAt compares.
                    videoView.setEventListener(new VrVideoListener(videoView, itemPosition));

                    if (!compact) {
                        videoView.setPadding(0, 0, 0, DimenUtils.dpToPx(container.getContext(), 48));
                    }

                    com.google.vr.sdk.widgets.video.VrVideoView.Options options = new com.google.vr.sdk.widgets.video.VrVideoView.Options();
                    options.inputFormat = VrVideoView.Options.FORMAT_DEFAULT;
                    options.inputType = image.isIsstereo() ? VrPanoramaView.Options.TYPE_STEREO_OVER_UNDER : VrPanoramaView.Options.TYPE_MONO;

                    // A failed load is printed and recorded as the error for this index. The page
                    // is still added and shown without video.
                    try {
                        videoView.loadVideo(Uri.parse(image.getPath()), options);
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = ResourceUtils.getString(R.string.TR_NO_POSIBLE_REPRODUCIR_VIDEO_360);
                        errorPosition = itemPosition;
                    }
                    // The tag holds the VR page index without the player offset.
                    view_image.setTag(itemPosition);
                    container.addView(view_image);

                    videoViews.add(videoView);
                }
            } else {

                GlideUrl glideUrl = new GlideUrl(imagePaths.get(itemPosition),
                        new LazyHeaders.Builder()
                                .addHeader("User-Agent",
                                        "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                                .build());

                view_image = inflater.inflate(R.layout.item_image_viewer, null);
                LinearLayout llImageViewPager = view_image.findViewById(R.id.ll_image_view_pager);
                if(greyBackground) llImageViewPager.setBackgroundColor(ContextCompat.getColor(view_image.getContext(), R.color.background_grey));
                ZoomableImageView imageView = (ZoomableImageView) view_image.findViewById(R.id.img_fragment_image_image);

                // Fits the image inside the view, skips the memory cache but uses Glide's
                // automatic disk cache, and shows the placeholder both while loading and on error.
                ChatGlide.getForContext(container.getContext())
                        .load(glideUrl)
                        .fitCenter()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .placeholder(R.drawable.encuentra_placeholder)
                        .error(R.drawable.encuentra_placeholder)
                        .into(imageView);
                // Any tap on the image is forwarded to the listener with no position.
                imageView.setOnClickListener(this::onImageClick);
                container.addView(view_image);
            }


        }

        return view_image;
    }

    private void onImageClick(View view) {
        listener.onClick();
    }

    /**
     * Needs context to be a FragmentActivity; otherwise the ClassCastException is only logged and
     * nothing is shown.
     */
    private void showYoutubeFragment(){

        try{
            FragmentManager supportFragmentManager = ((FragmentActivity) context).getSupportFragmentManager();

            FragmentTransaction transaction = supportFragmentManager.beginTransaction();

            // Every YouTube fragment already in the manager is removed, each in its own
            // transaction, before the new one is put in place.
            for (Fragment fragment : supportFragmentManager.getFragments()) {
                if(fragment instanceof YouTubePlayerSupportFragment){
                    supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }

            YouTubePlayerSupportFragment playerFragment = YouTubePlayerSupportFragment.newInstance();
            // Replaces into the view whose id was set to the ad id when the YouTube page was
            // built.
            transaction.replace((int) ad.getId(), playerFragment);
            transaction.commitAllowingStateLoss();

            playerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {


                @Override
                public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                    youtubePlayer = player;

                    String url = ad.getFieldsetString("f_youtube1");
                    Uri youtubeUri = Uri.parse(url);
                    // The video id comes from the v query parameter; if absent, the last path
                    // segment is used. A watch address with v=abc and a short address whose path
                    // ends in /abc both give abc.
                    String videoId = youtubeUri.getQueryParameter("v");
                    if (videoId == null) {
                        videoId = youtubeUri.getLastPathSegment();
                    }
                    youtubePlayer.loadVideo(videoId);

                    // The call to play() is delayed by 1000 ms, and any Throwable it raises is only
                    // printed.
                    container.postDelayed(() -> playVideo(), 1000);
                }

                private void playVideo() {
                    try {
                        youtubePlayer.play();
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {

                }
            });
        }catch (ClassCastException e){
            Log.e("ImageAdListAdapter", "Can't get fragment manager");
        }catch(IllegalStateException e){
            Log.e("ImageAdListAdapter", "IllegalStateException");
        }


    }

    /**
     * An existing player gets play(). Without a player, the fragment is rebuilt, but only after a
     * YouTube page has been instantiated, since container is set there. Any exception also falls
     * back to rebuilding.
     */
    public void refreshYoutube(){
        try{
            if(youtubePlayer != null){
                youtubePlayer.play();
            }else if(container != null){
                showYoutubeFragment();
            }

        }catch (Exception e){
            e.printStackTrace();
            if(container != null){
                showYoutubeFragment();
            }
        }
    }

    /**
     * Plain accessors for the expanded flag.
     */
    public boolean getExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Copies the given paths into the existing list, so later changes to the caller's list do not
     * reach the adapter.
     */
    public void setImagePaths(List<String> imagePaths) {
        this.imagePaths.clear();
        this.imagePaths.addAll(imagePaths);
    }

    public ArrayList<VrPanoramaView> getPanoViews() {
        return panoViews;
    }

    public ArrayList<VrVideoView> getVideoViews() {
        return videoViews;
    }

    /**
     * Returns the recorded message only for the index of the last failure and an empty string for
     * any other index. The stored index leaves out the player page.
     */
    public String getErrorMessageAt(int currentPosition){
        String message = "";
        if(currentPosition == errorPosition){
            message = errorMessage;
        }

        return message;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the page view itself, as returned by instantiateItem.
        View viewItem = (View) object;

        // The page type is found by looking for the panorama or video view inside it; a plain
        // image or player page has neither.
        VrPanoramaView panoView = (VrPanoramaView) viewItem.findViewById(R.id.pano_view);
        VrVideoView videoView =  viewItem.findViewById(R.id.video_view);

        if(panoView != null){
            panoViews.remove(panoView);
            panoView.pauseRendering();
            panoView.shutdown();
        }else if(videoView != null){
            videoViews.remove(videoView);
            videoView.pauseVideo();
            videoView.pauseRendering();
            videoView.shutdown();
        }else if(youtubePlayer != null && position ==imagePaths.size() + ad.getVrImages().size()){
            youtubePlayer.release();
        }

        // Every page, of any type, is detached from the container.
        container.removeView(viewItem);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own view, so identity comparison is enough.
        return view == object;
    }

    public interface ImageClickListener {

        void onClick();
    }

    /**
     * Listens to one VR video page and keeps the shared error state in step with its loads.
     */
    private class VrVideoListener extends VrVideoEventListener {

        private final VrVideoView videoView;
        private final int position;

        VrVideoListener(VrVideoView videoView, int position) {
            this.videoView = videoView;
            this.position = position;
        }

        @Override
        public void onCompletion() {
            // When playback ends the video is moved back to its start.
            videoView.seekTo(0);
        }

        @Override
        public void onLoadError(String errorMessage) {
            // The library's message is replaced with the app's own text, stored against this
            // page's index.
            ImageAdListAdapter.this.errorMessage = ResourceUtils.getString(R.string.TR_NO_POSIBLE_REPRODUCIR_VIDEO_360);
            ImageAdListAdapter.this.errorPosition = position;
            super.onLoadError(errorMessage);
        }

        @Override
        public void onLoadSuccess() {
            // Any successful load clears the recorded error, even one stored for another page.
            ImageAdListAdapter.this.errorMessage = "";
            ImageAdListAdapter.this.errorPosition = -1;
            super.onLoadSuccess();
        }
    }
}
