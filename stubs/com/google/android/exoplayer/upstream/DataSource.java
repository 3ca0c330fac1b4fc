// Stand-in for ExoPlayer 1's data source: opens a URI for reading; close() may come from another
// thread and ends any wait on the open stream.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    /**
     * ExoPlayer's open takes a DataSpec and returns a length.
     */
    InputStream open(Uri uri) throws IOException;

    void close();
}
