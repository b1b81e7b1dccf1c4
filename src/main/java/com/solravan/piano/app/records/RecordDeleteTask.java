package com.solravan.piano.app.records;

import com.solravan.piano.util.DensityUtil;
import com.solravan.piano.storage.records.RecordItem;

 /**
  * Runs on the io runner. It deletes the store entry and then the file, and posts the UI update
  * when both are done.
  */
 class RecordDeleteTask implements Runnable {

    final RecordPlaybackPresenter owner;
    final long recordId;
    final String recordPath;
     final RecordItem item;

     RecordDeleteTask( RecordPlaybackPresenter owner, long recordId, String recordPath, RecordItem item){

        this.owner = owner;
        this.recordId = recordId;
        this.recordPath = recordPath;
        this.item = item;
     }

    @Override
    public void run() {
        owner.recordStore.deleteRecord((int) recordId);
        owner.fileManager.deleteFile(recordPath);
        // Only when the deleted record was current is the saved id cleared to -1 and dpPerSecond
        // reset to its initial default.
        if (item != null && item.getId() == recordId) {
            owner.settings.setCurrentRecordId(-1);
            owner.dpPerSecond = 25.0f;
        }
        DensityUtil.runOnUiThread(new RecordDeleteDoneTask(this));

    }
}
