// Stand-in for ExoPlayer 1's HLS playlist parser: takes a text that begins with #EXTM3U and keeps
// the URIs of its entries, resolved against the playlist's URL.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class HlsPlaylistParser implements ManifestFetcher.Parser<HlsPlaylist> {

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header");
        }
        URL base = new URL(connectionUrl);
        List<String> entries = new ArrayList<>();
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // Every tag line is dropped here, while ExoPlayer's parser reads tags such as #EXTINF
            // and #EXT-X-STREAM-INF.
            if (!line.isEmpty() && !line.startsWith("#")) {
                entries.add(new URL(base, line).toString());
            }
        }
        return new HlsPlaylist(entries);
    }
}
