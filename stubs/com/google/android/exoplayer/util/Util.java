// Stand-in for ExoPlayer 1's utilities: the user agent that the data sources send.
package com.google.android.exoplayer.util;

import android.content.Context;
import android.os.Build;

public final class Util {
    private Util() {
    }

    public static String getUserAgent(Context context, String applicationName) {
        // Leaves out the app version and library suffix that ExoPlayer's user agent carries.
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
