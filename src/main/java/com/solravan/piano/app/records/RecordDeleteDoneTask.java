/*
 * Finishes a deletion on the UI thread after RecordDeleteTask has run: it removes the row from the
 * owner's view and, if the deleted record was current, clears the selection, reports success and
 * drops the current record.
 */
package com.solravan.piano.app.records;

import com.solravan.piano.pianokeyboard.pianolearning.R;

class RecordDeleteDoneTask implements  Runnable{

    final RecordDeleteTask task;

    RecordDeleteDoneTask(RecordDeleteTask task){
        this.task = task;
    }

    @Override
    public void run(){
        if (task.owner.view != null) {
            task.owner.view.removeRecord(task.recordId);
            if (task.item != null && task.item.getId() == task.recordId) {
                task.owner.view.clearSelection();
                task.owner.view.showInfo(R.string.record_deleted_successfully);
                task.owner.currentRecord = null;
            }
        }
    }
}
