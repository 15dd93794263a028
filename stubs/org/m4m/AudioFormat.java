/*
 * Stand-in for org.m4m.AudioFormat (Media for Mobile video transcoder, not reachable here): an
 * audio track's codec, sample rate and channels. The stand-in MediaComposer copies without
 * re-encoding, so the target encoding settings are accepted and not used.
 */
package org.m4m;

public class AudioFormat {
    protected final String mimeType;
    private final int sampleRate;
    private final int channelCount;

    public AudioFormat(String mimeType, int sampleRate, int channelCount) {
        this.mimeType = mimeType;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public int getAudioSampleRateInHz() {
        return sampleRate;
    }

    public int getAudioChannelCount() {
        return channelCount;
    }

    public void setAudioBitrateInBytes(int bitrate) {
    }

    public void setAudioProfile(int profile) {
    }
}
