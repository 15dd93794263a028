/*
 * Stand-in for org.m4m.android.AudioFormatAndroid (Media for Mobile video transcoder, not
 * reachable here): an AudioFormat made on Android.
 */
package org.m4m.android;

import org.m4m.AudioFormat;

public class AudioFormatAndroid extends AudioFormat {
    public AudioFormatAndroid(String mimeType, int sampleRate, int channelCount) {
        super(mimeType, sampleRate, channelCount);
    }
}
