/*
 * Tests of PlaybackService itself: which wrapper kind play() picks by Cast session, the live flag
 * it stores, and how stop and the stop flag behave.
 */
package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sollavo.core.clients.PlaybackDataStore;

import org.junit.Test;

public class PlaybackServiceTest extends PlaybackServiceTestBase {
    /**
     * A file URI that does not exist, so the wrapper stays in its early playlist-loading state,
     * which is all these tests inspect.
     */
    private static final String PLAYLIST = "file:/nowhere/playlist.m3u8";

    @Test
    public void castSessionPicksTheWrapper() {
        PlayerWrapper local = play(PLAYLIST);
        assertTrue(local instanceof ExoPlayerWrapper);
        // True because the base class picks a live show.
        assertTrue(PlaybackDataStore.getInstance().isPlayedShowLive());

        sessions().startSession(new Intent());
        assertTrue(play(PLAYLIST) instanceof CastPlayerWrapper);
        sessions().endCurrentSession(true);
        assertTrue(play(PLAYLIST) instanceof ExoPlayerWrapper);
    }

    @Test
    public void stopForcesLiveShowsAndKeepsStopFlagUntilNextPlay() {
        // While the playlist loads the player is IDLE, where only a forced stop acts.
        PlayerWrapper player = play(PLAYLIST);
        stop(false);
        assertEquals(PlayerWrapper.State.IDLE, player.getState());
        assertTrue(service.getShouldStopFlag());
        stop(true);
        assertEquals(PlayerWrapper.State.STOPPED, player.getState());

        play(PLAYLIST);
        // The next play clears the stop flag.
        assertFalse(service.getShouldStopFlag());
    }
}
