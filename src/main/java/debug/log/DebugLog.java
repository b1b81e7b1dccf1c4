/*
 * Writes the app's messages to the Android log under one tag: print at verbose level, log at debug
 * level, and a PianoError at error level with its message and cause.
 */
package debug.log;

import android.util.Log;

import com.solravan.piano.error.PianoError;

/**
 * The app's log.
 */
public class DebugLog {

    private static final String TAG = "Piano";

    public static void print(String message) {
        Log.v(TAG, message);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(PianoError error) {
        Log.e(TAG, error.getMessage(), error.getCause());
    }
}
