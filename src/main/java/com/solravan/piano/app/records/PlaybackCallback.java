package com.solravan.piano.app.records;

/**
 * Tells whether a record could be loaded for playback.
 */
public interface PlaybackCallback {
    void onDone();
    void onError(Exception e);
}
