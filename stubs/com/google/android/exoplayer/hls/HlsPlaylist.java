// Stand-in for ExoPlayer 1's HLS playlist: the absolute URIs of its entries, in order.
package com.google.android.exoplayer.hls;

import java.util.List;

public final class HlsPlaylist {
    final List<String> entries;

    HlsPlaylist(List<String> entries) {
        this.entries = entries;
    }
}
