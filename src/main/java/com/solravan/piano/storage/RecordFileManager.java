package com.solravan.piano.storage;

import java.io.File;

/**
 * The files behind the records.
 */
public class RecordFileManager {

    public boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Renames the file to newName.format in its own folder; false when that fails. */
    public boolean renameFile(String path, String newName, String format) {
        File file = new File(path);
        return file.renameTo(new File(file.getParentFile(), newName + "." + format));
    }
}
