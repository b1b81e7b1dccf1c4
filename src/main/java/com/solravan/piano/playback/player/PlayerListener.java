package com.solravan.piano.playback.player;

import com.solravan.piano.error.PianoError;

/**
 * What the player tells, on the main thread. Positions are in millis.
 */
public interface PlayerListener {
    void onReady();
    void onSeek(long position);
    void onError(PianoError error);
    void onPreparing();
    void onProgress(long position);
    void onStarted();
    void onCompleted();
}
