/*
 * An abstract player that the Cast and local wrappers extend. Subclasses do the playback and
 * report every change through setState, which stores it and calls each listener in registration
 * order on the calling thread. Callers drive a wrapper through the abstract transport methods and
 * learn progress from listeners or getState.
 */
package com.sollavo.core.player;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The base of the player wrappers: holds the context and the player state, and publishes every
 * state change to the wrapper's state listeners.
 */
public abstract class PlayerWrapper {

    public enum State {
        IDLE, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETE, ERROR, REDIRECT
    }

    public interface StateListener {
        void onStateChanged(PlayerWrapper player, State state);
    }

    protected Context _context;
    protected State _currentState = State.IDLE;
    /**
     * Copy-on-write, so a listener may add or remove listeners during a callback. Each
     * notification loop sees the list as it was when the loop began.
     */
    private final List<StateListener> _stateListeners = new CopyOnWriteArrayList<StateListener>();

    public PlayerWrapper(Context context) {
        _context = context;
    }

    public State getState() {
        return _currentState;
    }

    public void addStateListener(StateListener listener) {
        // Duplicates are not filtered: a listener added twice hears every change twice, which is
        // why the test base removes it before adding.
        _stateListeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        _stateListeners.remove(listener);
    }

    protected void setState(State state) {
        // The state is stored before notifying, so a listener that calls getState sees the new
        // value. A repeat of the same state is still published.
        _currentState = state;
        for (StateListener listener : _stateListeners) {
            listener.onStateChanged(this, state);
        }
    }

    public abstract void setDataSource(String url);

    public abstract String getDataSource();

    public abstract void prepareAsync();

    public abstract void prepareAsync(boolean autoPlay);

    public abstract void changePlayedUrl(String url);

    public abstract boolean isPlaying();

    public abstract void seekTo(int msec);

    public abstract boolean isSeekEnabled();

    public abstract void pause();

    public abstract void start();

    public abstract void stop();

    public abstract void forcedStop();

    public abstract void setInternetLost(boolean isLost);

    public abstract void reset();

    public abstract void release();

    public abstract void setPosition(int position);

    public abstract int getPosition();

    public abstract int getDuration();

    public abstract void setVolume(float volume, boolean influenceSystemVolume);

    public abstract float getVolume();
}
