package com.solravan.piano.util;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

/**
 * The main thread and the player track's scale: positions along the track are in px, at a
 * scale of px per second of audio.
 */
public class DensityUtil {

    public static void runOnUiThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The px that dp stand for at the screen's density. */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** The px along the track at which a playback position in millis stands. */
    public static int millisToPx(long millis, float pxPerSecond) {
        return (int) (millis * pxPerSecond / 1000f);
    }

    /** The playback position in millis that a px along the track stands for. */
    public static long pxToMillis(int px, float pxPerSecond) {
        return (long) (px * 1000f / pxPerSecond);
    }
}
