/*
 * Stand-in for the LibVLC player engine's media player, whose native renderer cannot load on the
 * JVM. Written from the calls PlayerActivity makes. Instead of decoding a stream it opens the
 * media's URL with an HTTP GET off the main thread: a 200 answer plays, anything else is an error.
 * The length is the answer's X-Content-Duration header (seconds), 0 for a live stream. While
 * playing, time runs with the Android clock. Events reach the listener on the main thread.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    public static class Event extends VLCEvent {
        public static final int Opening = 1, Playing = 2, Paused = 3, Stopped = 4, EndReached = 5,
                EncounteredError = 6, PositionChanged = 7;

        Event(int type) {
            super(type);
        }
    }

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    private static final int IDLE = 0, OPENING = 1, PLAYING = Media.State.Playing, PAUSED = Media.State.Paused,
            STOPPED = 5, ENDED = 6, ERROR = 7;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    // opens counts the opened media, so the answer for one that was stopped meanwhile is dropped.
    private int state = IDLE, opens;
    private long length, time, startedAt;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (length > 0 && getTime() >= length) {
                time = length;
                state = ENDED;
                emit(Event.EndReached);
                return;
            }
            emit(Event.PositionChanged);
            handler.postDelayed(this, 500);
        }
    };

    /**
     * The libVlc argument is ignored here, unlike LibVLC, where the native player is made from
     * that instance.
     */
    public MediaPlayer(LibVLC libVlc) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void play() {
        if (state == PAUSED) {
            run();
            return;
        }
        if (media == null || state == PLAYING || state == OPENING)
            return;
        final int id = ++opens;
        final String url = media.uri.toString();
        state = OPENING;
        time = 0;
        length = 0;
        emit(Event.Opening);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long found = open(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (id != opens || state != OPENING)
                            return;
                        if (found < 0) {
                            state = ERROR;
                            emit(Event.EncounteredError);
                        } else {
                            length = found;
                            MediaPlayer.this.run();
                        }
                    }
                });
            }
        }).start();
    }

    /** The length in ms of the stream at url, 0 for a live one, -1 when it cannot be opened. */
    private static long open(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            try {
                if (c.getResponseCode() != 200)
                    return -1;
                String seconds = c.getHeaderField("X-Content-Duration");
                return seconds == null ? 0 : (long) (Double.parseDouble(seconds) * 1000);
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    private void run() {
        startedAt = SystemClock.uptimeMillis();
        state = PLAYING;
        emit(Event.Playing);
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 500);
    }

    public void pause() {
        if (state != PLAYING)
            return;
        time = getTime();
        state = PAUSED;
        handler.removeCallbacks(tick);
        emit(Event.Paused);
    }

    public void stop() {
        if (state == IDLE || state == STOPPED)
            return;
        state = STOPPED;
        time = 0;
        handler.removeCallbacks(tick);
        emit(Event.Stopped);
    }

    public void release() {
        state = IDLE;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    public int getPlayerState() {
        return state;
    }

    public boolean isSeekable() {
        return length > 0;
    }

    public long getLength() {
        return length;
    }

    public long getTime() {
        return state == PLAYING ? time + SystemClock.uptimeMillis() - startedAt : time;
    }

    public void setTime(long time) {
        this.time = time;
        startedAt = SystemClock.uptimeMillis();
    }

    private void emit(final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onEvent(new Event(type));
            }
        });
    }

    private class Vout implements IVLCVout {
        SurfaceView view;
        final List<Callback> callbacks = new ArrayList<Callback>();
        int width, height;
        boolean attached;

        @Override
        public void setVideoView(SurfaceView view) {
            this.view = view;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void attachViews() {
            attached = true;
            for (Callback callback : callbacks)
                callback.onSurfacesCreated(this);
        }

        /**
         * Only the flag is cleared and no callback hears onSurfacesDestroyed, unlike LibVLC, whose
         * detachViews tells each added callback that the surfaces are gone.
         */
        @Override
        public void detachViews() {
            attached = false;
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
