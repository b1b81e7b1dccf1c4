package com.solravan.piano.app;

import com.solravan.piano.error.PianoError;

import java.io.File;

/**
 * What the recorder tells. The duration is in microseconds.
 */
public interface RecordListener {
    void onStarted();
    void onAmplitude(long timeStamp, int maxAmplitude);
    void onSaved(long recordDuration, File recordFile);
    void onError(PianoError error);
    void onStopped();
    void onCancelled();
}
