// Stand-in for ExoPlayer 1's load control: the stand-in player buffers nothing.
package com.google.android.exoplayer;

public interface LoadControl {
}
