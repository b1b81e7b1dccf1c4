/*
 * Wraps one MediaPlayer, which setSource creates and prepares synchronously, and reports to its
 * listeners on the main thread. While a file plays, a runnable posted on the main looper reports
 * the position every 100 ms and posts itself again. Pause, completion, release and a new play each
 * remove it first, so at most one copy is queued. source remembers the loaded path, so setting the
 * same path again does not reload it; release clears both the player and the path.
 */
package com.solravan.piano.playback.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.solravan.piano.error.PianoError;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one file at a time with MediaPlayer. Call it on the main thread.
 */
public class Player {

    /**
     * Millis between progress reports, which gives ten reports a second while playing.
     */
    private static final long PROGRESS_INTERVAL = 100;

    private final List<PlayerListener> listeners = new ArrayList<PlayerListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private String source;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // Stops posting again once playback ends or the player is released.
            if (isPlaying()) {
                for (PlayerListener listener : listeners) {
                    listener.onProgress(mediaPlayer.getCurrentPosition());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public void addListener(PlayerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /** Loads the file at path, unless it is the one loaded. */
    public void setSource(String path) {
        // Calling equals on path rather than on source means a null source never throws here; a
        // failed load leaves source null, so the next call tries again.
        if (path.equals(source)) {
            return;
        }
        release();
        for (PlayerListener listener : listeners) {
            listener.onPreparing();
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    handler.removeCallbacks(progress);
                    for (PlayerListener listener : listeners) {
                        listener.onCompleted();
                    }
                }
            });
            // prepare blocks until the file is ready, and source is set only after it succeeds.
            mediaPlayer.prepare();
            source = path;
        } catch (Exception e) {
            release();
            for (PlayerListener listener : listeners) {
                listener.onError(new PianoError(false, e));
            }
        }
    }

    /** Starts or resumes the loaded file. */
    public void play() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            for (PlayerListener listener : listeners) {
                listener.onStarted();
            }
            // Removing the runnable before posting it keeps a second play call from queueing a
            // second progress loop.
            handler.removeCallbacks(progress);
            handler.post(progress);
        }
    }

    public void pause() {
        mediaPlayer.pause();
        handler.removeCallbacks(progress);
    }

    /** Stops and unloads the file. */
    public void stop() {
        release();
        for (PlayerListener listener : listeners) {
            listener.onReady();
        }
    }

    public void seekTo(long position) {
        if (mediaPlayer != null) {
            // Narrowed to int millis, because MediaPlayer.seekTo takes an int.
            mediaPlayer.seekTo((int) position);
            for (PlayerListener listener : listeners) {
                listener.onSeek(position);
            }
        }
    }

    private void release() {
        handler.removeCallbacks(progress);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        source = null;
    }
}
