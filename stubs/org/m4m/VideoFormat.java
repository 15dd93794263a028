/*
 * Stand-in for org.m4m.VideoFormat (Media for Mobile video transcoder, not reachable here): a
 * video track's codec and frame size. The stand-in MediaComposer copies without re-encoding, so
 * the target encoding settings are accepted and not used.
 */
package org.m4m;

public class VideoFormat {
    protected final String mimeType;
    protected final int width;
    protected final int height;

    public VideoFormat(String mimeType, int width, int height) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }

    public void setVideoBitRateInKBytes(int bitRate) {
    }

    public void setVideoFrameRate(int frameRate) {
    }

    public void setVideoIFrameInterval(int interval) {
    }
}
