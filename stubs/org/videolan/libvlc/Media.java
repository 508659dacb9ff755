/*
 * Stand-in for the LibVLC player engine's media: the address of a stream to open, and the player's
 * states.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    /** The states that MediaPlayer.getPlayerState() answers with. */
    public static class State {
        public static final int Playing = 3, Paused = 4;
    }

    final LibVLC libVlc;
    final Uri uri;

    /**
     * State here names only Playing and Paused, unlike LibVLC's Media.State, which names every
     * state.
     */
    public Media(LibVLC libVlc, Uri uri) {
        this.libVlc = libVlc;
        this.uri = uri;
    }
}
