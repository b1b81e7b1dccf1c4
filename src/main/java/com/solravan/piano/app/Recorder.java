/*
 * Records the microphone through MediaRecorder, then on stop writes a row for the file to the
 * record store and tells every listener. A call to start must come before stop, because start sets
 * the file, the recorder and the start time that stop reads. isRecording is true exactly while the
 * MediaRecorder field is set, from a successful start until stop or a failure clears it. A failure
 * releases the recorder, deletes the partial file and reports a recording PianoError to the
 * listeners.
 */
package com.solravan.piano.app;

import android.media.MediaRecorder;
import android.os.SystemClock;

import com.solravan.piano.error.PianoError;
import com.solravan.piano.storage.records.RecordItem;
import com.solravan.piano.storage.records.RecordStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Records the microphone to an .m4a file in the records folder and stores it when stopped.
 * Call it on the main thread.
 */
public class Recorder {

    private final List<RecordListener> listeners = new ArrayList<RecordListener>();
    private final File folder;
    private final RecordStore recordStore;
    private MediaRecorder mediaRecorder;
    private File file;
    /**
     * Elapsed-realtime millis at start rather than wall-clock time, so a change of the device
     * clock does not alter the duration.
     */
    private long startTime;

    public Recorder(File folder, RecordStore recordStore) {
        this.folder = folder;
        this.recordStore = recordStore;
    }

    public void addListener(RecordListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RecordListener listener) {
        listeners.remove(listener);
    }

    public boolean isRecording() {
        return mediaRecorder != null;
    }

    public void start() {
        folder.mkdirs();
        file = new File(folder, "record_" + System.currentTimeMillis() + ".m4a");
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            fail(e);
            return;
        }
        // Taken only after MediaRecorder has started, so the setup time is not counted in the
        // duration.
        startTime = SystemClock.elapsedRealtime();
        for (RecordListener listener : listeners) {
            listener.onStarted();
        }
    }

    /** Stops the recording and stores it as a new record. */
    public void stop() {
        // Millis times 1000 gives the microseconds that RecordListener and RecordItem use; for
        // example, 2500 ms elapsed becomes 2,500,000.
        long duration = (SystemClock.elapsedRealtime() - startTime) * 1000L;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            fail(e);
            return;
        }
        mediaRecorder.release();
        mediaRecorder = null;
        long timestamp = System.currentTimeMillis();
        String title = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timestamp));
        // Id -1 is passed because the store assigns the row id and ignores the item's own; the new
        // record starts as no favourite.
        recordStore.insert(new RecordItem(-1, file.getName(), duration, file.length(), "m4a", file.getAbsolutePath(), false, timestamp, title));
        // Walks a copy of the list, so a listener may remove itself inside onStopped or onSaved
        // without breaking the loop.
        for (RecordListener listener : new ArrayList<RecordListener>(listeners)) {
            listener.onStopped();
            listener.onSaved(duration, file);
        }
    }

    private void fail(Exception e) {
        mediaRecorder.release();
        mediaRecorder = null;
        file.delete();
        for (RecordListener listener : listeners) {
            listener.onError(new PianoError(true, e));
        }
    }
}
