package com.solravan.piano;

import android.app.Application;
import android.os.Looper;

import com.solravan.piano.app.Recorder;
import com.solravan.piano.app.records.RecordPlaybackPresenter;
import com.solravan.piano.playback.player.Player;
import com.solravan.piano.storage.RecordFileManager;
import com.solravan.piano.storage.Settings;
import com.solravan.piano.storage.records.RecordStore;

import java.io.File;

/**
 * Makes the app's parts once, so that playback goes on while no screen is attached.
 */
public class ARApplication extends Application {

    /** The width in dp of the player's track, which a record of any length spans. */
    public static final float TRACK_WIDTH_DP = 300f;

    private Recorder recorder;
    private RecordPlaybackPresenter presenter;

    /** The track's scale, in dp per second, for a record of this many seconds. */
    public static float toDpPerSecond(float seconds) {
        return TRACK_WIDTH_DP / seconds;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RecordStore recordStore = new RecordStore(this);
        recorder = new Recorder(new File(getFilesDir(), "records"), recordStore);
        presenter = new RecordPlaybackPresenter(recordStore, new RecordFileManager(), new TaskRunner("background"), new TaskRunner("io"),
                new TaskRunner(Looper.getMainLooper()), new Player(), recorder, new Settings(this));
    }

    public Recorder getRecorder() {
        return recorder;
    }

    public RecordPlaybackPresenter getPresenter() {
        return presenter;
    }
}
