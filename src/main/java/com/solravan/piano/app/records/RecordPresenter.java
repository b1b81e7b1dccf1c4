/*
 * Lists the calls the records screen makes to its presenter: attaching and detaching the view,
 * paging and sorting the list, loading and controlling playback, favourites, and adding, renaming
 * or deleting records.
 */
package com.solravan.piano.app.records;

/**
 * What the records screen asks of its presenter. Record ids are the store's row ids.
 */
public interface RecordPresenter {
    void attachView(RecordView view);
    void detach();
    void clear();
    void refreshRecords();
    void loadRecordsPage(int offset);
    void toggleExpanded();
    void setSortOrder(int order);
    void playRecord(long id, PlaybackCallback callback);
    void play();
    void pausePlayback();
    void stopPlayback();
    void seekTo(int position);
    /**
     * Takes an int id where the other record calls take a long, so callers narrow the row id.
     */
    void selectRecord(int id);
    void deselectRecord(int id);
    void toggleSelection();
    void addRecord(String name, long duration, String path);
    void renameRecord(long id, String newName);
    void deleteRecord(long recordId, String recordPath);
    void deleteCurrentRecord();
    String getCurrentPath();
    String getCurrentName();
    long getCurrentRecordId();
}
