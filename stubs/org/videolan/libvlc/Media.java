/*
 * Stand-in for the LibVLC player engine's media: the address of a stream to open.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final LibVLC libVlc;
    final Uri uri;

    public Media(LibVLC libVlc, Uri uri) {
        this.libVlc = libVlc;
        this.uri = uri;
    }
}
