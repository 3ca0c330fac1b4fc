// Stand-in for ExoPlayer 1's sample source: names the media that the player reads, and the data
// source that it reads it through.
package com.google.android.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

public interface SampleSource {
    /**
     * ExoPlayer's SampleSource has no such accessors; the stub adds these two.
     */
    DataSource getDataSource();

    Uri getUri() throws IOException;
}
