// Stand-in for the Cast framework's media client, talking to a simulated receiver. Each change of
// the receiver's status reaches the listeners on the main looper, and each request is answered
// there: success while the session is connected, failure once it has ended.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();
    }

    public interface MediaChannelResult extends Result {
    }

    private final CastSession session;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private long position;
    private double volume = 1;

    public RemoteMediaClient(CastSession session) {
        this.session = session;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public PendingResult<MediaChannelResult> load(MediaInfo info, boolean autoplay, long playPosition) {
        if (session.isConnected()) {
            mediaInfo = info;
            position = playPosition;
            change(MediaStatus.PLAYER_STATE_BUFFERING);
            mainHandler.post(() -> change(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED));
        }
        return answer();
    }

    public PendingResult<MediaChannelResult> play() {
        change(MediaStatus.PLAYER_STATE_PLAYING);
        return answer();
    }

    public PendingResult<MediaChannelResult> pause() {
        change(MediaStatus.PLAYER_STATE_PAUSED);
        return answer();
    }

    public PendingResult<MediaChannelResult> stop() {
        change(MediaStatus.PLAYER_STATE_IDLE);
        return answer();
    }

    public PendingResult<MediaChannelResult> seek(long positionMs) {
        if (session.isConnected()) {
            position = positionMs;
        }
        change(playerState);
        return answer();
    }

    public PendingResult<MediaChannelResult> setStreamVolume(double volume) {
        if (session.isConnected()) {
            this.volume = volume;
        }
        change(playerState);
        return answer();
    }

    public int getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /**
     * This position stays fixed between requests, while the framework's estimate advances during
     * playback.
     */
    public long getApproximateStreamPosition() {
        return position;
    }

    public long getStreamDuration() {
        return mediaInfo == null ? 0 : mediaInfo.getStreamDuration();
    }

    /** The receiver takes the new player state while the session is connected, and reports it. */
    private void change(int state) {
        if (session.isConnected()) {
            playerState = state;
            mainHandler.post(() -> {
                for (Listener listener : listeners) {
                    // Only onStatusUpdated is ever called here, while the framework also calls the
                    // other listener methods.
                    listener.onStatusUpdated();
                }
            });
        }
    }

    private PendingResult<MediaChannelResult> answer() {
        BasePendingResult<MediaChannelResult> result = new BasePendingResult<MediaChannelResult>(Looper.getMainLooper()) {
            @Override
            protected MediaChannelResult createFailedResult(Status status) {
                return () -> status;
            }
        };
        mainHandler.post(() -> {
            // Here the only failure is an ended session, while the framework's requests can also
            // fail on timeouts or receiver errors.
            Status status = session.isConnected() ? Status.RESULT_SUCCESS
                    : new Status(CommonStatusCodes.ERROR, "The Cast session has ended");
            result.setResult(() -> status);
        });
        return result;
    }
}
