/*
 * A process-wide singleton holding one flag: whether the played show is live. PlaybackService sets
 * it on each play, and callers read it back to pick the kind of stop.
 */
package com.sollavo.core.clients;

/** Holds what PlaybackService plays: whether its show is live. */
public class PlaybackDataStore {
    private static final PlaybackDataStore _instance = new PlaybackDataStore();

    private boolean _isPlayedShowLive;

    public static PlaybackDataStore getInstance() {
        return _instance;
    }

    public boolean isPlayedShowLive() {
        return _isPlayedShowLive;
    }

    public void setPlayedShowLive(boolean isLive) {
        _isPlayedShowLive = isLive;
    }
}
