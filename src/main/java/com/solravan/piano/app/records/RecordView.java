package com.solravan.piano.app.records;

import com.solravan.piano.RecordUtils;

import java.util.List;

/**
 * The records screen as the presenter sees it. Durations are in microseconds, positions in
 * millis, ids are the store's row ids and messages are string resources.
 */
public interface RecordView {
    void showRecords(List<RecordUtils.RecordRow> records, int pageSize);
    void appendRecords(List<RecordUtils.RecordRow> records, int pageSize);
    void addRecord(String name, String format, long duration, long size, String path);
    void removeRecord(long id);
    void sortRecords(int order);
    void refreshList();
    void resetState();
    void showLoading();
    void hideLoading();
    void showEmptyList();
    void showEmptyPlaceholder();
    /** Shows id as a favourite, and as the record loaded when current is true. */
    void setSelected(long id, boolean current);
    /** Shows id as no favourite, and as the record loaded when current is true. */
    void setHighlighted(long id, boolean current);
    void clearSelection();
    void showFavouriteIcon();
    void showUnfavouriteIcon();
    void showRecord(String title, long duration);
    void showTitle(String title);
    void showDuration(String duration);
    void showPlaybackControls();
    void hidePlayback();
    void resetPlayer();
    void updatePlayback(long position, int trackPosition, int progress);
    void play();
    void stop();
    void showError(int message);
    void showMessage(int message);
    void showInfo(int message);
}
