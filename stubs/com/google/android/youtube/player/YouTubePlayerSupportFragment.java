/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayerSupportFragment (YouTube Android
 * Player API, never published to a registry; its player is YouTube's app). A plain fragment: its
 * view shows the id of the video loaded, and its player tells its listener (on the main thread)
 * of loading and starting that video. Nothing plays, so the video never ends.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private TextView view;
    private YouTubePlayer.OnInitializedListener initializedListener;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /** The player is handed out once the fragment has its view. */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        initializedListener = listener;
        if (view != null) initialized();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        return view;
    }

    @Override
    public void onViewCreated(View created, Bundle savedInstanceState) {
        if (initializedListener != null) initialized();
    }

    private void initialized() {
        YouTubePlayer.OnInitializedListener listener = initializedListener;
        initializedListener = null;
        listener.onInitializationSuccess(this, new Player(), false);
    }

    private class Player implements YouTubePlayer {
        private PlayerStateChangeListener stateListener;
        private String videoId;

        @Override
        public void setFullscreenControlFlags(int flags) {
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            view.setText("YouTube: " + videoId);
            view.post(() -> {
                if (stateListener != null) {
                    stateListener.onLoading();
                    stateListener.onLoaded(videoId);
                }
            });
        }

        @Override
        public void play() {
            view.post(() -> {
                if (stateListener != null && videoId != null) stateListener.onVideoStarted();
            });
        }

        @Override
        public void release() {
            stateListener = null;
        }
    }
}
