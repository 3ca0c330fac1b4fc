// Stand-in for ExoPlayer 1's timestamp adjuster provider: nothing is decoded, so nothing is adjusted.
package com.google.android.exoplayer.hls;

public final class PtsTimestampAdjusterProvider {
}
