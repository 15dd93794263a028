/*
 * Stand-in for org.m4m.android.VideoFormatAndroid (Media for Mobile video transcoder, not
 * reachable here): a VideoFormat made on Android.
 */
package org.m4m.android;

import org.m4m.VideoFormat;

public class VideoFormatAndroid extends VideoFormat {
    public VideoFormatAndroid(String mimeType, int width, int height) {
        super(mimeType, width, height);
    }
}
