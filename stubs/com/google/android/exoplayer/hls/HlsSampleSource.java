// Stand-in for ExoPlayer 1's HLS sample source: the playlist's first entry, read through the
// chunk source's data source.
package com.google.android.exoplayer.hls;

import android.net.Uri;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

public final class HlsSampleSource implements SampleSource {
    private final HlsChunkSource chunkSource;

    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution) {
        this.chunkSource = chunkSource;
    }

    @Override
    public DataSource getDataSource() {
        return chunkSource.dataSource;
    }

    @Override
    public Uri getUri() throws IOException {
        if (chunkSource.playlist.entries.isEmpty()) {
            throw new IOException("The playlist has no entries");
        }
        // Only the first entry is used, while ExoPlayer loads the playlist's segments or variants
        // in turn.
        return Uri.parse(chunkSource.playlist.entries.get(0));
    }
}
