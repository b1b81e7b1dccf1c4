/*
 * Holds one recording's row as it is read from or written to the record store: id, file name,
 * duration, file size, format, path, favourite flag, save time in millis and title. Every field is
 * fixed except the favourite flag.
 */
package com.solravan.piano.storage.records;

/**
 * One stored recording. The duration is in microseconds and the id is the store's row id.
 */
public class RecordItem {

    private final long id;
    private final String name;
    private final long duration;
    private final long size;
    private final String format;
    private final String path;
    /**
     * The only mutable field, flipped in place when a record is marked as a favourite or unmarked.
     */
    private boolean selected;
    /**
     * Wall-clock millis when the record was saved; the store sorts by it, newest first.
     */
    private final long timestamp;
    private final String title;

    public RecordItem(long id, String name, long duration, long size, String format, String path, boolean selected, long timestamp, String title) {
        this.id = id;
        this.name = name;
        this.duration = duration;
        this.size = size;
        this.format = format;
        this.path = path;
        this.selected = selected;
        this.timestamp = timestamp;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    public String getFormat() {
        return format;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }
}
