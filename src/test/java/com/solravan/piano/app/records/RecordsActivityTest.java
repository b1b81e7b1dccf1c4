/*
 * Drives the records screen through Robolectric against a real RecordStore and the application's
 * shared playback presenter, checking what reaches the views, the store and the files. Records are
 * seeded with add(), which creates an empty file and registers its length with ShadowMediaPlayer,
 * so playback can run without real audio. Each user action goes through a helper that ends in
 * settle(), so background work and results posted back to the main thread land before a test
 * asserts. Time only advances through wait(), which moves the main looper clock, and playback
 * position and recording length follow that clock.
 */
package com.solravan.piano.app.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solravan.piano.ARApplication;
import com.solravan.piano.RecordUtils.RecordRow;
import com.solravan.piano.app.widget.TouchLayout;
import com.solravan.piano.pianokeyboard.pianolearning.R;
import com.solravan.piano.storage.Settings;
import com.solravan.piano.storage.records.RecordItem;
import com.solravan.piano.storage.records.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** One test a job of the records screen, run as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class RecordsActivityTest {

    private ARApplication app;
    private RecordStore store;
    private ActivityController<RecordsActivity> controller;
    private RecordsActivity activity;
    /**
     * Creation timestamp for the next seeded record; each add() takes it and bumps it, so later
     * records count as newer.
     */
    private long timestamp = 1000;

    @Before
    public void setUp() {
        app = (ARApplication) RuntimeEnvironment.getApplication();
        store = new RecordStore(app);
        // Granted up front so recording is not stopped by a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Stores a playable record of that many seconds, newer than the ones before it. */
    private RecordItem add(String name, int seconds) throws IOException {
        File file = new File(app.getFilesDir(), name + ".m4a");
        file.createNewFile();
        // Playback length is given in millis (seconds * 1000) to the shadow player, while the
        // stored duration below is seconds * 1000000, the same unit in which
        // recordsAndStoresNewRecord expects 3000000 for three seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        long id = store.insert(new RecordItem(-1, file.getName(), seconds * 1000000L, 0, "m4a", file.getAbsolutePath(), false, timestamp++, "on " + name));
        return store.getRecord((int) id);
    }

    private void open() {
        if (controller != null) {
            // Tears down the earlier activity first, so only one screen is live when open() is
            // called again within a test.
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(RecordsActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Runs what the runners and the main thread have queued, until all is done. */
    private static void settle() {
        // Four passes over every looper let work posted from one looper to another, such as a
        // background result posted back to the main thread, also run; a longer chain of posts
        // would stay queued.
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    private static void wait(int millis) {
        // Advances the main looper's clock by millis, running whatever falls due in that span,
        // then drains the rest.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.records);
    }

    private List<String> rows() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list().getCount(); i++) {
            names.add(((RecordRow) list().getItemAtPosition(i)).name);
        }
        return names;
    }

    private void tap(int row) {
        // Clicks the row at that position with no row view and id 0; the screen's item click
        // listener only gets the position.
        list().performItemClick(null, row, 0);
        settle();
    }

    private void longPress(int row) {
        // Calls the long-click listener directly with the row position, with no row view and id 0.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, row, 0);
        settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertToast(int message) {
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static boolean touch(View view, int action, float y) {
        // Each event has x 0 and down and event times 0, so only the action and y vary between
        // calls.
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, y, 0));
    }

    private void swipe(View view, float fromY, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromY);
        touch(view, MotionEvent.ACTION_MOVE, toY);
        touch(view, MotionEvent.ACTION_UP, toY);
        settle();
    }

    @Test
    public void opensOnFirstPageWithSavedRecord() throws IOException {
        open();
        assertTrue(rows().isEmpty());
        // With no records the status line shows the empty-list text; once records exist it is
        // hidden.
        assertEquals(app.getString(R.string.empty_list), text(R.id.status));

        List<RecordItem> records = new ArrayList<RecordItem>();
        for (int i = 0; i < 12; i++) {
            records.add(add("r" + i, 1));
        }
        new Settings(app).setCurrentRecordId(records.get(3).getId());
        open();
        // Twelve records but ten rows: the first page holds ten, newest first, so r11 heads it.
        assertEquals(10, rows().size());
        assertEquals("r11.m4a", rows().get(0));
        // The saved current record id brings back r3's title on open, shown without the file
        // extension.
        assertEquals("r3", text(R.id.title));
        assertEquals(View.GONE, activity.findViewById(R.id.status).getVisibility());
    }

    @Test
    public void recordsAndStoresNewRecord() {
        open();
        click(R.id.record);
        assertEquals(app.getString(R.string.stop_recording), text(R.id.record));
        // The record button's label toggles; three seconds of clock between start and stop give a
        // stored duration of 3000000, within 50000 either way.
        wait(3000);
        click(R.id.record);

        RecordItem record = store.getAllRecords().get(0);
        assertEquals(3000000L, record.getDuration(), 50000L);
        assertTrue(record.getPath().endsWith(".m4a"));
        assertEquals(Arrays.asList(record.getName()), rows());
        assertEquals(app.getString(R.string.record), text(R.id.record));
    }

    @Test
    public void tapLoadsRecord() throws IOException {
        RecordItem gone = add("gone", 1);
        RecordItem a = add("a", 3);
        open();
        RecordPlaybackPresenter presenter = app.getPresenter();
        // Before any record is loaded the presenter reports the name "Record".
        assertEquals("Record", presenter.getCurrentName());

        // Row 0 is "a", the newest; its three-second length shows as 0:03 and playback starts, so
        // the play button reads pause.
        tap(0);
        assertEquals("a", text(R.id.title));
        assertEquals("0:03", text(R.id.duration));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controls).getVisibility());
        assertEquals(app.getString(R.string.pause), text(R.id.play));
        assertEquals("a.m4a", presenter.getCurrentName());
        assertEquals(a.getPath(), presenter.getCurrentPath());

        // "gone" stays in the list, which is not reloaded, but tapping its row after it is removed
        // from the store gives a playback error toast.
        store.deleteRecord((int) gone.getId());
        tap(1);
        assertToast(R.string.error_playback);
    }

    @Test
    public void playsPausesSeeksAndPlaysToEnd() throws IOException {
        add("a", 3);
        open();
        tap(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seek);
        wait(1500);
        assertEquals("0:01", text(R.id.position));
        // 1.5 s of a 3 s record puts the seek bar at half its max, within 2.
        assertEquals(seekBar.getMax() / 2, seekBar.getProgress(), 2);

        click(R.id.play);
        assertEquals(app.getString(R.string.play), text(R.id.play));
        wait(1000);
        // Paused, a further second of clock leaves the position at 0:01.
        assertEquals("0:01", text(R.id.position));

        // Seeking to two thirds of 3 s puts playback at 2 s; after 0.5 s it shows 0:02, and after
        // 1 s more it passes the end and the button reverts to play.
        seekBar.setProgress(seekBar.getMax() * 2 / 3);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        click(R.id.play);
        wait(500);
        assertEquals("0:02", text(R.id.position));
        wait(1000);
        assertEquals(app.getString(R.string.play), text(R.id.play));

        // A newer record whose path has no file sorts to row 0, and tapping it gives the playback
        // error toast.
        store.insert(new RecordItem(-1, "lost.m4a", 1000000, 0, "m4a", "/nowhere/lost.m4a", false, timestamp++, "lost"));
        open();
        tap(0);
        assertToast(R.string.error_playback);
    }

    @Test
    public void favouriteAndLongPressSelect() throws IOException {
        RecordItem b = add("b", 1);
        RecordItem a = add("a", 1);
        open();
        tap(0);
        click(R.id.favourite);
        // Favouriting the loaded record marks it selected in the store and in its row, and the
        // label survives loading more rows and reopening the screen.
        assertTrue(store.getRecord((int) a.getId()).isSelected());
        assertEquals(app.getString(R.string.favourite_on), text(R.id.favourite));
        assertTrue(((RecordRow) list().getItemAtPosition(0)).selected);
        click(R.id.more);
        assertEquals(app.getString(R.string.favourite_on), text(R.id.favourite));
        open();
        assertEquals(app.getString(R.string.favourite_on), text(R.id.favourite));
        click(R.id.favourite);
        assertFalse(store.getRecord((int) a.getId()).isSelected());

        // A long press on row 1 ("b") toggles its selection in the store and in the row without
        // loading it; the second press clears it.
        longPress(1);
        assertTrue(store.getRecord((int) b.getId()).isSelected());
        assertTrue(((RecordRow) list().getItemAtPosition(1)).selected);
        longPress(1);
        assertFalse(store.getRecord((int) b.getId()).isSelected());
        assertFalse(((RecordRow) list().getItemAtPosition(1)).selected);
    }

    @Test
    public void renamesCurrentRecord() throws IOException {
        add("b", 1);
        RecordItem a = add("a", 1);
        open();
        tap(0);
        rename("song");
        // Renaming renames the file on disk, keeps the extension, updates the stored name and
        // shows the new title.
        assertTrue(new File(app.getFilesDir(), "song.m4a").exists());
        assertFalse(new File(a.getPath()).exists());
        assertEquals("song.m4a", store.getRecord((int) a.getId()).getName());
        assertEquals("song", text(R.id.title));
        File wav = new File(app.getFilesDir(), "w.wav");
        wav.createNewFile();
        long id = store.insert(new RecordItem(-1, "w.wav", 1000000, 0, "wav", wav.getPath(), false, timestamp++, "w"));
        // A record that is not loaded can be renamed by id; the stored format "wav" supplies the
        // new extension, giving tune.wav.
        app.getPresenter().renameRecord(id, "tune");
        // No record has id 999, so this rename fails with the failed-to-rename toast, and the
        // loaded record's path stays song.m4a.
        app.getPresenter().renameRecord(999, "x");
        settle();
        assertTrue(new File(app.getFilesDir(), "tune.wav").exists());
        assertTrue(app.getPresenter().getCurrentPath().endsWith("song.m4a"));
        assertToast(R.string.error_failed_to_rename);

        // "b" already exists as b.m4a, so this gives the file-exists toast; an empty name gives
        // the failed-to-rename toast.
        rename("b");
        assertToast(R.string.error_file_exists);
        rename("");
        assertToast(R.string.error_failed_to_rename);
    }

    private void rename(String name) {
        click(R.id.rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog's view is the text field, so its content is set directly before
        // confirming.
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void deletesCurrentRecord() throws IOException {
        RecordItem b = add("b", 1);
        RecordItem a = add("a", 1);
        open();
        tap(0);
        // Deleting the loaded record removes its row, store entry and file, shows a toast and
        // hides the player controls.
        click(R.id.delete);
        assertEquals(Arrays.asList("b.m4a"), rows());
        assertNull(store.getRecord((int) a.getId()));
        assertFalse(new File(a.getPath()).exists());
        assertToast(R.string.record_deleted_successfully);
        assertEquals(View.GONE, activity.findViewById(R.id.controls).getVisibility());
        // A record that is not loaded is deleted by id and path through the presenter.
        app.getPresenter().deleteRecord(b.getId(), b.getPath());
        settle();
        assertTrue(rows().isEmpty());
        assertFalse(new File(b.getPath()).exists());
    }

    @Test
    public void sortsAndKeepsOrderOnReturn() throws IOException {
        add("b", 1);
        add("c", 3);
        add("a", 2);
        open();
        // b, c and a are added oldest to newest, with lengths 1, 3 and 2 s, so the default order
        // is newest first: a, c, b.
        assertEquals(Arrays.asList("a.m4a", "c.m4a", "b.m4a"), rows());
        click(R.id.sort);
        // The first sort click stores order 1 and sorts by name; the second orders by length,
        // longest first (c 3 s, a 2 s, b 1 s), and reopening keeps it.
        assertEquals(1, new Settings(app).getSortOrder());
        assertEquals(Arrays.asList("a.m4a", "b.m4a", "c.m4a"), rows());
        click(R.id.sort);
        assertEquals(Arrays.asList("c.m4a", "a.m4a", "b.m4a"), rows());
        open();
        assertEquals(Arrays.asList("c.m4a", "a.m4a", "b.m4a"), rows());
    }

    @Test
    public void swipeUpShowsAllAndMoreAppends() throws IOException {
        for (int i = 0; i < 12; i++) {
            add("r" + i, 1);
        }
        open();
        View panel = activity.findViewById(R.id.panel);
        // A 200 px upward swipe on the panel lists all twelve records, and with nothing loaded the
        // favourite label reads off; swiping again goes back to the ten-row page.
        swipe(panel, 500, 300);
        assertEquals(12, rows().size());
        assertEquals(app.getString(R.string.favourite_off), text(R.id.favourite));
        swipe(panel, 500, 300);
        assertEquals(10, rows().size());
        click(R.id.more);
        // More appends the last two rows and is disabled, as none remain.
        assertEquals(12, rows().size());
        assertFalse(activity.findViewById(R.id.more).isEnabled());
    }

    @Test
    public void addRecordTakesFormatFromPath() {
        open();
        // The format is taken from the path's extension, giving "wav".
        app.getPresenter().addRecord("tune.wav", 2000000, "/music/tune.wav");
        RecordRow row = (RecordRow) list().getItemAtPosition(0);
        assertEquals("tune.wav", row.name);
        assertEquals("wav", row.format);
    }

    @Test
    public void controlsComeBackWhilePlaying() throws IOException {
        add("a", 5);
        open();
        tap(0);
        // The first activity is only paused and stopped, not destroyed, while playback carries on
        // through a second of clock.
        controller.pause().stop();
        wait(1000);
        controller = Robolectric.buildActivity(RecordsActivity.class).setup();
        activity = controller.get();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controls).getVisibility());
        wait(1000);
        // Two seconds of clock in total, one while stopped and one after, put the 5 s record at
        // 0:02.
        assertEquals("0:02", text(R.id.position));
    }

    @Test
    public void touchLayoutDampsAndSwipes() {
        open();
        TouchLayout layout = new TouchLayout(activity);
        final StringBuilder calls = new StringBuilder();
        layout.setOnThresholdListener(new TouchLayout.ThresholdListener() {
            @Override
            public void onSwipeUp() {
                calls.append("up ");
            }

            @Override
            public void onSwipeDown() {
                calls.append("down ");
            }

            @Override
            public void onRelease() {
                calls.append("release ");
            }

            @Override
            public void onPress() {
                calls.append("press ");
            }
        });
        touch(layout, MotionEvent.ACTION_DOWN, 500);
        touch(layout, MotionEvent.ACTION_MOVE, 400);
        // A 100 px upward drag moves the layout less than the finger, between 80 and 100 px up,
        // and ends in an upward swipe.
        assertTrue(layout.getTranslationY() > -100 && layout.getTranslationY() < -80);
        touch(layout, MotionEvent.ACTION_UP, 400);
        assertEquals("press up release ", calls.toString());

        calls.setLength(0);
        // A 150 px downward drag counts as a swipe down; 90 px down and 50 px up count as neither,
        // giving only press and release.
        swipe(layout, 0, 150);
        swipe(layout, 0, 90);
        swipe(layout, 500, 450);
        assertEquals("press down release press release press release ", calls.toString());

        calls.setLength(0);
        touch(layout, MotionEvent.ACTION_DOWN, 500);
        // With a second pointer down, a 400 px drag gives no swipe.
        touch(layout, MotionEvent.ACTION_POINTER_DOWN, 500);
        touch(layout, MotionEvent.ACTION_MOVE, 100);
        touch(layout, MotionEvent.ACTION_UP, 100);
        assertEquals("press release ", calls.toString());

        calls.setLength(0);
        touch(layout, MotionEvent.ACTION_DOWN, 500);
        touch(layout, MotionEvent.ACTION_MOVE, 400);
        // A cancelled gesture still reports release, and after a second the layout is back at
        // translation 0.
        touch(layout, MotionEvent.ACTION_CANCEL, 400);
        wait(1000);
        assertEquals("press release ", calls.toString());
        assertEquals(0, layout.getTranslationY(), 0);
    }
}
