/*
 * Wraps an ExoPlayer audio player behind the PlayerWrapper state machine so callers can drive it
 * with calls like prepareAsync, start, pause and stop. prepareAsync picks a path from the URL
 * ending: an "m3u8" URL first loads the playlist, and onSingleManifest then builds an HLS
 * renderer, while any other URL gets an extractor renderer at once. ExoPlayer listener callbacks
 * turn playback states and errors into State values through setState. A once-a-second handler
 * tick, started in the constructor and restarted by each prepare, rebuilds the player after ten
 * seconds of buffering. release stops that tick and frees the player on a background thread.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.utils.Logger;

import java.io.IOException;
import java.util.EnumSet;

public class ExoPlayerWrapper extends PlayerWrapper implements ExoPlayer.Listener, ManifestFetcher.ManifestCallback<HlsPlaylist> {
    public static final String PLAYBACK_ACTION = "playbackAction";

    /**
     * Each allocation is 64 KiB, and 256 of them give the requested buffer size of 256 * 65536 =
     * 16,777,216 bytes (16 MiB) used by both renderer paths.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    private String _streamUrl;
    private float _currentVolume = 1.0f;

    private ExoPlayer _player;

    private MediaCodecAudioTrackRenderer _audioTrackRenderer;

    private ManifestFetcher<HlsPlaylist> playlistFetcher;
    private boolean lostConnectionHasBeenShowed = false;
    private String userAgent;

    /**
     * Counts ticks seen in STATE_BUFFERING. It is cleared on reaching STARTED, when
     * play-when-ready is committed, after each restart, and on every tick while an error or lost
     * connection is flagged.
     */
    private int bufferingSecsCount = 0;
    private boolean isError = false;
    private boolean internetLost = false;
    // Restarts the stream after ten seconds of continuous buffering
    Runnable bufferingListener = new Runnable() {

        @Override
        public void run() {
            // While an error or a lost connection is flagged, the count is held at zero, so a
            // restart is never triggered in that time.
            if (isError || internetLost) {
                bufferingSecsCount = 0;
            } else {
                if (_player != null && _player.getPlaybackState() == ExoPlayer.STATE_BUFFERING) {
                    bufferingSecsCount++;
                }
                // On the tenth buffering tick the player is rebuilt. stop(false) keeps the current
                // state visible, release drops the player and the tick, and prepareAsync builds a
                // new player and posts the tick again.
                if (bufferingSecsCount >= 10) {
                    stop(false);
                    release();
                    prepareAsync();
                    bufferingSecsCount = 0;
                }
            }
            // The tick reschedules itself on every branch, so it runs once a second from
            // construction, and from each prepare, until release().
            handler.removeCallbacks(this);
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * new Handler() binds to the Looper of the thread that builds this object, so the wrapper must
     * be constructed on a thread with a Looper, and every tick runs there.
     */
    private Handler handler = new Handler();

    public ExoPlayerWrapper(Context context) {
        super(context);
        // The tick runs from construction, even before any data source is set. It only counts
        // ticks while a player exists and is buffering.
        handler.postDelayed(bufferingListener, 1000);
    }

    @Override
    public void setDataSource(String streamURL) {
        // The URL is only taken while IDLE. In any other state the call is logged and ignored, so
        // changePlayedUrl or reset must be used first.
        if (_currentState == State.IDLE) {
            _streamUrl = streamURL;
        } else {
            Logger.logD("ExoPlayer: Can't set stream URL while player in state " + _currentState);
        }
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public void prepareAsync() {
        prepareAsync(true);
    }

    @Override
    public void prepareAsync(boolean autoPlay) {
        if (_streamUrl == null) {
            Logger.logE("ExoPlayer: stream url cannot be null");
        } else {
            //Instantiate the player
            _player = ExoPlayer.Factory.newInstance(1, 4000, 1000);
            // Removing the callback before posting it again keeps a single tick in the queue when
            // prepare is called repeatedly.
            handler.removeCallbacks(bufferingListener);
            handler.postDelayed(bufferingListener, 1000);

            _currentVolume = 1.0f;
            lostConnectionHasBeenShowed = false;

            userAgent = Util.getUserAgent(_context, "ExoPlayerWrapper");
            String extension = _streamUrl.substring(_streamUrl.lastIndexOf(".") + 1);
            if (extension.equals("m3u8")) {
                HlsPlaylistParser parser = new HlsPlaylistParser();
                // On this path the state is not changed yet. The player is only prepared, and
                // moved to PREPARING, when onSingleManifest receives the playlist.
                playlistFetcher = new ManifestFetcher<HlsPlaylist>(_streamUrl, new DefaultUriDataSource(_context, userAgent), parser);
                Handler mainHandler = new Handler();
                playlistFetcher.singleLoad(mainHandler.getLooper(), this); //Loads the playlist and reports back through the ManifestCallback
            } else {
                // Settings for ExoPlayer
                Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

                // This form takes no transfer listener and sets the flag that lets redirects cross
                // between http and https.
                DataSource dataSource = new DefaultUriDataSource(_context, null, userAgent, true);
                Uri streamUri = Uri.parse(_streamUrl);
                ExtractorSampleSource sampleSource = new ExtractorSampleSource(
                        streamUri, dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);
                _audioTrackRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
                // The listener is attached before prepare, so the first state changes from this
                // player reach onPlayerStateChanged.
                _player.addListener(this);
                _player.prepare(_audioTrackRenderer);
                _player.setPlayWhenReady(autoPlay);
                // PREPARING is left by onPlayerStateChanged, which moves to STARTED or PREPARED
                // once the player reports STATE_READY.
                setState(State.PREPARING);
            }
        }
    }

    /**
     * This always builds a non-HLS renderer for the current _streamUrl, so changePlayedUrl calls it
     * only for a non-HLS URL. It also stores the renderer so that setVolume targets it.
     */
    private MediaCodecAudioTrackRenderer getAudioTrackRenderer() {
        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

        String userAgent = Util.getUserAgent(_context, "ExoPlayerWrapper");
        DataSource dataSource = new DefaultUriDataSource(_context, null, userAgent, true);
        Uri streamUri = Uri.parse(_streamUrl);
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(
                streamUri, dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);
        _audioTrackRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
        return _audioTrackRenderer;
    }

    @Override
    public void changePlayedUrl(String streamUrl) {
        this._streamUrl = streamUrl;
        // An HLS playlist needs prepareAsync's manifest load, so the player is rebuilt for it.
        if (_player != null && streamUrl.substring(streamUrl.lastIndexOf(".") + 1).equals("m3u8")) {
            release();
        }
        // After the HLS release above, _player is null, so this falls through to prepareAsync. A
        // non-HLS URL with a live player reuses it: the player stops, rewinds and is prepared
        // again with a new renderer set to play. The state here is unchanged until the listener
        // reports ready.
        if (_player != null) {
            _player.stop();
            _player.seekTo(0);
            _player.prepare(getAudioTrackRenderer());
            _player.setPlayWhenReady(true);
        } else {
            prepareAsync();
        }
    }

    @Override
    public boolean isPlaying() {
        if (_player != null && _currentState != State.ERROR) {
            // Playing means the player is ready and set to play when ready. ERROR overrides both,
            // so a failed player always reports false.
            return (_player.getPlaybackState() == ExoPlayer.STATE_READY && _player.getPlayWhenReady());
        } else {
            return false;
        }
    }

    @Override
    public void seekTo(int msec) {
        // PREPARING is excluded, so a seek requested while the stream is still loading is dropped.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.seekTo(msec);
        }
    }

    @Override
    public boolean isSeekEnabled() {
        return true;
    }

    @Override
    public void pause() {
        if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
            _player.setPlayWhenReady(false);
            setState(State.PAUSED);
        }
    }

    @Override
    public void start() {
        Logger.logE("ERROR: start() with State = " + _currentState);
        // From PREPARING or IDLE the call does nothing, so playback of a stream prepared with
        // autoPlay false waits for the PREPARED state set in onPlayerStateChanged.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.setPlayWhenReady(true);
            setState(State.STARTED);
        }
    }

    @Override
    public void forcedStop() {
        if (_player != null) {
            _player.stop();
        }
        setState(State.STOPPED);
    }

    @Override
    public void setInternetLost(boolean isItLost) {
        this.internetLost = isItLost;
    }

    @Override
    public void stop() {
        stop(true);
    }

    public void stop(boolean changeState) {
        Logger.logD("stop()");
        Logger.logE("ERROR: stop() with State = " + _currentState);

        // Each listed state assumes _player exists. PREPARING is included so a stream that is
        // still loading can be stopped.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
            _player.stop();
            _player.seekTo(0);
            // The buffering restart passes false, so observers of the state never see STOPPED
            // during an automatic rebuild.
            if (changeState) {
                setState(State.STOPPED);
            }
        }
    }

    @Override
    public void reset() {
        if (!_currentState.equals(State.IDLE)) {
            Logger.logD("reset()");

            release();
            setState(State.IDLE);
        }
    }

    @Override
    public void release() {
        handler.removeCallbacks(bufferingListener);
        if (_player != null) {
            // The listener is removed first, so callbacks from the player being released no longer
            // change this wrapper's state.
            _player.removeListener(this);

            // The player is kept in a local because _player is set to null right after. Its
            // release runs on a new thread so the calling thread does not wait for it.
            final ExoPlayer playerToRelease = _player;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    playerToRelease.release();
                    Logger.logE("ERROR: ExoPlayer. 'release' ");
                }
            }).start();

            _player = null;
        }

        Logger.logD("release()");
    }

    @Override
    public void setPosition(int pos) {
        Logger.logV("MPS setPosition position: " + pos + " player=" + _player + " _currentState=" + _currentState);
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                _player.seekTo(pos);
            } catch (Exception ex) {
                Logger.logV("MPS seekTo exception: " + ex);
            }
        }
    }

    @Override
    public int getPosition() {
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            int duration = getDuration();
            // After playback completes, the duration is reported as the position, for example
            // 180000 ms rather than the player's last position. A negative duration falls through
            // to the player position.
            if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0) {
                return duration;
            }

            try {
                return (int) _player.getCurrentPosition();
            } catch (Exception ignore) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public int getDuration() {
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                // ExoPlayer reports the duration in milliseconds as a long, and here it is cast to
                // int.
                return (int) _player.getDuration();
            } catch (Exception ignore) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public void setVolume(float volume, boolean influenceSystemVolume) {
        Logger.logD("ExoPlayerWrapper setVolume volume=" + volume);
        // The volume goes as a message to the renderer built by the latest prepare. It needs a
        // non-null _player, and the stored value is what getVolume returns.
        _player.sendMessage(_audioTrackRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
        _currentVolume = volume;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    @Override //ExoPlayer.Listener
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Reaching ready with play set clears both the buffering count and the error flag, which
        // lets the restart tick start counting again.
        if (playWhenReady && playbackState == ExoPlayer.STATE_READY) {
            Logger.logE("ERROR: onPlayerStateChanged() set state to STARTED");
            setState(State.STARTED);
            bufferingSecsCount = 0;
            isError = false;
        }

        // Ready without play-when-ready, as after prepareAsync(false), is PREPARED, so that start()
        // can play.
        if (!playWhenReady && playbackState == ExoPlayer.STATE_READY && _currentState == State.PREPARING) {
            setState(State.PREPARED);
        }

        if (playbackState == ExoPlayer.STATE_ENDED) {
            setState(State.PLAYBACK_COMPLETE);
        }

        // Buffering while the connection is flagged lost is reported as PREPARING. Both operands
        // are booleans, so & gives the same result as &&.
        if (playbackState == ExoPlayer.STATE_BUFFERING & internetLost) {
            Log.e("ExoPlayerWrapper", "onPlayerStateChanged() set state to PREPARING");
            setState(State.PREPARING);
        }
    }

    @Override //ExoPlayer.Listener
    public void onPlayWhenReadyCommitted() {
        Logger.logD("ExoPlayer: play when ready commited");
        bufferingSecsCount = 0;
    }

//ManifestCallback --- STARTS

    @Override
    public void onSingleManifest(HlsPlaylist manifest) {
        // The player may have been released or reset while the playlist was loading. In that case
        // the playlist is dropped instead of building a renderer for a player that no longer
        // exists.
        if (_player == null) {
            Logger.logE("ERROR: Player is null. Exit from onSingleManifest");
            return;
        }

        setState(State.PREPARING);
        Logger.logE("ERROR: ExoPlayerWrapper.onSingleManifest() call happened");

        LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
        // The bandwidth meter is shared by the data source and the chunk source, so measured
        // download speed feeds the choice between playlist variants.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();
        DataSource dataSource = new DefaultUriDataSource(_context, bandwidthMeter, userAgent);
        HlsChunkSource chunkSource = new HlsChunkSource(true, dataSource, manifest, DefaultHlsTrackSelector.newDefaultInstance(_context),
                bandwidthMeter, timestampAdjusterProvider, HlsChunkSource.DEFAULT_MIN_BUFFER_TO_SWITCH_UP_MS, HlsChunkSource.DEFAULT_MAX_BUFFER_TO_SWITCH_DOWN_MS);
        HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);
        _audioTrackRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
        _player.addListener(this);
        _player.prepare(_audioTrackRenderer);
        _player.setPlayWhenReady(true);
    }

    @Override // ExoPlayer.Listener
    public void onPlayerError(ExoPlaybackException error) {
        // When the playback service's stop flag is set, playback is stopped through the helper
        // before the error state is recorded.
        if (PlaybackService.getInstance().getShouldStopFlag()) {
            PlaybackServiceHelper.stop(_context, PlaybackDataStore.getInstance().isPlayedShowLive());
        }

        // An error message containing "429" moves to REDIRECT, and any other error moves to ERROR.
        if (error.getMessage().contains("429")) {
            setState(State.REDIRECT);
        } else {
            setState(State.ERROR);
        }
        Logger.logE("ERROR: Exoplayer got an error " + error.getMessage());
        // The error flag keeps the buffering restart from firing until a later STARTED clears it.
        isError = true;
    }

    @Override
    public void onSingleManifestError(IOException e) {
        if (PlaybackService.getInstance().getShouldStopFlag()) {
            PlaybackServiceHelper.stop(_context, PlaybackDataStore.getInstance().isPlayedShowLive());
        }

        // A null message cannot match "429", so it goes to ERROR.
        if (e.getMessage() != null && e.getMessage().contains("429")) {
            setState(State.REDIRECT);
        } else {
            setState(State.ERROR);
        }
        Logger.logE("ERROR: Exoplayer got a SingleManifestError " + e.getMessage());
        isError = true;
    }
//ManifestCallback --- ENDS

}
