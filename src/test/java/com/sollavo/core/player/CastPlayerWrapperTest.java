/*
 * Robolectric tests of CastPlayerWrapper. Each test starts a Cast session first, so
 * PlaybackService builds the Cast wrapper, then checks the media handed to the receiver and the
 * states the wrapper publishes. Receiver status updates reach the wrapper through the main looper,
 * so tests call idle() after each receiver action before reading the recorded states. The base
 * class's Morning/News show supplies the metadata unless a test replaces it.
 */
package com.sollavo.core.player;

import static com.sollavo.core.player.PlayerWrapper.State.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class CastPlayerWrapperTest extends PlaybackServiceTestBase {
    private static final String HLS = "https://radio.example/live/playlist.m3u8";
    private static final String MP3 = "http://radio.example/stream.mp3";

    @Before
    public void connect() {
        // Starting the session before each test is what makes play() build a CastPlayerWrapper
        // rather than an ExoPlayerWrapper.
        sessions().startSession(new Intent());
    }

    private RemoteMediaClient receiver() {
        return sessions().getCurrentCastSession().getRemoteMediaClient();
    }

    private MediaMetadata metadata() {
        return receiver().getMediaInfo().getMetadata();
    }

    @Test
    public void loadsStreamWithShowMetadata() {
        play(HLS);
        MediaInfo loaded = receiver().getMediaInfo();
        assertEquals(HLS, loaded.getContentId());
        // The content type follows the URL's extension: .m3u8 gives the HLS type, and the next
        // tests show that .mp3 gives audio/mpeg.
        assertEquals("application/x-mpegURL", loaded.getContentType());
        // LIVE because the picked show is both live and endless.
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, loaded.getStreamType());
        assertEquals("Morning", metadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("News", metadata().getString(MediaMetadata.KEY_SUBTITLE));
        // Two image slots. With the base show, slot 1 holds the launcher-icon resource URI; the
        // last test shows a show image filling both slots.
        assertEquals(2, metadata().getImages().size());
        assertEquals("android.resource://com.nobexinc.v2.rc/drawable/ic_launcher", metadata().getImages().get(1).getUrl().toString());
    }

    @Test
    public void liveOnlyWhenEndlessAndLiveAndEmptyTextsWhenMissing() {
        // Live but not endless, with a null name: the stream type falls back to BUFFERED, and the
        // null title is sent as an empty string.
        SollavoDataStore.getInstance().setCurrentShow(new ShowModel(null, "", null, true, false));
        play(MP3);
        assertEquals("audio/mpeg", receiver().getMediaInfo().getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, receiver().getMediaInfo().getStreamType());
        assertEquals("", metadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("", metadata().getString(MediaMetadata.KEY_SUBTITLE));
        // Endless but not live is BUFFERED too, so only both flags together give LIVE.
        SollavoDataStore.getInstance().setCurrentShow(new ShowModel("Night", "Jazz", null, false, true));
        play(MP3);
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, receiver().getMediaInfo().getStreamType());
    }

    @Test
    public void loadsNothingWithoutUrlOrSession() {
        // play(null) still builds the Cast wrapper but loads nothing, which leaves the receiver's
        // media null.
        PlayerWrapper player = play(null);
        RemoteMediaClient receiver = receiver();
        // With the session ended, the later prepareAsync has no receiver to load into. Nothing is
        // sent, and no state beyond the IDLE recorded by play() is published.
        sessions().endCurrentSession(true);
        player.setDataSource(MP3);
        player.prepareAsync();
        idle();
        assertNull(receiver.getMediaInfo());
        assertEquals(List.of(IDLE), states);
    }

    @Test
    public void receiverStatusDrivesState() {
        play(HLS);
        idle();
        // Each receiver command changes the receiver status, and the wrapper maps it to PAUSED or
        // STARTED once idle() delivers it.
        receiver().pause();
        idle();
        receiver().play();
        idle();
        receiver().stop();
        idle();
        // The final receiver-side stop adds no new entry, so the list ends at STARTED.
        assertEquals(List.of(IDLE, PREPARING, STARTED, PAUSED, STARTED), states);
    }

    @Test
    public void failedLoadShowsToastAndKeepsState() {
        play(HLS);
        // Ending the session while the load is pending makes the load fail. The toast is a fixed
        // prefix joined to the failure's message, and the state stays PREPARING.
        sessions().endCurrentSession(true);
        idle();
        assertEquals("Chromecast connection failed.The Cast session has ended", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(IDLE, PREPARING), states);
    }

    @Test
    public void transportReachesReceiver() {
        PlayerWrapper player = play(HLS);
        idle();
        // Transport calls reach the receiver. PAUSED arrives after idle(), while isPlaying,
        // position and volume read back at once.
        player.pause();
        idle();
        assertEquals(PAUSED, player.getState());
        assertFalse(player.isPlaying());
        player.start();
        assertTrue(player.isPlaying());
        player.seekTo(3000);
        assertEquals(3000, player.getPosition());
        player.setPosition(5000);
        assertEquals(5000, player.getPosition());
        assertEquals(-1, player.getDuration());
        player.setVolume(0.5f, false);
        assertEquals(0.5f, player.getVolume(), 0f);
        player.stop();
        assertFalse(player.isPlaying());
        // After reset the position reads -1 and the wrapper no longer follows the receiver: the
        // receiver's play publishes nothing, so the list ends at IDLE.
        player.reset();
        assertEquals(-1, player.getPosition());
        receiver().play();
        idle();
        assertEquals(List.of(IDLE, PREPARING, STARTED, PAUSED, STARTED, STOPPED, IDLE), states);
    }

    @Test
    public void changesPlayedUrl() {
        PlayerWrapper player = play(HLS);
        // changePlayedUrl reloads the receiver at once with the new URL and its content type, with
        // no prepare call.
        player.changePlayedUrl(MP3);
        assertEquals(MP3, receiver().getMediaInfo().getContentId());
        assertEquals("audio/mpeg", receiver().getMediaInfo().getContentType());
    }

    @Test
    public void refreshesTextsAndImagesOfLoadedMedia() {
        ShowModel evening = new ShowModel("Evening", "Talk", "https://example.com/e.png", true, true);
        // Refreshing before any media is loaded must not fail, and the later play still loads the
        // Morning texts.
        CastPlayerWrapper player = (CastPlayerWrapper) play(null);
        player.refreshImagesList(evening);
        play(HLS);
        // A null show leaves the loaded metadata unchanged.
        player.refreshImagesList(null);
        assertEquals("Morning", metadata().getString(MediaMetadata.KEY_TITLE));
        // A refresh with a show rewrites the title, the subtitle and both image slots of the media
        // already on the receiver.
        player.refreshImagesList(evening);
        assertEquals("Evening", metadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("Talk", metadata().getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals("https://example.com/e.png", metadata().getImages().get(0).getUrl().toString());
        assertEquals("https://example.com/e.png", metadata().getImages().get(1).getUrl().toString());
    }
}
