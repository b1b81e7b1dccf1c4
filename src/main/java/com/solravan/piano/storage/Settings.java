/*
 * Keeps the id of the loaded record, the list's sort order and the page size in a private
 * preferences file named settings; when nothing is stored, reads return -1, 0 and 10.
 */
package com.solravan.piano.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class Settings {

    private final SharedPreferences preferences;

    public Settings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** The id of the record loaded for playback, -1 when none. */
    public long getCurrentRecordId() {
        return preferences.getLong("current_record_id", -1);
    }

    public void setCurrentRecordId(long id) {
        // apply writes to disk in the background, and the new value can be read right away from
        // these same preferences.
        preferences.edit().putLong("current_record_id", id).apply();
    }

    public int getSortOrder() {
        return preferences.getInt("sort_order", 0);
    }

    public void setSortOrder(int order) {
        preferences.edit().putInt("sort_order", order).apply();
    }

    public int getPageSize() {
        return preferences.getInt("page_size", 10);
    }
}
