package com.solravan.piano;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Runs tasks one after another, in the order given, on one looper's thread.
 */
public class TaskRunner {

    private final Handler handler;

    public TaskRunner(Looper looper) {
        handler = new Handler(looper);
    }

    /** A runner on a thread of its own. */
    public TaskRunner(String name) {
        this(start(name));
    }

    private static Looper start(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread.getLooper();
    }

    public void execute(Runnable task) {
        handler.post(task);
    }
}
