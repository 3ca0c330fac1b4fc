/*
 * An Android service that turns start intents into play or stop calls on a single player wrapper.
 * onStartCommand reads the action extra and dispatches it. play records the show's live flag,
 * picks a Cast or local wrapper by whether a Cast session is current, then resets the wrapper,
 * sets the URL and prepares. A static pointer to the running instance lives from onCreate until
 * onDestroy, and a stop flag is set by stop and cleared by the next play.
 */
package com.sollavo.core.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.cast.framework.CastContext;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;

/**
 * Plays the station's stream: on the Cast receiver while a Cast session is current, on this
 * device otherwise. PlaybackServiceHelper sends it the actions under ExoPlayerWrapper.PLAYBACK_ACTION.
 */
public class PlaybackService extends Service {
    public static final String ACTION_PLAY = "play";
    public static final String ACTION_STOP = "stop";
    public static final String EXTRA_STREAM_URL = "streamUrl";
    public static final String EXTRA_IS_LIVE = "isLive";

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance gives null while no service is
     * running.
     */
    private static PlaybackService _instance;

    private PlayerWrapper _player;
    private boolean _shouldStop;

    public static PlaybackService getInstance() {
        return _instance;
    }

    public boolean getShouldStopFlag() {
        return _shouldStop;
    }

    public PlayerWrapper getPlayer() {
        return _player;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, or none, is ignored. START_NOT_STICKY asks Android not to recreate the
        // service after killing it.
        String action = intent.getStringExtra(ExoPlayerWrapper.PLAYBACK_ACTION);
        if (ACTION_PLAY.equals(action)) {
            play(intent.getStringExtra(EXTRA_STREAM_URL));
        } else if (ACTION_STOP.equals(action)) {
            stop(intent.getBooleanExtra(EXTRA_IS_LIVE, false));
        }
        return START_NOT_STICKY;
    }

    private void play(String url) {
        _shouldStop = false;
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        // A null show counts as not live. The flag is stored here so that a later stop can choose
        // between forcedStop and stop.
        PlaybackDataStore.getInstance().setPlayedShowLive(show != null && show.isLive());

        boolean isCasting = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession() != null;
        // The wrapper is replaced only when its kind no longer matches the session. For example, a
        // session started since the last play turns an ExoPlayerWrapper into a CastPlayerWrapper,
        // and the old one is released first.
        if (_player == null || (_player instanceof CastPlayerWrapper) != isCasting) {
            if (_player != null) {
                _player.release();
            }
            _player = isCasting ? new CastPlayerWrapper(this) : new ExoPlayerWrapper(this);
        }
        // reset comes first because, as the tests show, an ExoPlayerWrapper accepts a new URL only
        // in IDLE.
        _player.reset();
        _player.setDataSource(url);
        _player.prepareAsync();
    }

    private void stop(boolean isLive) {
        // The flag is set even when there is no player, so getShouldStopFlag reports a stop asked
        // for before the first play.
        _shouldStop = true;
        if (_player == null) {
            return;
        }
        // Live shows get forcedStop, which per the tests also stops a player still IDLE while its
        // playlist loads. A plain stop leaves such a player unchanged.
        if (isLive) {
            _player.forcedStop();
        } else {
            _player.stop();
        }
    }

    @Override
    public void onDestroy() {
        if (_player != null) {
            _player.release();
        }
        _instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
