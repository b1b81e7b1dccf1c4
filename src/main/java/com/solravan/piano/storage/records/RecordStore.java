/*
 * Creates and reads the records table in records.db through SQLiteOpenHelper, and maps each row to
 * a RecordItem and back. Every read goes through query, which builds items by column position, so
 * the column order in CREATE TABLE and the constructor's parameter order must stay aligned. Lists
 * come newest first, with ties broken by the higher id, which keeps page boundaries stable from
 * one call to the next.
 */
package com.solravan.piano.storage.records;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The SQLite table of recordings, newest first.
 */
public class RecordStore extends SQLiteOpenHelper {

    private static final String TABLE = "records";
    /**
     * The second key makes the order total, so two records saved in the same millisecond keep a
     * fixed order across pages.
     */
    private static final String NEWEST_FIRST = "timestamp DESC, _id DESC";

    public RecordStore(Context context) {
        // Schema version 1; raising it makes SQLiteOpenHelper call onUpgrade.
        super(context, "records.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, duration INTEGER, size INTEGER, format TEXT, path TEXT, selected INTEGER, timestamp INTEGER, title TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores a new record and returns its id; the item's own id is not used. */
    public long insert(RecordItem item) {
        // Returns -1 when the insert fails, as SQLiteDatabase.insert does.
        return getWritableDatabase().insert(TABLE, null, values(item));
    }

    /** The record with this id, or null when there is none. */
    public RecordItem getRecord(int id) {
        List<RecordItem> records = query("SELECT * FROM records WHERE _id = ?", String.valueOf(id));
        return records.isEmpty() ? null : records.get(0);
    }

    public List<RecordItem> getRecords(int offset, int count) {
        // The count binds to LIMIT and the offset to OFFSET, in that order; offset 10 with count
        // 10 returns the 11th to 20th newest records.
        return query("SELECT * FROM records ORDER BY " + NEWEST_FIRST + " LIMIT ? OFFSET ?", String.valueOf(count), String.valueOf(offset));
    }

    public List<RecordItem> getAllRecords() {
        return query("SELECT * FROM records ORDER BY " + NEWEST_FIRST);
    }

    public void deleteRecord(int id) {
        getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void markSelected(long id) {
        setSelected(id, true);
    }

    public void unmarkSelected(long id) {
        setSelected(id, false);
    }

    /** Writes every field of the item to its row; false when no row has its id. */
    public boolean updateRecord(RecordItem item) {
        return getWritableDatabase().update(TABLE, values(item), "_id = ?", new String[]{String.valueOf(item.getId())}) > 0;
    }

    private void setSelected(long id, boolean selected) {
        ContentValues values = new ContentValues();
        // A boolean is stored as 1 or 0 in the INTEGER column, and query reads it back with getInt
        // != 0.
        values.put("selected", selected);
        getWritableDatabase().update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    private static ContentValues values(RecordItem item) {
        ContentValues values = new ContentValues();
        values.put("name", item.getName());
        values.put("duration", item.getDuration());
        values.put("size", item.getSize());
        values.put("format", item.getFormat());
        values.put("path", item.getPath());
        values.put("selected", item.isSelected());
        values.put("timestamp", item.getTimestamp());
        values.put("title", item.getTitle());
        return values;
    }

    private List<RecordItem> query(String sql, String... args) {
        List<RecordItem> records = new ArrayList<RecordItem>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                // SELECT * returns the columns in table order, from _id at 0 to title at 8.
                records.add(new RecordItem(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3),
                        cursor.getString(4), cursor.getString(5), cursor.getInt(6) != 0, cursor.getLong(7), cursor.getString(8)));
            }
        } finally {
            // Closing in finally frees the cursor even when a read throws.
            cursor.close();
        }
        return records;
    }
}
