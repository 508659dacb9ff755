/*
 * Stand-in for the LibVLC player engine's video output: it keeps its view and size, and tells
 * its callbacks when the views are attached, and whether they still are.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

/**
 * Declares only part of LibVLC's IVLCVout, which also sets surfaces and subtitle views.
 */
public interface IVLCVout {
    interface Callback {
        void onSurfacesCreated(IVLCVout vout);

        void onSurfacesDestroyed(IVLCVout vout);
    }

    void setVideoView(SurfaceView view);

    void addCallback(Callback callback);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();

    void setWindowSize(int width, int height);
}
