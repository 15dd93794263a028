/*
 * Stand-in for com.google.android.youtube.player.YouTubeApiServiceUtil (YouTube Android Player
 * API, never published to a registry): the stand-in player is always there.
 */
package com.google.android.youtube.player;

import android.content.Context;

public class YouTubeApiServiceUtil {
    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SUCCESS;
    }
}
