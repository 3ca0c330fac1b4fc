/*
 * The base for the playback tests. It creates PlaybackService through Robolectric with the Morning
 * show picked, and drives the service as Android would: helper intents are taken back from
 * Robolectric and passed to onStartCommand. play() returns the resulting wrapper and starts a
 * fresh state record, while idle() and await() run posted callbacks on the main looper. Teardown
 * ends any Cast session so that the next test starts local.
 */
package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Runs PlaybackService as Android would, with a live and endless show picked. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaybackServiceTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    /** The last played wrapper's states from the play on, without repeats. */
    protected final List<PlayerWrapper.State> states = new ArrayList<>();
    /**
     * Skips a state equal to the last one recorded. The list is never empty while the recorder is
     * attached, because play() seeds it first.
     */
    private final PlayerWrapper.StateListener recorder = (player, state) -> {
        if (states.get(states.size() - 1) != state) {
            states.add(state);
        }
    };
    protected PlaybackService service;

    @Before
    public void createService() {
        SollavoDataStore.getInstance().setCurrentShow(new ShowModel("Morning", "News", "https://example.com/m.png", true, true));
        // create() runs onCreate, which sets PlaybackService's static instance.
        service = Robolectric.buildService(PlaybackService.class).create().get();
    }

    @After
    public void destroyService() {
        sessions().endCurrentSession(true);
        // onDestroy releases the player and clears the static instance.
        service.onDestroy();
    }

    protected SessionManager sessions() {
        return CastContext.getSharedInstance(app).getSessionManager();
    }

    protected PlayerWrapper play(String url) {
        PlaybackServiceHelper.play(app, url);
        // Robolectric only records startService, so the intent is taken back and passed on by
        // hand.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        PlayerWrapper player = service.getPlayer();
        states.clear();
        // Seeded with the state right after play, so the list shows whether the wrapper began IDLE
        // or PREPARING.
        states.add(player.getState());
        // Removing first keeps a wrapper reused by the next play from holding the recorder twice.
        player.removeStateListener(recorder);
        player.addStateListener(recorder);
        return player;
    }

    protected void stop(boolean isLive) {
        PlaybackServiceHelper.stop(app, isLive);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the player is in the state, for up to five seconds. */
    protected static void await(PlayerWrapper player, PlayerWrapper.State state) throws InterruptedException {
        // 250 rounds of a 20 ms sleep give the reading thread time to work, and idle() runs what
        // it posted.
        for (int i = 0; i < 250 && player.getState() != state; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(state, player.getState());
    }
}
