// Stand-in for ExoPlayer 1's default load control: carries what it is handed.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

public final class DefaultLoadControl implements LoadControl {
    /**
     * Drops the allocator; ExoPlayer 1's DefaultLoadControl keeps it.
     */
    public DefaultLoadControl(Allocator allocator) {
    }
}
