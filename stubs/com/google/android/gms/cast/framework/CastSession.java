// Stand-in for the Cast framework's session: connected until its manager ends it, with the
// simulated receiver's media client.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    volatile boolean connected = true;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient(this);

    CastSession() {
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Never null here, while the framework's method may return null.
     */
    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
