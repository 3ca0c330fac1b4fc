// Stand-in for ExoPlayer 1's bandwidth meter: the stand-in plays one track, so nothing is measured.
package com.google.android.exoplayer.upstream;

public final class DefaultBandwidthMeter {
}
