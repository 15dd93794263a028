/*
 * Feeds a ViewPager with an ad's media pages in a fixed order: an optional ExoPlayer page first,
 * then one page per image URL, then, only when openViewer is set, one page per VR panorama or 360
 * video, and finally a single YouTube page if the YouTube service is available and the ad has an
 * f_youtube1 value. instantiateItem turns each pager position into a media index by dropping the
 * player page, then builds the matching view. destroyItem tears down VR views and the YouTube
 * player. The YouTube page gets no player until resumeYoutube inserts the player fragment into it.
 * Taps open the image viewer when openViewer is set, and otherwise broadcast an ad-detail launch
 * intent.
 */
package com.renvarix.encuentra24.ads.detail.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.vr.sdk.widgets.pano.VrPanoramaEventListener;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.VRImageVideo;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdMediaAdapter extends PagerAdapter {

    private final LayoutInflater inflater;
    private final Context context;
    private final Ad ad;
    /**
     * Filled only by setImageUrls. Its size sets where the VR and YouTube pages start.
     */
    private final ArrayList<String> imageUrls = new ArrayList<>();
    /**
     * VR views that are currently instantiated. instantiateItem adds them, destroyItem removes
     * them, and callers reach them through the getters.
     */
    private final ArrayList<VrPanoramaView> panoViews = new ArrayList<>();
    private final ArrayList<VrVideoView> videoViews = new ArrayList<>();
    private final boolean hideFullscreen;
    private final boolean openViewer;
    /**
     * When non-null, pager position 0 shows this player and every later page shifts by one.
     */
    private final SimpleExoPlayer player;
    /**
     * Set when the YouTube fragment initializes. resumeYoutube uses its presence to resume
     * playback instead of rebuilding the fragment.
     */
    private YouTubePlayer youtubePlayer;
    /**
     * The pager container recorded when the YouTube page is built. Its presence lets resumeYoutube
     * create the fragment, and it schedules the delayed play call.
     */
    private ViewGroup youtubeContainer;
    private final Callback listener;
    private String transitionName;
    /**
     * Holds one VR video load error, keyed by that video's media index. -1 means there is none.
     */
    private String errorMessage = "";
    private int errorPosition = -1;

    /**
     * Notified when YouTube leaves fullscreen (setOrientation), and when a YouTube or 360 video
     * finishes.
     */
    public interface Callback {
        void setOrientation();

        void onVideoEnded();
    }

    public AdMediaAdapter(Context context, Callback listener, Ad ad, boolean hideFullscreen, boolean openViewer) {
        this(context, listener, ad, hideFullscreen, openViewer, null);
    }

    /**
     * Taps that open the viewer, and the YouTube fragment, need an Activity context. A null
     * context falls back to the application context.
     */
    public AdMediaAdapter(Context context, Callback listener, Ad ad, boolean hideFullscreen, boolean openViewer, SimpleExoPlayer player) {

        if (context != null) {
            this.context = context;
        } else {
            this.context = Encuentra24Application.getInstance().getApplicationContext();
        }

        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.ad = ad;
        this.hideFullscreen = hideFullscreen;
        this.openViewer = openViewer;
        this.player = player;
        this.listener = listener;
    }

    /**
     * Takes a media index, not a pager position, so callers must subtract the player page
     * themselves. Example with 3 images and 2 VR items: 0-2 give image URLs, 3-4 give VR paths,
     * and 5 gives the YouTube field.
     */
    public String getMediaUrl(int position) {
        if (position == imageUrls.size() + ad.getVrImages().size()) { // Youtube
            return ad.getFieldsetString("f_youtube1");
        }
        if (position >= imageUrls.size()) { // VR Media
            return ad.getVrImages().get(position - imageUrls.size()).getPath();
        }        // Normal Photo
        return imageUrls.get(position);
    }

    @Override
    public int getCount() {
        // Example: a player, 3 images, 2 VR items and a YouTube link with openViewer set give
        // 1+3+2+1 = 7 pages. Without openViewer the same ad gives 4.
        return getPlayerItemCount() + getImageItemCount() + getVrItemCount() + getYoutubeItemCount();
    }

    /**
     * All three must hold: openViewer is set, the YouTube API service reports SUCCESS on this
     * device, and f_youtube1 exists and is non-empty. If any fails, the page is left out of the
     * count.
     */
    private int getYoutubeItemCount() {
        boolean viewer = openViewer;
        boolean youtubeOk = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context) == YouTubeInitializationResult.SUCCESS;
        boolean youtubeUrl = ad.hasFieldset("f_youtube1") && !StringUtils.nullToEmpty(ad.getFieldsetString("f_youtube1")).isEmpty();
        return viewer && youtubeOk && youtubeUrl ? 1 : 0;
    }

    private int getVrItemCount() {
        // Cuanta la cantidad de images n360 si el openViewer está habilitado
        return openViewer ? ad.getVrImages().size() : 0;
    }

    private int getImageItemCount() {
        return imageUrls.size();
    }

    private int getPlayerItemCount() {
        return hasPlayer() ? 1 : 0;
    }

    private boolean hasPlayer() {
        return player != null;
    }

    /**
     * With openViewer, opens the viewer on the large versions of the image URLs, starting at the
     * given index. Otherwise the given value is broadcast as the ad position.
     */
    private void onItemClick(int position, View view) {
        if (openViewer) {
            ArrayList<String> images = GenericUtils.getLargeImages(imageUrls);
            LaunchUtils.launchImageViewerActivity((Activity) context, images, position, ad, hideFullscreen);
        } else {
            sendAdDetailBroadcast(position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Media index without the leading player page
        int index = hasPlayer() ? position - 1 : position;
        View view;
        // Is player
        if (position == 0 && hasPlayer()) {
            // The player page handles touches through its own gesture detector. onDown returns
            // true so the detector receives the whole gesture, and a single tap opens the viewer
            // or broadcasts, both with pager position 0.
            PlayerView exoView = new PlayerView(container.getContext()) {

                private final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        if (openViewer) {
                            ArrayList<String> images = GenericUtils.getLargeImages(imageUrls);
                            LaunchUtils.launchImageViewerActivity((Activity) context, images, position, ad, hideFullscreen);
                        } else {
                            sendAdDetailBroadcast(position);
                        }
                        return true;
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                });

                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            };
            view = exoView;
            exoView.setPlayer(player);
            // Playback controls are hidden, so the page shows only the video on black.
            exoView.setUseController(false);
            exoView.setBackgroundColor(Color.BLACK);
            container.addView(view);
            // Is Youtube
        } else if (index == imageUrls.size() + ad.getVrImages().size()) { // Youtube position
            // Only a placeholder is added here. showYoutubeFragment later replaces the view whose
            // id is the ad id cast to int, so this id must match what it targets.
            youtubeContainer = container;
            view = inflater.inflate(R.layout.fragment_youtube, container, false);
            view.setId((int) ad.getId());
            container.addView(view);
            // Is Vr
        } else if (index >= imageUrls.size()) { // 360 Positions
            // The index into the VR list is the media index minus the image count; with 3 images,
            // index 4 picks VR item 1.
            VRImageVideo vrImageVideo = ad.getVrImages().get(index - imageUrls.size());
            String imageVideoUrl = vrImageVideo.getPath();
            boolean isVideo = vrImageVideo.isIsvideo();

            if (isVideo) {
                view = inflater.inflate(R.layout.fragment_vr_video, null);
                final VrVideoView videoView = view.findViewById(R.id.video_view);
                // Without a gyroscope the view pans by touch only. With one, touch panning is
                // turned off and orientation is left to the sensor.
                if (!view.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
                    videoView.setPureTouchTracking(true);
                } else {
                    videoView.setTouchTrackingEnabled(false);
                }

                videoView.setInfoButtonEnabled(false);
                // The listener keeps the media index, which it uses to launch the viewer and to
                // record load errors.
                videoView.setEventListener(new VideoEventListener(videoView, index));

                if (hideFullscreen) {
                    videoView.setFullscreenButtonEnabled(false);
                    videoView.setStereoModeButtonEnabled(false);
                }

                VrVideoView.Options options = new VrVideoView.Options();
                options.inputFormat = VrVideoView.Options.FORMAT_DEFAULT;
                // Stereo sources are read as over-under pairs, and everything else as mono.
                options.inputType = vrImageVideo.isIsstereo() ? VrVideoView.Options.TYPE_STEREO_OVER_UNDER : VrVideoView.Options.TYPE_MONO;

                // Only an IOException thrown here shows the toast. Asynchronous load errors arrive
                // in VideoEventListener.onLoadError instead.
                try {
                    videoView.loadVideo(Uri.parse(vrImageVideo.getPath()), options);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(context, ResourceUtils.getString(R.string.TR_NO_POSIBLE_REPRODUCIR_VIDEO_360), Toast.LENGTH_SHORT).show();
                }

                // The tag stores the media index, not the pager position.
                view.setTag(index);
                container.addView(view);
                // Registered so callers can pause or resume it through getVideoViews. destroyItem
                // removes it again.
                videoViews.add(videoView);
            } else {    // is normal vr image
                // The request carries a fixed User-Agent header.
                GlideUrl glideUrl = new GlideUrl(imageVideoUrl, new LazyHeaders.Builder().addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2").build());

                view = inflater.inflate(R.layout.fragment_vr, null);
                final VrPanoramaView panoView = view.findViewById(R.id.pano_view);
                final VrPanoramaView.Options options = new VrPanoramaView.Options();
                if (!view.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
                    panoView.setPureTouchTracking(true);
                } else {
                    panoView.setTouchTrackingEnabled(false);
                }
                panoView.setInfoButtonEnabled(false);

                panoView.setEventListener(new PanoramaClickListener(index));

                if (hideFullscreen) {
                    panoView.setFullscreenButtonEnabled(false);
                    panoView.setStereoModeButtonEnabled(false);
                }

                options.inputType = vrImageVideo.isIsstereo() ? VrPanoramaView.Options.TYPE_STEREO_OVER_UNDER : VrPanoramaView.Options.TYPE_MONO;

                // The bitmap goes through a custom target because VrPanoramaView takes bitmaps,
                // not drawables. The captured options apply the stereo setting when the image
                // arrives.
                ChatGlide.getForContext(context)
                        .asBitmap()
                        .load(glideUrl)
                        .into(new BaseTarget() {

                            public void loadBitmap(Bitmap resource, Transition<? super Bitmap> transition) {
                                panoView.loadImageFromBitmap(resource, options);
                            }

                            @Override
                            public void onResourceReady(Object resource, Transition transition) {
                                loadBitmap((Bitmap) resource, transition);
                            }

                            @Override
                            public void getSize(SizeReadyCallback cb) {
                                // Integer.MIN_VALUE is Glide's SIZE_ORIGINAL, so the panorama
                                // loads at full resolution instead of being scaled to a view size.
                                cb.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
                            }

                            @Override
                            public void removeCallback(SizeReadyCallback cb) {
                                // Not needed
                            }
                        });

                // Set the Tag here.
                view.setTag(index);
                container.addView(view);
                // Tracked like the video views, so callers can reach it and destroyItem can remove
                // it.
                panoViews.add(panoView);
            }
        } else {                                                // Is an Image
            // Uses the same User-Agent header as the VR image requests.
            GlideUrl glideUrl = new GlideUrl(imageUrls.get(index), new LazyHeaders.Builder().addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2").build());

            view = inflater.inflate(R.layout.fragment_image, null);

            ImageView imageView = view.findViewById(R.id.img_fragment_image_image);
            // Only the first image of the ad whose id matches transitionName gets the
            // shared-element name, and only on API 21+, where setTransitionName exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (String.valueOf(ad.getId()).equals(transitionName) && index == 0) {
                    imageView.setTransitionName(transitionName);
                }
            }

            // The placeholder also serves as the error image, so a failed load looks like one
            // still pending.
            ChatGlide.getForContext(context)
                    .load(glideUrl)
                    .placeholder(R.drawable.encuentra_placeholder)
                    .error(R.drawable.encuentra_placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
            container.addView(view);
            // The viewer gets the media index; the broadcast gets the pager position.
            view.setOnClickListener(view2 -> onItemClick(openViewer ? index : position, view2));
        }

        return view;
    }

    /**
     * Requires a FragmentActivity context and the ad-id placeholder already attached. Earlier
     * YouTube fragments are each removed in their own commit, then a new one replaces the
     * placeholder. A ClassCastException or IllegalStateException is logged and leaves the page
     * without a player.
     */
    private void showYoutubeFragment() {
        try {
            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Remove possible previous YoutubeFragment to Add.
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment instanceof YouTubePlayerSupportFragment) {
                    fragmentManager.beginTransaction().remove(fragment).commit();
                }
            }

            YouTubePlayerSupportFragment youTubePlayerSupportFragment = YouTubePlayerSupportFragment.newInstance();
            transaction.replace((int) ad.getId(), youTubePlayerSupportFragment);
            transaction.commit();

            youTubePlayerSupportFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {

                @Override
                public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                    youtubePlayer = player;

                    youtubePlayer.setFullscreenControlFlags(5);
                    youtubePlayer.setOnFullscreenListener(fullscreenValue -> {
                        if (!fullscreenValue) {
                            listener.setOrientation();
                        }
                    });

                    String youtubeUrl = ad.getFieldsetString("f_youtube1");
                    // Takes the "v" parameter: "watch?v=abc&t=5" yields "abc". With no "v"
                    // parameter, the last path segment is used.
                    Uri youtubeUri = Uri.parse(youtubeUrl);
                    String playItem = youtubeUri.getQueryParameter("v");
                    if (playItem == null) {
                        playItem = youtubeUri.getLastPathSegment();
                    }

                    // loadVideo starts loading, and play is called again after 1000 ms on the
                    // container's handler. Any error there is printed, not thrown.
                    youtubePlayer.loadVideo(playItem);
                    youtubeContainer.postDelayed(() -> {
                        try {
                            youtubePlayer.play();
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }, 1000);
                    // Only onVideoEnded is acted on; it is forwarded to the callback.
                    youtubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {

                        @Override
                        public void onVideoStarted() {
                        }

                        @Override
                        public void onLoading() {
                        }

                        @Override
                        public void onAdStarted() {
                        }

                        @Override
                        public void onVideoEnded() {
                            listener.onVideoEnded();
                        }

                        @Override
                        public void onLoaded(String s) {
                        }

                        @Override
                        public void onError(YouTubePlayer.ErrorReason errorReason) {
                        }
                    });
                }

                // Initialization failures are ignored, leaving youtubePlayer null so a later
                // resumeYoutube rebuilds the fragment.
                @Override
                public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                }
            });
        } catch (ClassCastException e) {
            Log.e("ImageAdListAdapter", "Can't get fragment manager");
        } catch (IllegalStateException e) {
            Log.e("ImageAdListAdapter", "IllegalStateException");
        }
    }

    /**
     * The whole Ad travels as an extra, together with the pager position, under a fixed action
     * name.
     */
    private void sendAdDetailBroadcast(int position) {
        Intent detailIntent = new Intent();
        detailIntent.setAction("com.renvarix.encuentra24.ACTION_LAUNCH_AD_DETAIL");
        detailIntent.putExtra("AD", ad);
        detailIntent.putExtra("EXTRA_KEY_INTENT_AD_POSITION", position);
        context.sendBroadcast(detailIntent);
    }

    /**
     * Replaces the list contents. The page count depends on this list, so notifyDataSetChanged
     * must follow.
     */
    public void setImageUrls(List<String> imageUrls) {
        this.imageUrls.clear();
        this.imageUrls.addAll(imageUrls);
    }

    /**
     * Returns the live list, holding only VR panoramas currently instantiated.
     */
    public ArrayList<VrPanoramaView> getPanoViews() {
        return panoViews;
    }

    public ArrayList<VrVideoView> getVideoViews() {
        return videoViews;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are told apart by searching for the VR view ids. Player and image pages fall
        // through to plain removal.
        View view = (View) object;
        final VrPanoramaView vrPanoramaView = view.findViewById(R.id.pano_view);
        final VrVideoView vrVideoView = view.findViewById(R.id.video_view);

        if (vrPanoramaView != null) {
            panoViews.remove(vrPanoramaView);
            vrPanoramaView.pauseRendering();
            vrPanoramaView.shutdown();
        } else if (vrVideoView != null) {
            videoViews.remove(vrVideoView);
            vrVideoView.pauseVideo();
            vrVideoView.pauseRendering();
            vrVideoView.shutdown();
        } else if (youtubePlayer != null && position - getPlayerItemCount() == imageUrls.size() + ad.getVrImages().size()) { // Youtube position
            youtubePlayer.release();
        }

        container.removeView(view);
    }

    public void setTransitionName(String transitionName) {
        this.transitionName = transitionName;
    }

    /**
     * Only the latest VR video load result is kept. Callers must pass the media index the listener
     * was built with, which is the pager position minus the player page.
     */
    public String getErrorFor(int position) {
        if (position == errorPosition) {
            return errorMessage;
        }
        return "";
    }

    /**
     * Plays an existing player. Otherwise it builds the fragment, but only if the YouTube page has
     * been instantiated. If play throws, the fragment is rebuilt instead.
     */
    public void resumeYoutube() {
        try {
            if (youtubePlayer != null) {
                youtubePlayer.play();
            } else if (youtubeContainer != null) {
                showYoutubeFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (youtubeContainer != null) {
                showYoutubeFragment();
            }
        }
    }

    //region Inner Classes

    private class PanoramaClickListener extends VrPanoramaEventListener {

        /**
         * The media index of the panorama page, passed to the viewer on click.
         */
        private final int position;

        PanoramaClickListener(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onClick() {
            super.onClick();
            ArrayList<String> images = GenericUtils.getLargeImages(imageUrls);
            LaunchUtils.launchImageViewerActivity((Activity) context, images, position, ad, hideFullscreen);
        }
    }

    private class VideoEventListener extends VrVideoEventListener {

        private final int position;
        private final VrVideoView videoView;

        VideoEventListener(VrVideoView videoView, int position) {
            super();
            this.videoView = videoView;
            this.position = position;
        }

        @Override
        public void onClick() {
            super.onClick();

            ArrayList<String> images = GenericUtils.getLargeImages(imageUrls);
            LaunchUtils.launchImageViewerActivity((Activity) context, images, position, ad, hideFullscreen);
        }

        @Override
        public void onCompletion() {
            // Rewinds to the start so the video can replay, then notifies the callback.
            videoView.seekTo(0);
            listener.onVideoEnded();
        }

        @Override
        public void onLoadError(String errorMessage) {
            // Stores a fixed localized message for this index, overwriting any earlier error.
            // getErrorFor reads it.
            AdMediaAdapter.this.errorMessage = ResourceUtils.getString(R.string.TR_NO_POSIBLE_REPRODUCIR_VIDEO_360);
            AdMediaAdapter.this.errorPosition = position;
            super.onLoadError(errorMessage);
        }

        @Override
        public void onLoadSuccess() {
            // Clears the stored error, whichever position recorded it.
            AdMediaAdapter.this.errorMessage = "";
            AdMediaAdapter.this.errorPosition = -1;
            super.onLoadSuccess();
        }
    }

    //endregion

}
