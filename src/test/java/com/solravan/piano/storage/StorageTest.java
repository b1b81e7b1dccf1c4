/*
 * Checks RecordStore's lookup, paging, selection marking and updates against its database, and
 * that RecordFileManager refuses to rename a file that is not there.
 */
package com.solravan.piano.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solravan.piano.storage.records.RecordItem;
import com.solravan.piano.storage.records.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void storeFindsPagesMarksAndUpdatesByRowId() {
        RecordStore store = new RecordStore(RuntimeEnvironment.getApplication());
        // A lookup of id -1 finds nothing and returns null.
        assertNull(store.getRecord(-1));
        long[] ids = new long[5];
        for (int i = 0; i < 5; i++) {
            ids[i] = store.insert(new RecordItem(-1, "r" + i + ".m4a", 1000000, 0, "m4a", "/r" + i, false, i, "t"));
        }
        // With timestamps 0 to 4 the newest first order is r4 to r0, so this page holds r2 and r1,
        // the two after the newest two.
        List<RecordItem> page = store.getRecords(2, 2);
        assertEquals(2, page.size());
        assertEquals("r2.m4a", page.get(0).getName());
        assertEquals("r1.m4a", page.get(1).getName());

        store.markSelected(ids[1]);
        assertTrue(store.getRecord((int) ids[1]).isSelected());
        store.unmarkSelected(ids[1]);
        assertFalse(store.getRecord((int) ids[1]).isSelected());

        // No row has id 99, so the update reports false.
        assertFalse(store.updateRecord(new RecordItem(99, "x.m4a", 0, 0, "m4a", "/x", false, 0, "t")));
        store.deleteRecord((int) ids[0]);
        assertEquals(4, store.getAllRecords().size());
    }

    @Test
    public void renameOfMissingFileFails() {
        File folder = RuntimeEnvironment.getApplication().getFilesDir();
        // The source file is missing, so the rename returns false and no new file is created.
        assertFalse(new RecordFileManager().renameFile(new File(folder, "missing.m4a").getPath(), "new", "m4a"));
        assertFalse(new File(folder, "new.m4a").exists());
    }
}
