// Stand-in for ExoPlayer 1's HLS track selector: the stand-in plays the playlist's first entry.
package com.google.android.exoplayer.hls;

import android.content.Context;

public final class DefaultHlsTrackSelector {
    private DefaultHlsTrackSelector() {
    }

    /**
     * The context is ignored, and this instance selects nothing.
     */
    public static DefaultHlsTrackSelector newDefaultInstance(Context context) {
        return new DefaultHlsTrackSelector();
    }
}
