/*
 * A runnable demo hosted as a Robolectric test. It picks a show, sends play through
 * PlaybackServiceHelper and hands the recorded intent to the service by hand. It then prints the
 * wrapper and each state for about three seconds, stops with the stored live flag and destroys the
 * service. The service must be created before onStartCommand, and the listener is added after
 * play, so only later states are printed.
 */
package com.sollavo.core.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.cast.framework.CastContext;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;

/**
 * The README's start: Robolectric hosts the app. It picks a show, plays a stream through
 * PlaybackServiceHelper and PlaybackService, prints each state that the player publishes, then
 * stops. -Dstream.url gives the stream (http, https or file; by default the playlist beside it);
 * -Dcast=true first starts a session on the Cast stand-in, so that the receiver plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackExample {

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The default is a file URI resolved from the working directory, so the demo expects to
        // run from the module root.
        String url = System.getProperty("stream.url", new File("src/test/resources/example/playlist.m3u8").toURI().toString());
        if (Boolean.getBoolean("cast")) {
            // The session must exist before play, because PlaybackService chooses the wrapper kind
            // at that moment.
            CastContext.getSharedInstance(app).getSessionManager().startSession(new Intent());
        }
        SollavoDataStore.getInstance().setCurrentShow(
                new ShowModel("Morning Show", "News and music", "https://example.com/morning.png", true, true));

        // Android creates the service, then hands it each intent that the helper started it with.
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        PlaybackServiceHelper.play(app, url);
        // Robolectric only records startService, so the recorded intent is passed to
        // onStartCommand by hand.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        PlayerWrapper player = service.get().getPlayer();
        System.out.println(player.getClass().getSimpleName() + " plays " + url + "\nstate: " + player.getState());
        player.addStateListener((wrapper, state) -> System.out.println("state: " + state));
        // Thirty rounds, each a real 100 ms sleep for the reading thread plus a 100 ms looper
        // advance for posted callbacks and timers: about three seconds in all.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        // The live flag stored by play() decides between forcedStop and stop.
        PlaybackServiceHelper.stop(app, PlaybackDataStore.getInstance().isPlayedShowLive());
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Runs the callbacks that the stop posted before the final state is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("stopped, state: " + player.getState());
        service.destroy();
    }
}
