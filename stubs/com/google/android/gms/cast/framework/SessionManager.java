// Stand-in for the Cast framework's session manager: no Cast device is here, so a session starts
// only when startSession is called, as a user's pick of a receiver would start one.
package com.google.android.gms.cast.framework;

import android.content.Intent;

public class SessionManager {
    private CastSession currentSession;

    SessionManager() {
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public void startSession(Intent intent) {
        endCurrentSession(false);
        currentSession = new CastSession();
    }

    /**
     * stopCasting is ignored here, while the framework leaves the receiver app running when it is
     * false.
     */
    public void endCurrentSession(boolean stopCasting) {
        if (currentSession != null) {
            currentSession.connected = false;
            currentSession = null;
        }
    }
}
