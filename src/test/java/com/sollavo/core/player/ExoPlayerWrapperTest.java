/*
 * Robolectric tests of ExoPlayerWrapper, playing from a local HTTP server through the ExoPlayer
 * class under stubs, which reads the stream but decodes nothing. Without a Cast session,
 * PlaybackService picks the local wrapper. Player callbacks are posted to the main looper, so
 * await() and awaitRequests() alternate real sleeps, which let the reading thread work, with
 * looper idling. The requested file name chooses the server's answer, and a per-name request
 * counter shows when the wrapper reconnected. The tests cover state flow, transport calls, URL
 * changes, errors, 429 redirects and the buffering watchdog.
 */
package com.sollavo.core.player;

import static com.sollavo.core.player.PlayerWrapper.State.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExoPlayerWrapperTest extends PlaybackServiceTestBase {
    /**
     * Counts requests per path name. It is concurrent because the server answers on pool threads.
     */
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    /**
     * Open answers wait on this latch; counting it down in stopServing releases them so that the
     * server can stop.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    private HttpServer server;

    /**
     * list.m3u8 lists end.mp3; live.mp3 and stall.mp3 stay open, with and without bytes; cut.* drops
     * the connection mid-answer; busy.* is 429, missing.* 404.
     */
    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free loopback port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            requests.computeIfAbsent(name, key -> new AtomicInteger()).incrementAndGet();
            // Only list.m3u8 gets a real playlist, with end.mp3 as its one entry. Every other name
            // gets the same short body, which is not a playlist.
            byte[] body = (name.equals("list.m3u8") ? "#EXTM3U\n#EXTINF:10,\nend.mp3\n" : "no playlist").getBytes();
            boolean open = name.equals("live.mp3") || name.equals("stall.mp3");
            boolean cut = name.startsWith("cut.");
            int code = name.startsWith("busy.") ? 429 : name.startsWith("missing.") ? 404 : 200;
            // A length of 0 means chunked with no fixed end, and -1 means no body. For example,
            // busy.mp3 gets 429 with no body, live.mp3 gets 200 chunked, and end.mp3 gets 200 with
            // a fixed length.
            exchange.sendResponseHeaders(code, code != 200 ? -1 : open || cut ? 0 : body.length);
            if (code == 200) {
                // stall.mp3 writes no bytes, so the player never sees data and keeps buffering.
                exchange.getResponseBody().write(name.equals("stall.mp3") ? new byte[0] : body);
                exchange.getResponseBody().flush();
            }
            if (cut) {
                // Throwing after the headers and body makes the server drop the connection instead
                // of ending the answer cleanly.
                throw new IOException("The server drops the connection");
            }
            try {
                // Open streams wait up to 30 seconds or until teardown; all other answers close at
                // once.
                finished.await(open ? 30 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // Ends the answer.
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServing() {
        finished.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void awaitRequests(String name, int count) throws InterruptedException {
        // Polls for up to about five seconds (250 rounds of 20 ms), idling the looper so that
        // posted callbacks run. It then waits 200 ms more and requires the exact count, so an
        // extra reconnect also fails the test.
        for (int i = 0; i < 250 && requests.getOrDefault(name, new AtomicInteger()).get() < count; i++) {
            Thread.sleep(20);
            idle();
        }
        Thread.sleep(200);
        assertEquals(count, requests.get(name).get());
    }

    private static void passSeconds(int seconds) {
        // Advances the main looper's clock without real waiting, so that delayed posts such as the
        // watchdog's fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String nextStartedAction() {
        // Reads the action of the next intent the code started, such as the stop the wrapper asks
        // for after a 429.
        return shadowOf(app).getNextStartedService().getStringExtra(ExoPlayerWrapper.PLAYBACK_ACTION);
    }

    @Test
    public void playsProgressiveStream() throws Exception {
        await(play(url("end.mp3")), PLAYBACK_COMPLETE);
        // The first recorded state is PREPARING: an mp3 URL is prepared at once, unlike a
        // playlist, which is fetched while the wrapper stays IDLE.
        assertEquals(List.of(PREPARING, STARTED, PLAYBACK_COMPLETE), states);
    }

    @Test
    public void playsHlsStreamFromItsPlaylist() throws Exception {
        await(play(url("list.m3u8")), PLAYBACK_COMPLETE);
        assertEquals(List.of(IDLE, PREPARING, STARTED, PLAYBACK_COMPLETE), states);
        // The playlist's one entry was fetched exactly once.
        awaitRequests("end.mp3", 1);
    }

    @Test
    public void onlyUrlEndingInM3u8IsPlaylist() throws Exception {
        // With a query after .m3u8, the URL is played as a stream rather than parsed as a
        // playlist, so the non-playlist body plays to its end.
        await(play(url("bad.m3u8?x=1")), PLAYBACK_COMPLETE);
    }

    @Test
    public void pausesAndResumes() throws Exception {
        PlayerWrapper player = play(url("live.mp3"));
        await(player, STARTED);
        player.pause();
        idle();
        assertEquals(PAUSED, player.getState());
        assertFalse(player.isPlaying());
        player.start();
        idle();
        assertEquals(STARTED, player.getState());
        assertTrue(player.isPlaying());

        player.reset();
        player.setDataSource(url("live.mp3"));
        // prepareAsync(false) stops at PREPARED instead of starting, and start() then moves the
        // wrapper to STARTED.
        player.prepareAsync(false);
        await(player, PREPARED);
        player.start();
        await(player, STARTED);
    }

    @Test
    public void stopsAndResetsAndTakesUrlOnlyInIdle() throws Exception {
        PlayerWrapper player = play(url("live.mp3"));
        await(player, STARTED);
        // A URL set outside IDLE is ignored, so the data source is still live.mp3.
        player.setDataSource(url("end.mp3"));
        assertEquals(url("live.mp3"), player.getDataSource());
        player.stop();
        assertEquals(STOPPED, player.getState());
        assertFalse(player.isPlaying());

        player.reset();
        player.setDataSource(url("end.mp3"));
        assertEquals(url("end.mp3"), player.getDataSource());
        // In IDLE a plain stop changes nothing, while forcedStop moves the wrapper to STOPPED.
        player.stop();
        assertEquals(IDLE, player.getState());
        player.forcedStop();
        assertEquals(STOPPED, player.getState());
    }

    @Test
    public void seeksAndReportsPositionByState() throws Exception {
        PlayerWrapper player = play(url("live.mp3"));
        // A seek before the stream is ready is ignored, and the position reads -1 while preparing.
        player.seekTo(1000);
        assertEquals(-1, player.getPosition());
        await(player, STARTED);
        // Once started, the position is read from the player, which begins at 0, so seekTo and
        // setPosition show at once.
        assertEquals(0, player.getPosition());
        player.seekTo(4000);
        assertEquals(4000, player.getPosition());
        player.setPosition(6000);
        assertEquals(6000, player.getPosition());
        // After the end the position is the duration when known; the stand-in knows none.
        assertEquals(-1, player.getDuration());
        player.changePlayedUrl(url("end.mp3"));
        await(player, PLAYBACK_COMPLETE);
        player.setPosition(2000);
        assertEquals(2000, player.getPosition());
    }

    @Test
    public void setsVolume() throws Exception {
        PlayerWrapper player = play(url("live.mp3"));
        await(player, STARTED);
        player.setVolume(0.25f, false);
        assertEquals(0.25f, player.getVolume(), 0f);
    }

    @Test
    public void changesPlayedUrlWithAndWithoutPlayer() throws Exception {
        PlayerWrapper player = play(url("live.mp3"));
        await(player, STARTED);
        // Changing the URL while started plays the new stream to its end without a reset.
        player.changePlayedUrl(url("end.mp3"));
        await(player, PLAYBACK_COMPLETE);
        player.changePlayedUrl(url("list.m3u8"));
        // Switching to the playlist fetches it and plays its entry, the second request for
        // end.mp3.
        awaitRequests("end.mp3", 2);
        player.reset();
        // After a reset, changePlayedUrl prepares the new URL itself and reads PREPARING at once.
        player.changePlayedUrl(url("end.mp3"));
        assertEquals(PREPARING, player.getState());
        await(player, PLAYBACK_COMPLETE);
        awaitRequests("end.mp3", 3);
    }

    @Test
    public void streamErrorGivesErrorOr429RedirectAndStopsServiceWhenAsked() throws Exception {
        // A 404 ends in ERROR and asks for no service stop.
        PlayerWrapper player = play(url("missing.mp3"));
        await(player, ERROR);
        assertNull(shadowOf(app).getNextStartedService());
        // stop(false) sets the service's stop flag; with the flag set, a 429 gives REDIRECT and
        // starts PlaybackService with a stop action.
        stop(false);
        player.changePlayedUrl(url("busy.mp3"));
        await(player, REDIRECT);
        assertEquals(PlaybackService.ACTION_STOP, nextStartedAction());
    }

    @Test
    public void playlistErrorGivesErrorOr429RedirectAndStopsServiceWhenAsked() throws Exception {
        PlayerWrapper player = play(url("bad.m3u8"));
        await(player, ERROR);
        // An unparsable playlist and a dropped connection both end in ERROR without asking for a
        // stop.
        play(url("cut.m3u8"));
        await(player, ERROR);
        assertNull(shadowOf(app).getNextStartedService());
        play(url("busy.m3u8"));
        // The stop comes after play, because play clears the stop flag.
        stop(false);
        await(player, REDIRECT);
        assertEquals(PlaybackService.ACTION_STOP, nextStartedAction());
    }

    @Test
    public void watchdogRestartsAfterTenBufferingSecondsNotCountingOfflineOrErrorTime() throws Exception {
        // stall.mp3 never sends bytes, so the wrapper keeps buffering. The 11 offline seconds are
        // not counted, 9 online seconds leave one request, and the tenth online second triggers a
        // reconnect, the second request.
        PlayerWrapper player = play(url("stall.mp3"));
        player.setInternetLost(true);
        passSeconds(11);
        player.setInternetLost(false);
        passSeconds(9);
        awaitRequests("stall.mp3", 1);
        passSeconds(1);
        awaitRequests("stall.mp3", 2);

        // Time spent in ERROR is not counted either: after the change back to stall.mp3, 11
        // seconds give exactly one more request.
        player.changePlayedUrl(url("missing.mp3"));
        await(player, ERROR);
        player.changePlayedUrl(url("stall.mp3"));
        passSeconds(11);
        awaitRequests("stall.mp3", 3);
    }

    @Test
    public void bufferingWhileOfflineReadsPreparing() throws Exception {
        PlayerWrapper player = play(url("live.mp3"));
        await(player, STARTED);
        // Buffering after a URL change still reads STARTED while online.
        player.changePlayedUrl(url("stall.mp3"));
        idle();
        assertEquals(STARTED, player.getState());
        // While offline, the same buffering reads PREPARING.
        player.setInternetLost(true);
        player.changePlayedUrl(url("stall.mp3"));
        idle();
        assertEquals(PREPARING, player.getState());
    }
}
