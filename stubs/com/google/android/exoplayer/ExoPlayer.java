// Stand-in for the ExoPlayer 1 player, which no registry here serves: it decodes nothing and
// plays no sound. prepare() opens the renderer's source off the calling thread and reads it
// through; the listeners hear BUFFERING, READY at the first bytes, ENDED at the end, or an error.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ExoPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * Ignores all three arguments, while ExoPlayer 1 sizes the renderer count and buffering by
         * them.
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayer();
        }
    }

    private final Handler handler = new Handler(Looper.myLooper());
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private volatile boolean playWhenReady;
    private volatile int playbackState = STATE_IDLE;
    private volatile long position;
    /** The source that the current prepare() reads; reports of any other are dropped. */
    private volatile DataSource source;

    private ExoPlayer() {
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * Posts the callbacks even when the value is unchanged, while ExoPlayer 1 tells listeners only
     * on a change, and at once.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
            for (Listener listener : listeners) {
                listener.onPlayWhenReadyCommitted();
            }
        });
    }

    public void prepare(MediaCodecAudioTrackRenderer renderer) {
        SampleSource sampleSource = renderer.source;
        DataSource data = sampleSource.getDataSource();
        source = data;
        playbackState = STATE_BUFFERING;
        report(data, STATE_BUFFERING, null);
        new Thread(() -> {
            try {
                InputStream in = data.open(sampleSource.getUri());
                byte[] buffer = new byte[8192];
                boolean ready = false;
                for (int read; (read = in.read(buffer)) != -1; ) {
                    if (!ready && read > 0) {
                        ready = true;
                        report(data, STATE_READY, null);
                    }
                }
                report(data, STATE_ENDED, null);
            } catch (Exception e) {
                report(data, STATE_IDLE, new ExoPlaybackException(e));
            } finally {
                data.close();
            }
        }, "ExoPlayer stand-in").start();
    }

    /** Applies a state of the given source's read on the player's looper, if it is still current. */
    private void report(DataSource data, int state, ExoPlaybackException error) {
        handler.post(() -> {
            if (source != data) {
                return;
            }
            playbackState = state;
            if (error != null) {
                source = null;
            }
            for (Listener listener : listeners) {
                if (error != null) {
                    listener.onPlayerError(error);
                } else {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    public void stop() {
        DataSource data = source;
        source = null;
        playbackState = STATE_IDLE;
        if (data != null) {
            data.close();
        }
        report(null, STATE_IDLE, null);
    }

    /**
     * Only stops, while ExoPlayer 1's release also ends its playback thread.
     */
    public void release() {
        stop();
    }

    /**
     * Only stores the value, while ExoPlayer 1 seeks the media there.
     */
    public void seekTo(long positionMs) {
        position = positionMs;
    }

    public long getCurrentPosition() {
        return position;
    }

    /** Unknown (-1): nothing is decoded. */
    public long getDuration() {
        return -1;
    }

    /**
     * Runs the renderer's handler at once on the calling thread, while ExoPlayer 1 queues the
     * message for its playback thread.
     */
    public void sendMessage(MediaCodecAudioTrackRenderer renderer, int messageType, Object message) {
        renderer.handleMessage(messageType, message);
    }
}
