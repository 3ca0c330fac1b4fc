// Stand-in for ExoPlayer 1's URI data source: opens file URIs through java.net, and http and https
// URIs through OkHttp, sending the user agent. An HTTP answer outside 2xx is an IOException that
// gives its code. close() cancels the call, which ends a read that waits on the network.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class DefaultUriDataSource implements DataSource {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String userAgent;
    private final OkHttpClient client;
    private volatile Call call;
    private volatile InputStream stream;

    public DefaultUriDataSource(Context context, String userAgent) {
        this(context, null, userAgent, false);
    }

    public DefaultUriDataSource(Context context, DefaultBandwidthMeter bandwidthMeter, String userAgent) {
        this(context, bandwidthMeter, userAgent, false);
    }

    public DefaultUriDataSource(Context context, DefaultBandwidthMeter bandwidthMeter, String userAgent,
            boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        // The context and bandwidth meter are ignored, so no transfer is measured, unlike
        // ExoPlayer's.
        this.client = CLIENT.newBuilder().followSslRedirects(allowCrossProtocolRedirects).build();
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
            // Other schemes go to java.net.URL, which has no handler for content or asset URIs,
            // while ExoPlayer's source reads those too.
            stream = new URL(uri.toString()).openStream();
            return stream;
        }
        call = client.newCall(new Request.Builder().url(uri.toString()).header("User-Agent", userAgent).build());
        Response response = call.execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Response code: " + response.code());
        }
        stream = response.body().byteStream();
        return stream;
    }

    @Override
    public void close() {
        Call opened = call;
        InputStream opening = stream;
        if (opened != null) {
            opened.cancel();
        } else if (opening != null) {
            try {
                opening.close();
            } catch (IOException ignored) {
                // Closed already.
            }
        }
    }
}
