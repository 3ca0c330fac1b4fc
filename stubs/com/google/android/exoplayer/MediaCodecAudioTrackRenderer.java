// Stand-in for ExoPlayer 1's audio renderer: holds its sample source and the volume it is sent.
package com.google.android.exoplayer;

/**
 * In this stub it plays no audio, unlike ExoPlayer's renderer, which decodes and plays it.
 */
public final class MediaCodecAudioTrackRenderer {
    public static final int MSG_SET_VOLUME = 1;

    final SampleSource source;
    private float volume = 1f;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector) {
        this.source = source;
    }

    void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_VOLUME) {
            // Only stored here; ExoPlayer's renderer sets it on its AudioTrack.
            volume = (Float) message;
        }
    }
}
