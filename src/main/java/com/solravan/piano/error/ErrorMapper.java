package com.solravan.piano.error;

import com.solravan.piano.pianokeyboard.pianolearning.R;

/**
 * Turns an error into the message the screen shows.
 */
public class ErrorMapper {

    public static int map(PianoError error) {
        return error.isRecording() ? R.string.error_recording : R.string.error_playback;
    }
}
