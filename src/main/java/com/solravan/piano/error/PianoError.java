package com.solravan.piano.error;

/**
 * A failure of the player or the recorder.
 */
public class PianoError extends Exception {

    private final boolean recording;

    public PianoError(boolean recording, Throwable cause) {
        super(recording ? "Recording failed" : "Playback failed", cause);
        this.recording = recording;
    }

    /** True when recording failed, false when playing did. */
    public boolean isRecording() {
        return recording;
    }
}
