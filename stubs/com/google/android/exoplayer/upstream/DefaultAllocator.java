// Stand-in for ExoPlayer 1's default allocator: carries what it is handed.
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {
    /**
     * The size is ignored and nothing is allocated.
     */
    public DefaultAllocator(int individualAllocationSize) {
    }
}
