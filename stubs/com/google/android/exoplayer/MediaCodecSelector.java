// Stand-in for ExoPlayer 1's codec selector: nothing is decoded, so there is nothing to select.
package com.google.android.exoplayer;

public final class MediaCodecSelector {
    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();

    private MediaCodecSelector() {
    }
}
