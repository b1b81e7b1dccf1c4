/*
 * Presenter that connects a RecordStore, a RecordFileManager, a Player and a Recorder to an
 * attached RecordView. Store and file work runs on backgroundRunner or ioRunner, and results are
 * posted back through DensityUtil.runOnUiThread. Because detach can null the view in between, each
 * posted block checks view again. The shared state is currentRecord and dpPerSecond: the list
 * loaders reload them from the current record id in Settings, and play, seekTo, progress updates
 * and the delete tasks read them. attachView must run before addRecord, setSortOrder or a valid
 * renameRecord, because those use view without a null check.
 */
package com.solravan.piano.app.records;

import com.solravan.piano.ARApplication;
import com.solravan.piano.RecordUtils;
import com.solravan.piano.TaskRunner;
import com.solravan.piano.app.Recorder;
import com.solravan.piano.app.RecordListener;
import com.solravan.piano.error.ErrorMapper;
import com.solravan.piano.error.PianoError;
import com.solravan.piano.pianokeyboard.pianolearning.R;
import com.solravan.piano.playback.player.Player;
import com.solravan.piano.playback.player.PlayerListener;
import com.solravan.piano.storage.RecordFileManager;
import com.solravan.piano.storage.Settings;
import com.solravan.piano.storage.records.RecordItem;
import com.solravan.piano.storage.records.RecordStore;
import com.solravan.piano.util.DensityUtil;
import com.solravan.piano.util.NameFormatter;
import com.solravan.piano.util.TimeFormatter;
import debug.log.DebugLog;

import java.io.File;
import java.util.List;

public class RecordPlaybackPresenter implements RecordPresenter {


    /**
     * Chooses the path loadRecords takes: false reloads only the first page through
     * refreshRecords, and true loads every record. Only toggleExpanded flips it.
     */
    private boolean expanded = false;
    final RecordStore recordStore;
    /**
     * Null while detached. attachView sets it and detach clears it. Code posted from worker
     * threads reads it later, so every posted block checks it again before use.
     */
    RecordView view;
    /**
     * The record whose audio play() uses. playRecord and the three list loaders replace it from
     * worker threads, it is null when the stored current id matches no record, and
     * RecordDeleteDoneTask clears it after the current record is deleted.
     */
    RecordItem currentRecord;
    final RecordFileManager fileManager;
    private final TaskRunner backgroundRunner;
    private final TaskRunner ioRunner;
    private final Player player;
    private Recorder recorder;
      /**
       * Built once, the first time attachView runs, and reused after that, so detach removes the
       * same instance that attachView registered.
       */
      private RecordListener listener;
    final Settings settings;
    /**
     * Like listener, it starts null here and is created only once, in attachView.
     */
    private PlayerListener playerListener;
    /**
     * Derived from the current record's duration through ARApplication.toDpPerSecond and used to
     * scale seek and progress positions. 25.0f is the value when no record is current, and
     * RecordDeleteTask restores it.
     */
    float dpPerSecond = 25.0f;

    /**
     * Only stores its collaborators. The view and both listeners are left unset until attachView
     * runs.
     */
    public RecordPlaybackPresenter(RecordStore recordStore, RecordFileManager fileManager, TaskRunner backgroundRunner, TaskRunner ioRunner, TaskRunner uiRunner, Player player, Recorder recorder, Settings settings) {
        this.recordStore = recordStore;
        this.fileManager = fileManager;
        this.backgroundRunner = backgroundRunner;
        this.ioRunner = ioRunner;
        this.player = player;
        this.recorder = recorder;
        this.playerListener = null;
        this.settings = settings;
    }


    @Override
    public void detach() {
        // With no view attached nothing is removed, so calling it a second time, or through clear,
        // has no effect.
        if(view != null) {
            player.removeListener(playerListener);
            recorder.removeListener(listener);
            view = null;
        }
    }



    /**
     * Marks the record as selected in the store on ioRunner, then tells the view. The second
     * argument to setSelected is true only when this record is the current one. An unknown id does
     * nothing.
     */
    @Override
    public void selectRecord(final int id) {
        ioRunner.execute(new Runnable() {
            @Override
            public void run() {
                final RecordItem item = recordStore.getRecord(id);
                if (item != null) {
                    recordStore.markSelected(item.getId());
                    DensityUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                view.setSelected(item.getId(), currentRecord != null && item.getId() == currentRecord.getId());
                            }
                        }
                    });
                }

            }
        });
    }

    @Override
    public void playRecord(final long id, final PlaybackCallback callback) {
        // A negative id, or a call while the recorder is busy, is ignored, and the callback is
        // never invoked in that case.
        if (id >= 0 && !recorder.isRecording()) {
            // The id is saved before the lookup, so later refreshes treat it as current even if
            // getRecord returns null.
            settings.setCurrentRecordId(id);
            if (view != null) {
                view.showLoading();
            }
            backgroundRunner.execute(new Runnable() {
                @Override
                public void run() {
                    final RecordItem item = recordStore.getRecord((int) id);
                    // currentRecord is set even when the lookup fails, so play() then has no
                    // source. This method does not start the player.
                    currentRecord = item;
                    if (item != null) {
                        // For example, a duration of 3,000,000 gives 3.0f to toDpPerSecond.
                        dpPerSecond = ARApplication.toDpPerSecond(item.getDuration() / (1000.0f * 1000.0f));
                        DensityUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null) {
                                    view.showRecord(item.getTitle(), item.getDuration());
                                    view.showDuration(TimeFormatter.formatDuration(item.getDuration() / 1000L));
                                    view.showTitle(NameFormatter.formatTitle(item.getName()));
                                    // onDone runs only while a view is attached. If the view
                                    // detached first, the callback is never called.
                                    callback.onDone();
                                    // A selected record is shown as selected. Any other record is
                                    // shown as highlighted, so the current row stands out either
                                    // way.
                                    if (item.isSelected()) {
                                        view.setSelected(item.getId(), true);
                                    }else
                                        view.setHighlighted(item.getId(), true);
                                    view.refreshList();
                                    view.showPlaybackControls();
                                }
                            }
                        });
                    } else {
                        // A missing record reports an error to the callback whether or not a view
                        // is attached.
                        DensityUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(new Exception("Record is NULL!"));
                                if (view != null) {
                                    view.refreshList();
                                }
                            }
                        });

                    }
                }
            });

        }
    }

    /**
     * The format comes from a substring of the path: "take.m4a" gives "m4a", "take.wav" gives
     * "wav", and "take.mp3" gives "". m4a is tested first, so a path containing both gives "m4a".
     */
    @Override
    public void addRecord(String name, long duration, String path) {
        String format = "";
        if(path.contains("m4a")){
            format ="m4a";
        }else if(path.contains("wav")){
            format ="wav";
        }
        // File.length returns 0 when the file does not exist, so a missing file is listed with
        // size 0.
        view.addRecord(name, format, duration, new File(path).length(), path );
    }

    /**
     * Binds a view, registers both listeners and applies the saved sort order. Each attachView
     * must be paired with detach, because addListener runs on every call.
     */
    @Override
    public void attachView(RecordView view) {
        this.view = view;
        if(listener == null) {
            listener = new RecordListener() {
                @Override
                public void onStarted() {

                }

                @Override
                public void onAmplitude(long timeStamp, int maxAmplitude) {

                }

                @Override
                public void onSaved(long recordDuration, File recordFile) {
                    refreshRecords();

                }

                @Override
                public void onError(PianoError error) {
                    RecordPlaybackPresenter.this.view.showError(ErrorMapper.map(error));

                }

                @Override
                public void onStopped() {
                  // A stopped recording also reloads the first page, in the same way as onSaved.
                  refreshRecords();
                }

                @Override
                public void onCancelled() {

                }
            };
        }
        recorder.addListener(listener);

        if(playerListener == null) {
            playerListener = new PlayerListener() {
                @Override
                public void onReady() {
                    // When the player reports ready, the view's playback state is reset and the
                    // playback UI is hidden.
                    if (RecordPlaybackPresenter.this.view != null) {
                        RecordPlaybackPresenter.this.view.resetPlayer();
                        RecordPlaybackPresenter.this.view.hidePlayback();

                    }
                }

                @Override
                public void onSeek(long position) {

                }

                @Override
                public void onError(PianoError error) {
                    DebugLog.log(error);
                    if (RecordPlaybackPresenter.this.view != null) {
                        RecordPlaybackPresenter.this.view.showError(ErrorMapper.map(error));
                    }
                }

                @Override
                public void onPreparing() {
                    DebugLog.log("onPreparePlay");
                }

                // Positions are treated as milliseconds, the same unit millisToPx takes.
                @Override
                public void onProgress(final long position) {
                    if (RecordPlaybackPresenter.this.view != null) {

                        DensityUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // currentRecord is read when the posted block runs, not when
                                // progress was reported, so a record switch in between uses the
                                // new record.
                                final RecordItem item = currentRecord;

                                if (RecordPlaybackPresenter.this.view != null && item != null) {
                                    // getDuration is divided by 1000 here and by 1000*1000 for
                                    // seconds elsewhere, so this gives milliseconds. For example,
                                    // 3,000,000 becomes 3000.
                                    long duration = item.getDuration() / 1000L;
                                    // Records shorter than 1000 duration units give 0 here, so no
                                    // update is sent. This also avoids a division by zero.
                                    if (duration <= 0) {
                                        return;
                                    }
                                    // The last argument is progress in thousandths. For example,
                                    // position 1500 with duration 3000 gives 500. The pixel offset
                                    // uses the same dpPerSecond scale that seekTo converts back
                                    // from.
                                    RecordPlaybackPresenter.this.view.updatePlayback(position, DensityUtil.millisToPx(position, DensityUtil.dpToPx(dpPerSecond)), (int) (1000 * position / duration));
                                }
                            }

                        });
                    }

                }

                @Override
                public void onStarted() {
                    if (RecordPlaybackPresenter.this.view != null) {
                        RecordPlaybackPresenter.this.view.play();
                    }
                }

                @Override
                public void onCompleted() {
                    if (RecordPlaybackPresenter.this.view != null) {
                        RecordPlaybackPresenter.this.view.stop();
                    }
                }
            };
        }
        player.addListener(playerListener);
        // When the player is already playing as a view attaches, for example after a screen
        // rebuild, the playback controls are shown again.
        if (player.isPlaying() && this.view != null) {
            this.view.showPlaybackControls();
            this.view.resetPlayer();
        }
        if(this.view != null){
            // The sort order saved by setSortOrder is applied to the freshly attached view.
            this.view.sortRecords(settings.getSortOrder());
        }

    }
    /**
     * Renames both the audio file and its store entry, keeping the record's format. Negative ids
     * and empty or null names only show an error message.
     */
    @Override
    public void renameRecord(final long id, String newName) {
        if (id < 0 || newName == null || newName.isEmpty()) {
            DensityUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (view != null)
                        view.showMessage(R.string.error_failed_to_rename);
                }
            });


        } else {
            view.resetState();
            // The sanitized name is used for the file and for the title shown after success.
            final String name = NameFormatter.sanitize(newName);
            backgroundRunner.execute(new Runnable() {
                @Override
                public void run() {
                    RecordItem item = recordStore.getRecord((int) id);
                    // A missing record hides the loading state itself and returns early, skipping
                    // the shared hideLoading at the end.
                    if (item == null) {
                        DensityUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null) {
                                    view.hideLoading();
                                    view.showMessage(R.string.error_failed_to_rename);
                                }
                            }
                        });
                        return;
                    }
                    // The file keeps the record's own audio format.
                    String recordName = name + "." + item.getFormat();
                    final File oldfile = new File(item.getPath());
                    // The new file stays in the old file's directory. For example, /x/a.m4a
                    // renamed to b becomes /x/b.m4a.
                    final File newFile = new File(oldfile.getParentFile().getAbsolutePath() + File.separator + recordName);
                    // An existing target is never overwritten. Only a message is shown.
                    if (newFile.exists()) {
                        DensityUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null)
                                    view.showMessage(R.string.error_file_exists);

                            }
                        });

                    } else {
                        if(fileManager.renameFile(item.getPath(), name, item.getFormat())){
                            // The copy keeps every field except the name and path, which take the
                            // new values.
                            final RecordItem renamed = new RecordItem(item.getId(), recordName, item.getDuration(), item.getSize(), item.getFormat(), newFile.getAbsolutePath(), item.isSelected(), item.getTimestamp(), item.getTitle());
                            if(!recordStore.updateRecord(renamed)){
                                DensityUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (view != null) {
                                            view.showMessage(R.string.error_failed_to_rename);
                                        }
                                    }
                                });
                                // move the file back, retrying up to three times
                                if(newFile.exists()){
                                    // Each renameTo returns false on failure, and the chain stops
                                    // at the first success. The user sees the error whether or not
                                    // the file is restored.
                                    if( !newFile.renameTo(oldfile) ){
                                        if(!newFile.renameTo(oldfile))
                                            newFile.renameTo(oldfile);
                                    }
                                }
                            }else{
                                // Replacing currentRecord keeps getCurrentPath and play() pointing
                                // at the renamed file.
                                if (currentRecord != null && currentRecord.getId() == renamed.getId())
                                    currentRecord = renamed;
                                DensityUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (view != null) {
                                            view.hideLoading();
                                            view.showTitle(name);
                                        }
                                    }
                                });
                            }
                        }else{
                            DensityUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (view != null)
                                        view.showMessage(R.string.error_failed_to_rename);
                                }
                            });
                        }
                    }
                    // Runs on every path except the missing-record return, so the loading state
                    // always ends. On success, hideLoading is called twice, which the view must
                    // tolerate.
                    DensityUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (view != null) {
                                view.hideLoading();
                            }
                        }
                    });


                }

            });
        }
    }

    public void loadRecords() {
        // When the list is collapsed, only the first page is reloaded, through refreshRecords.
        if(!expanded)
            refreshRecords();
        else if (view != null) {
            view.resetState();
            view.showLoading();
            backgroundRunner.execute(new Runnable() {
                @Override
                public void run() {
                    final List<RecordItem> records = recordStore.getAllRecords();
                    // The saved id is cast to int for the lookup. -1, which RecordDeleteTask saves
                    // after deleting the current record, is expected to find nothing.
                    final RecordItem item = recordStore.getRecord((int) settings.getCurrentRecordId());
                    currentRecord = item;
                    if(item != null) {
                        // dpPerSecond is recomputed only when a record is found. Otherwise it
                        // keeps its previous value.
                        dpPerSecond = ARApplication.toDpPerSecond(item.getDuration() / (1000.0f * 1000.0f));
                    }
                    DensityUtil.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (view == null)
                                return;
                            // The whole list is shown with 1 as the second argument, unlike the
                            // page loaders, which pass the page size.
                            view.showRecords(RecordUtils.toViewModels(records), 1);
                            if(item != null){
                                view.showRecord(item.getTitle(), item.getDuration());
                                view.showDuration(TimeFormatter.formatDuration(item.getDuration() / 1000L));
                                view.showTitle(NameFormatter.formatTitle(item.getName()) );
                            }
                            view.hideLoading();
                            view.refreshList();
                            if (item != null && item.isSelected())
                                view.showFavouriteIcon();
                            // An empty store shows the placeholder. refreshRecords shows its empty
                            // list instead.
                            if(records.size() == 0){
                                view.showEmptyPlaceholder();
                            }

                        }
                    });

                }
            });
        }
    }


    @Override
    public void deleteRecord(long recordId, String recordPath) {

        // Playback is stopped only when the deleted record is the one loaded, so other deletions
        // leave playback running.
        if(currentRecord != null){
            if(currentRecord.getId() == recordId){
                player.stop();
            }
        }
        // The currentRecord snapshot lets RecordDeleteTask and RecordDeleteDoneTask decide whether
        // the saved id, dpPerSecond and currentRecord must be reset.
        ioRunner.execute(new RecordDeleteTask(this, recordId, recordPath, currentRecord));
    }

    @Override
    public String getCurrentPath() {
        // Returns null when no record is current.
        if(currentRecord != null)
            return currentRecord.getPath();
        return null;
    }

    @Override
    public void seekTo(int position) {
        // The seek bar position is scaled by the same dpPerSecond scale used for progress updates.
        player.seekTo(DensityUtil.pxToMillis(position,DensityUtil.dpToPx(dpPerSecond) ));
    }

    @Override
    public void clear() {
        // Same as detach, but skipped when no view is attached.
        if(view != null)
            detach();
    }

    @Override
    public void play() {
        // Does nothing while recording or with no current record.
        if (!recorder.isRecording() && currentRecord != null) {
            // The source is set from the current record's path only when the player is not
            // playing, so a call during playback does not reload the file.
            if(!player.isPlaying())
                player.setSource(currentRecord.getPath());
            player.play();
        }
    }


    @Override
    public String getCurrentName() {
        if( currentRecord != null ){
            return currentRecord.getName();
        }
        // The fallback name used when no record is current.
        return "Record";
    }

    @Override
    public void toggleSelection() {
        ioRunner.execute(new Runnable() {
            @Override
            public void run() {
                final RecordItem item = currentRecord;
                if (item != null) {
                    if (item.isSelected()) {
                        recordStore.unmarkSelected(item.getId());
                    } else {
                        recordStore.markSelected(item.getId());
                    }
                    // The in-memory flag is flipped after the store call, so the UI branch below
                    // reflects the new state.
                    item.setSelected(!item.isSelected());
                    DensityUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                if (item.isSelected()) {
                                    view.setSelected(item.getId(), true);
                                } else
                                    view.setHighlighted(item.getId(), true);
                            }
                        }
                    });
                }

            }
        });
    }
    @Override
    public void setSortOrder(int order) {
        // The order is saved first, so a later attachView applies it too. The view is then sorted
        // and the first page is reloaded.
        settings.setSortOrder(order);
        view.sortRecords(order);
        refreshRecords();
    }
    @Override
    public void stopPlayback() {
        player.stop();
    }

    @Override
    public void deselectRecord(final int id) {
        ioRunner.execute(new Runnable() {
            @Override
            public void run() {
                final RecordItem item = recordStore.getRecord(id);
                if (item != null) {
                    recordStore.unmarkSelected(item.getId());
                    DensityUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                view.setHighlighted(item.getId(), currentRecord != null && item.getId() == currentRecord.getId());
                            }
                        }
                    });
                }

            }
        });
    }

    @Override
    public void toggleExpanded() {
        // Flipping the flag switches loadRecords between the whole list and the first page.
        expanded = !expanded;
        loadRecords();
    }

    @Override
    public void loadRecordsPage(final int offset) {
        if (view != null) {
            view.resetState();
            view.showLoading();
            backgroundRunner.execute(new Runnable() {
                @Override
                public void run() {
                    // The page size is read on the worker thread, so a changed setting applies to
                    // the next page loaded.
                    final int pageSize = settings.getPageSize();
                    final List<RecordItem> records = recordStore.getRecords(offset, pageSize);
                    final RecordItem item = recordStore.getRecord((int) settings.getCurrentRecordId());
                    currentRecord = item;
                    if(item != null) {
                        dpPerSecond = ARApplication.toDpPerSecond(item.getDuration() / (1000.0f * 1000.0f));
                    }
                    DensityUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view == null)
                                return;
                            view.appendRecords(RecordUtils.toViewModels(records), pageSize);
                            if(item != null) {
                                view.showRecord(item.getTitle(), item.getDuration());
                                view.showDuration(TimeFormatter.formatDuration(item.getDuration() / 1000L));
                                view.showTitle(NameFormatter.formatTitle(item.getName()));
                                if (item.isSelected()) {
                                    view.showFavouriteIcon();
                                } else {
                                    view.showUnfavouriteIcon();
                                }
                            }
                            view.hideLoading();
                            view.refreshList();
                            // Without a current record, the favourite icon is shown as unset.
                            if (item == null)
                                view.showUnfavouriteIcon();


                        }
                    });

                }
            });
        }
    }

    @Override
    public void pausePlayback() {
          // Pausing only when playing keeps a stopped player from receiving a pause.
          if (player.isPlaying()) {
            player.pause();
        }
    }


    @Override
    public void refreshRecords() {
        if (view != null) {
            view.resetState();
            view.showLoading();
            backgroundRunner.execute(new Runnable() {
                @Override
                public void run() {
                    final int pageSize = settings.getPageSize();
                    final List<RecordItem> records = recordStore.getRecords(0, pageSize);
                    final RecordItem item = recordStore.getRecord((int) settings.getCurrentRecordId());
                    currentRecord = item;
                    if(item != null) {
                        // dpPerSecond changes only when a current record exists. After the current
                        // record is deleted, it keeps the 25.0f that RecordDeleteTask set.
                        dpPerSecond = ARApplication.toDpPerSecond(item.getDuration() / (1000.0f * 1000.0f));
                    }
                    DensityUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view == null)
                                return;
                            view.showRecords(RecordUtils.toViewModels(records), pageSize);
                            if(item != null) {
                                view.showRecord(item.getTitle(), item.getDuration());
                                view.showDuration(TimeFormatter.formatDuration(item.getDuration() / 1000L));
                                view.showTitle(NameFormatter.formatTitle(item.getName()));
                                if (item.isSelected()) {
                                    view.showFavouriteIcon();
                                } else {
                                    view.showUnfavouriteIcon();
                                }
                            }
                                 view.hideLoading();
                            view.refreshList();
                            if (item == null)
                                view.showUnfavouriteIcon();
                            // An empty first page shows the empty-list state.
                            if(records.size() == 0){
                                view.showEmptyList();
                            }

                        }
                    });

                }
            });
        }
    }

    @Override
    public long getCurrentRecordId() {
        // Reads the saved id, not currentRecord. The two can differ, for example when the saved id
        // matches no record.
        return settings.getCurrentRecordId();
    }

    @Override
    public void deleteCurrentRecord() {
        // Does nothing when no record is current. Otherwise, deletion runs as in deleteRecord,
        // including stopping playback.
        if(currentRecord != null){
          deleteRecord(currentRecord.getId(), currentRecord.getPath());
        }

    }

}
