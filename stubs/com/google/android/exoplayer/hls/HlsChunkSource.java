// Stand-in for ExoPlayer 1's HLS chunk source: carries the playlist and the data source.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

public final class HlsChunkSource {
    public static final long DEFAULT_MIN_BUFFER_TO_SWITCH_UP_MS = 4000;
    public static final long DEFAULT_MAX_BUFFER_TO_SWITCH_DOWN_MS = 16000;

    final DataSource dataSource;
    final HlsPlaylist playlist;

    /**
     * Keeps only the data source and playlist, while ExoPlayer's chunk source uses the rest to
     * switch variants adaptively.
     */
    public HlsChunkSource(boolean isMaster, DataSource dataSource, HlsPlaylist playlist, DefaultHlsTrackSelector trackSelector,
            DefaultBandwidthMeter bandwidthMeter, PtsTimestampAdjusterProvider timestampAdjusterProvider,
            long minBufferDurationToSwitchUpMs, long maxBufferDurationToSwitchDownMs) {
        this.dataSource = dataSource;
        this.playlist = playlist;
    }
}
