/*
 * Shows the stored records as a sortable, paged list with a player panel and a record button.
 * Every user action goes to the shared presenter, which answers through the RecordView methods.
 * The list is the rows field behind an ArrayAdapter; showRecords, appendRecords, addRecord and
 * removeRecord change it and then re-sort or refresh it. The view is attached in onStart and
 * detached in onStop, so presenter callbacks reach this screen only while it is visible. currentId
 * and the playing flag hold the view-side state that the presenter sets through mark,
 * clearSelection, play and stop.
 */
package com.solravan.piano.app.records;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solravan.piano.ARApplication;
import com.solravan.piano.RecordUtils.RecordRow;
import com.solravan.piano.app.Recorder;
import com.solravan.piano.app.widget.TouchLayout;
import com.solravan.piano.pianokeyboard.pianolearning.R;
import com.solravan.piano.util.DensityUtil;
import com.solravan.piano.util.NameFormatter;
import com.solravan.piano.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The records screen: the list, the player panel and the recorder. Its presenter and recorder
 * belong to ARApplication, so playback goes on while the screen is away.
 */
public class RecordsActivity extends Activity implements RecordView {

    /** Sort orders: newest first, by name, longest first. */
    private static final int SORT_ORDERS = 3;
    /**
     * Background of the row whose id equals currentId, which is the record loaded for playback.
     */
    private static final int CURRENT_ROW_COLOR = 0xFFBBDEFB;

    /**
     * Backs the adapter. It is changed in place and then notifyDataSetChanged is called, so the
     * adapter never needs to be replaced.
     */
    private final List<RecordRow> rows = new ArrayList<RecordRow>();
    private RecordPlaybackPresenter presenter;
    private Recorder recorder;
    private ArrayAdapter<RecordRow> adapter;
    private TextView status, title, info, position, duration;
    private Button recordButton, moreButton, playButton, favouriteButton;
    private SeekBar seekBar;
    private View controls;
    /**
     * -1 means no record is loaded. mark sets it when current is true, and clearSelection puts it
     * back to -1.
     */
    private long currentId = -1;
    /**
     * 0 is newest first, 1 is by name and 2 is longest first, as sortRecords reads it; only
     * sortRecords changes it.
     */
    private int sortOrder;
    /**
     * Follows the view's play and stop calls, and decides whether the play button pauses or plays.
     */
    private boolean playing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_records);
        ARApplication application = (ARApplication) getApplication();
        presenter = application.getPresenter();
        recorder = application.getRecorder();
        status = (TextView) findViewById(R.id.status);
        title = (TextView) findViewById(R.id.title);
        info = (TextView) findViewById(R.id.info);
        position = (TextView) findViewById(R.id.position);
        duration = (TextView) findViewById(R.id.duration);
        recordButton = (Button) findViewById(R.id.record);
        moreButton = (Button) findViewById(R.id.more);
        playButton = (Button) findViewById(R.id.play);
        favouriteButton = (Button) findViewById(R.id.favourite);
        controls = findViewById(R.id.controls);
        seekBar = (SeekBar) findViewById(R.id.seek);
        // The bar's range is the track width in pixels, so its progress is a track position, not a
        // time; seekTo receives this pixel value.
        seekBar.setMax((int) DensityUtil.dpToPx(ARApplication.TRACK_WIDTH_DP));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Only a finished drag seeks, so moving the thumb does not send a seek for each
                // step.
                presenter.seekTo(bar.getProgress());
            }
        });

        adapter = new ArrayAdapter<RecordRow>(this, android.R.layout.simple_list_item_1, rows) {
            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                TextView text = (TextView) super.getView(index, convertView, parent);
                RecordRow row = getItem(index);
                // Durations are held in microseconds; dividing by 1000 gives the millis the
                // formatter takes, so 2,500,000 is shown as 2500 ms.
                text.setText((row.selected ? "★ " : "") + NameFormatter.formatTitle(row.name) + " · " + row.format + " · " + TimeFormatter.formatDuration(row.duration / 1000L));
                // Row views are reused while scrolling, so the background is set on every call,
                // and rows that are not current get a transparent one.
                text.setBackgroundColor(row.id == currentId ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
                return text;
            }
        };
        ListView list = (ListView) findViewById(R.id.records);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // Once the record is loaded, the callback starts it, so a tap plays the record
                // right away; a load failure shows the playback error.
                presenter.playRecord(rows.get(index).id, new PlaybackCallback() {
                    @Override
                    public void onDone() {
                        presenter.play();
                    }

                    @Override
                    public void onError(Exception e) {
                        showError(R.string.error_playback);
                    }
                });
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
                // A long press flips the favourite flag through the presenter. This screen changes
                // row.selected only in mark, which runs from setSelected or setHighlighted.
                RecordRow row = rows.get(index);
                if (row.selected) {
                    presenter.deselectRecord((int) row.id);
                } else {
                    presenter.selectRecord((int) row.id);
                }
                // Returning true consumes the press, so no click follows it.
                return true;
            }
        });

        ((TouchLayout) findViewById(R.id.panel)).setOnThresholdListener(new TouchLayout.ThresholdListener() {
            @Override
            public void onSwipeUp() {
                // A swipe up toggles the expanded panel, and a swipe down stops playback.
                presenter.toggleExpanded();
            }

            @Override
            public void onSwipeDown() {
                presenter.stopPlayback();
            }

            @Override
            public void onRelease() {
            }

            @Override
            public void onPress() {
            }
        });

        View.OnClickListener clicks = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.record:
                        toggleRecording();
                        break;
                    case R.id.sort:
                        // Cycles 0, 1, 2, 0; from 2, (2 + 1) % 3 gives 0. The list is re-sorted
                        // only when the presenter calls sortRecords.
                        presenter.setSortOrder((sortOrder + 1) % SORT_ORDERS);
                        break;
                    case R.id.more:
                        // The number of rows held so far is the offset of the next page; with 20
                        // rows loaded, it asks for records from index 20.
                        presenter.loadRecordsPage(rows.size());
                        break;
                    case R.id.play:
                        // On pause the button is updated here through stop(); on play the button
                        // is left to the view's play() callback.
                        if (playing) {
                            presenter.pausePlayback();
                            stop();
                        } else {
                            presenter.play();
                        }
                        break;
                    case R.id.stop:
                        presenter.stopPlayback();
                        break;
                    case R.id.favourite:
                        presenter.toggleSelection();
                        break;
                    case R.id.rename:
                        showRenameDialog();
                        break;
                    case R.id.delete:
                        presenter.deleteCurrentRecord();
                        break;
                }
            }
        };
        // All of these views share one listener, which switches on the view id.
        for (int id : new int[]{R.id.record, R.id.sort, R.id.more, R.id.play, R.id.stop, R.id.favourite, R.id.rename, R.id.delete}) {
            findViewById(id).setOnClickListener(clicks);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The view is attached before loading, so the results of the load have a view to reach.
        presenter.attachView(this);
        presenter.loadRecords();
    }

    @Override
    protected void onStop() {
        // Detaching before the screen stops keeps the presenter, which lives in ARApplication,
        // from calling a screen that is no longer shown.
        presenter.detach();
        super.onStop();
    }

    private void toggleRecording() {
        if (recorder.isRecording()) {
            recorder.stop();
        } else if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        } else {
            recorder.start();
        }
        // The text is read from isRecording after the call, so a start that failed leaves the
        // button reading record.
        recordButton.setText(recorder.isRecording() ? R.string.stop_recording : R.string.record);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, since only RECORD_AUDIO was asked for; a refusal does
        // nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            toggleRecording();
        }
    }

    private void showRenameDialog() {
        final EditText name = new EditText(this);
        name.setText(NameFormatter.formatTitle(presenter.getCurrentName()));
        new AlertDialog.Builder(this)
                .setTitle(R.string.rename)
                .setView(name)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The id is read when OK is pressed, so the rename applies to whichever
                        // record is current at that moment.
                        presenter.renameRecord(presenter.getCurrentRecordId(), name.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void showRecords(List<RecordRow> records, int pageSize) {
        // Replaces the whole list; appendRecords then sorts it and refreshes the view.
        rows.clear();
        appendRecords(records, pageSize);
    }

    /** More stays on while the last page came back full. */
    @Override
    public void appendRecords(List<RecordRow> records, int pageSize) {
        rows.addAll(records);
        // With a page size of 10, a page of 10 rows keeps More on, while a page of 7 turns it off.
        moreButton.setEnabled(records.size() >= pageSize);
        sortRecords(sortOrder);
    }

    @Override
    public void addRecord(String name, String format, long duration, long size, String path) {
        // The row gets id -1 and the current time, so under newest first it sorts to the top.
        rows.add(new RecordRow(-1, name, format, duration, System.currentTimeMillis(), false));
        sortRecords(sortOrder);
    }

    @Override
    public void removeRecord(long id) {
        RecordRow row = findRow(id);
        if (row != null) {
            // An id that is not in the list, such as a row not yet paged in, is ignored.
            rows.remove(row);
            refreshList();
        }
    }

    @Override
    public void sortRecords(int order) {
        sortOrder = order;
        // The comparator reads the field set just above, so this sort and later appends use the
        // same order.
        Collections.sort(rows, new Comparator<RecordRow>() {
            @Override
            public int compare(RecordRow a, RecordRow b) {
                if (sortOrder == 1) {
                    // Order 1 compares names from A to Z, ignoring case.
                    return a.name.compareToIgnoreCase(b.name);
                }
                if (sortOrder == 2) {
                    // Order 2 puts longer records first by swapping the arguments; any other value
                    // falls back to newest first by timestamp.
                    return Long.compare(b.duration, a.duration);
                }
                return Long.compare(b.timestamp, a.timestamp);
            }
        });
        refreshList();
    }

    @Override
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void resetState() {
        status.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        showStatus(R.string.loading);
    }

    @Override
    public void hideLoading() {
        status.setVisibility(View.GONE);
    }

    @Override
    public void showEmptyList() {
        showStatus(R.string.empty_list);
    }

    @Override
    public void showEmptyPlaceholder() {
        // Shows the same empty-list status as showEmptyList.
        showStatus(R.string.empty_list);
    }

    private void showStatus(int message) {
        status.setText(message);
        status.setVisibility(View.VISIBLE);
    }

    @Override
    public void setSelected(long id, boolean current) {
        mark(id, true, current);
    }

    @Override
    public void setHighlighted(long id, boolean current) {
        mark(id, false, current);
    }

    /**
     * A row that is not in the list is skipped, but the current id and the favourite button still
     * change, so the panel can follow a record that is not paged in.
     */
    private void mark(long id, boolean selected, boolean current) {
        RecordRow row = findRow(id);
        if (row != null) {
            row.selected = selected;
        }
        if (current) {
            currentId = id;
            // The button follows only the current record; marking any other row leaves it as it
            // is.
            favouriteButton.setText(selected ? R.string.favourite_on : R.string.favourite_off);
        }
        refreshList();
    }

    private RecordRow findRow(long id) {
        for (RecordRow row : rows) {
            if (row.id == id) {
                return row;
            }
        }
        return null;
    }

    @Override
    public void clearSelection() {
        // Unloads the record on screen: it clears the panel texts, hides the controls and removes
        // the row highlight.
        currentId = -1;
        title.setText("");
        info.setText("");
        duration.setText("");
        hidePlayback();
        refreshList();
    }

    @Override
    public void showFavouriteIcon() {
        favouriteButton.setText(R.string.favourite_on);
    }

    @Override
    public void showUnfavouriteIcon() {
        favouriteButton.setText(R.string.favourite_off);
    }

    @Override
    public void showRecord(String title, long duration) {
        info.setText(title);
        // Loading a record also resets the seek bar, the position text and the play button through
        // resetPlayer.
        resetPlayer();
    }

    @Override
    public void showTitle(String title) {
        this.title.setText(title);
    }

    @Override
    public void showDuration(String duration) {
        this.duration.setText(duration);
    }

    @Override
    public void showPlaybackControls() {
        controls.setVisibility(View.VISIBLE);
    }

    @Override
    public void hidePlayback() {
        controls.setVisibility(View.GONE);
    }

    @Override
    public void resetPlayer() {
        // Calls this screen's stop(), which puts the button back to play.
        stop();
        seekBar.setProgress(0);
        position.setText(TimeFormatter.formatDuration(0));
    }

    @Override
    public void updatePlayback(long position, int trackPosition, int progress) {
        // The bar takes the pixel track position, while the text shows the position in millis,
        // formatted as a time.
        seekBar.setProgress(trackPosition);
        this.position.setText(TimeFormatter.formatDuration(position));
    }

    @Override
    public void play() {
        playing = true;
        playButton.setText(R.string.pause);
    }

    @Override
    public void stop() {
        playing = false;
        playButton.setText(R.string.play);
    }

    @Override
    public void showError(int message) {
        // Errors, messages and info all appear as the same short toast.
        showToast(message);
    }

    @Override
    public void showMessage(int message) {
        showToast(message);
    }

    @Override
    public void showInfo(int message) {
        showToast(message);
    }

    private void showToast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
