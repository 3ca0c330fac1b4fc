// Stand-in for ExoPlayer 1's buffer allocator: the stand-in player keeps no buffers.
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
