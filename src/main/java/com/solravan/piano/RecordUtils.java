/*
 * Copies stored records into the rows the records screen shows and sorts. Each RecordItem becomes
 * one RecordRow in the same order, and keeps its id, name, format, duration, timestamp and
 * favourite flag.
 */
package com.solravan.piano;

import com.solravan.piano.storage.records.RecordItem;

import java.util.ArrayList;
import java.util.List;

public class RecordUtils {

    /** One row of the records list: what it shows and what it is sorted by. */
    public static class RecordRow {
        public final long id;
        public final String name;
        public final String format;
        /** Microseconds. */
        public final long duration;
        public final long timestamp;
        /**
         * Not final: the screen flips it in place when a record is marked or unmarked as a
         * favourite.
         */
        public boolean selected;

        public RecordRow(long id, String name, String format, long duration, long timestamp, boolean selected) {
            this.id = id;
            this.name = name;
            this.format = format;
            this.duration = duration;
            this.timestamp = timestamp;
            this.selected = selected;
        }
    }

    /**
     * Returns a new list with one row per record, in input order; an empty input gives an empty
     * list.
     */
    public static List<RecordRow> toViewModels(List<RecordItem> records) {
        List<RecordRow> rows = new ArrayList<RecordRow>();
        for (RecordItem record : records) {
            rows.add(new RecordRow(record.getId(), record.getName(), record.getFormat(), record.getDuration(), record.getTimestamp(), record.isSelected()));
        }
        return rows;
    }
}
