/*
 * Stand-in for the LibVLC player engine, whose native code cannot load on the JVM.
 * Written from the calls PlayerActivity makes: it keeps its options and user agent, and whether
 * it was released.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    final Context context;
    final List<String> options;
    String userAgent, httpUserAgent;
    boolean released;

    /**
     * The options are only stored here; LibVLC itself hands them to its native engine.
     */
    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options;
    }

    public void setUserAgent(String name, String http) {
        userAgent = name;
        httpUserAgent = http;
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
