/*
 * Static entry points that start PlaybackService with an explicit intent. The intent carries the
 * action under ExoPlayerWrapper.PLAYBACK_ACTION plus one extra, the same keys that onStartCommand
 * reads.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.content.Intent;

/** Starts PlaybackService with an action for it to carry out. */
public final class PlaybackServiceHelper {

    private PlaybackServiceHelper() {
    }

    public static void play(Context context, String url) {
        context.startService(intent(context, PlaybackService.ACTION_PLAY).putExtra(PlaybackService.EXTRA_STREAM_URL, url));
    }

    public static void stop(Context context, boolean isLive) {
        context.startService(intent(context, PlaybackService.ACTION_STOP).putExtra(PlaybackService.EXTRA_IS_LIVE, isLive));
    }

    /**
     * Both actions share this builder, so the target class and the action key are the same for
     * play and stop.
     */
    private static Intent intent(Context context, String action) {
        return new Intent(context, PlaybackService.class).putExtra(ExoPlayerWrapper.PLAYBACK_ACTION, action);
    }
}
