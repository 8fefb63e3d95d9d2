/*
 * Drives the videos tab of MainActivity with touches and clicks, then checks their effects. The
 * effects are files on disk, records in VideoRecordUtils, rows of a test media store, toasts,
 * dialogs and started intents. setUp resets Host and RecordState, installs the media store, binds
 * services, builds MainActivity and switches to the videos tab; the tab's RecyclerView and video
 * directory are kept in fields. Recordings are real video files written by Host.video and
 * registered with VideoRecordUtils.createRecord. Rows are reached by adapter position, newest
 * first. Touches are built as MotionEvents and sent through the list itself, and menu entries are
 * picked from the latest popup window. Deletions finish on a worker, so tests wait for the success
 * toast before asserting.
 */
package com.galsavan.superrecord;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galsavan.superrecord.activity.EditPreViewVideoActivity;
import com.galsavan.superrecord.activity.ImportVideoActivity;
import com.galsavan.superrecord.activity.MainActivity;
import com.galsavan.superrecord.activity.VideoPlayActivity;
import com.galsavan.superrecord.bean.SavedRecording;
import com.galsavan.superrecord.data.VideoRecordUtils;
import com.galsavan.superrecord.media.IjkVideoView;
import com.galsavan.superrecord.util.RecordState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.galsavan.superrecord.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The videos tab of MainActivity, driven by taps on its list as a user would. */
@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

    /**
     * Kept so tearDown can pause and stop the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private RecyclerView list;
    private File dir;
    /**
     * The media store the app queries; the delete and import tests put rows into it and read them
     * back.
     */
    private Host.MediaProvider media;
    /**
     * JUnit makes a new instance per test, so this holds the zone in force before a test changes
     * it; tearDown puts it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        Host.reset();
        // A static field, cleared so no selection carries over from an earlier test.
        RecordState.selectedIndex = -1;
        // Installed before the activity exists, so every query it makes reaches this store.
        media = Host.mediaStore();
        Host.bindServices();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // A click on the videos radio button switches MainActivity to the list tab; the idle lets
        // the tab's views lay out before the list is looked up.
        main.findViewById(R.id.rb_video).performClick();
        idle(300);
        list = main.findViewById(R.id.rv_recView);
        // record() writes here, and a rename is expected to leave the renamed file in this same
        // directory.
        dir = new File(main.getExternalFilesDir(null), "video");
    }

    /** Not destroyed: MainActivity ends the process in onDestroy. */
    @After
    public void tearDown() {
        controller.pause().stop();
        // The default zone is process-wide, so a zone set by an import test would otherwise reach
        // later tests.
        TimeZone.setDefault(zone);
    }

    @Test
    public void rowsMadeByVideoRecordUtilsShowNewestFirst() throws Exception {
        record("first", 1);
        laterSecond();
        record("second", 1);
        idle(300);
        // Newest first: "second" was saved a second after "first", so it is row 0.
        assertEquals(Arrays.asList("second", "first"), titles());
    }

    @Test
    public void rowOpensPlayerOnItsFileAndMissingFileIsRefused() throws Exception {
        SavedRecording rec = record("clip", 2);
        idle(300);
        // The thumbnail inside the row is the target; a plain tap (hold 0) opens the player.
        touch(row(0).findViewById(R.id.item_video_img), 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), next.getComponent().getClassName());

        VideoPlayActivity play = Robolectric.buildActivity(VideoPlayActivity.class, next).setup().get();
        idle(300);
        assertEquals("clip", ((TextView) play.findViewById(R.id.iv_title)).getText().toString());
        IjkVideoView video = play.findViewById(R.id.ivv_video);
        assertTrue(video.isPlaying());
        // The player reports the same length as the file itself, not a stored or rounded value.
        assertEquals(Host.durationMs(new File(rec.getFilePath())), video.getDuration());
        play.findViewById(R.id.iv_back).performClick();
        assertTrue(play.isFinishing());

        // Only the file goes; the record stays, so the row is still there to tap.
        new File(rec.getFilePath()).delete();
        touch(row(0), 0);
        assertEquals("视频源文件已被删除", ShadowToast.getTextOfLatestToast());
        // A refused tap must start nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void renameChangesFileAndRowAndRefusesDuplicateAndEmptyNames() throws Exception {
        record("taken", 1);
        laterSecond();
        SavedRecording rec = record("old", 1);
        idle(300);

        // Row 0 is "old", saved a second after "taken".
        View dialog = openRename(0);
        ((EditText) dialog.findViewById(R.id.et_name)).setText("  ");
        dialog.findViewById(R.id.right_btn).performClick();
        assertEquals("文件名不能为空且不超过14个字符", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_name)).setText("taken");
        idle(100);
        dialog.findViewById(R.id.right_btn).performClick();
        idle(300);
        assertEquals("文件名已存在，请重命名！", ShadowToast.getTextOfLatestToast());
        // A refused duplicate name must leave both the file and the stored title untouched.
        assertTrue(new File(rec.getFilePath()).exists());
        assertEquals(rec.getFilePath(), VideoRecordUtils.findByTitle("old").getFilePath());

        dialog = openRename(0);
        ((EditText) dialog.findViewById(R.id.et_name)).setText("新名字_1");
        dialog.findViewById(R.id.right_btn).performClick();
        idle(300);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The new name becomes the file name, with the .mp4 extension, in the same directory.
        File renamed = new File(dir, "新名字_1.mp4");
        assertTrue(renamed.exists());
        assertFalse(new File(rec.getFilePath()).exists());
        assertNull(VideoRecordUtils.findByTitle("old"));
        assertEquals(renamed.getPath(), VideoRecordUtils.findByTitle("新名字_1").getFilePath());
        // The renamed row keeps its place at the top.
        assertEquals(Arrays.asList("新名字_1", "taken"), titles());
    }

    /** A rename whose file went away while the dialog was open changes nothing and says no 保存成功. */
    @Test
    public void renameOfRemovedFileKeepsTheRow() throws Exception {
        SavedRecording rec = record("gone", 1);
        idle(300);

        View dialog = openRename(0);
        // Deleted after the dialog opened and before confirming, so the rename meets a missing
        // file.
        new File(rec.getFilePath()).delete();
        ((EditText) dialog.findViewById(R.id.et_name)).setText("新名字");
        dialog.findViewById(R.id.right_btn).performClick();
        idle(300);

        assertNotEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertNull(VideoRecordUtils.findByTitle("新名字"));
        // The record keeps its old title and the old path.
        assertEquals(rec.getFilePath(), VideoRecordUtils.findByTitle("gone").getFilePath());
    }

    @Test
    public void deleteRemovesFileThumbnailRowAndMediaStoreEntry() throws Exception {
        SavedRecording rec = record("gone", 1);
        // An empty file is enough as a thumbnail; its path is stored on the record so deletion has
        // to remove it too.
        File thumb = new File(dir, "gone.png");
        new FileOutputStream(thumb).close();
        rec.setThumbImg(thumb.getPath());
        VideoRecordUtils.saveRecord(rec);
        // Registers the file in the media store, so the deletion must also remove that row.
        mediaRow(rec.getFilePath(), "gone", 1000, 1);
        idle(300);

        menu(0, 1);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.right_btn).performClick();
        // The deletion finishes off the main thread; the success toast is the sign to go on,
        // within the given limit.
        Host.waitFor(10, () -> "视频文件删除成功！".equals(ShadowToast.getTextOfLatestToast()));
        idle(300);
        assertFalse(new File(rec.getFilePath()).exists());
        assertFalse(thumb.exists());
        assertTrue(VideoRecordUtils.queryAll().isEmpty());
        assertTrue(media.rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).isEmpty());
        assertEquals(0, titles().size());
    }

    @Test
    public void bulkDeleteRemovesCheckedRowsAfterConfirm() throws Exception {
        SavedRecording a = record("a", 1);
        laterSecond();
        SavedRecording b = record("b", 1);
        laterSecond();
        SavedRecording c = record("c", 1);
        idle(300);

        // A 1000 ms hold on row 0 ("c", the newest) enters edit mode, shown by the header button
        // reading 取消.
        touch(row(0), 1000);
        TextView edit = main.findViewById(R.id.tv_right);
        assertEquals("取消", edit.getText().toString());
        // A tap on row 1 ("b") checks it next to "c", making two checked rows, the count the
        // dialog below must name.
        touch(row(1), 0);
        main.findViewById(R.id.bt_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定删除这2个视频文件？",
                ((TextView) confirm.findViewById(R.id.content)).getText().toString());
        confirm.findViewById(R.id.right_btn).performClick();
        Host.waitFor(10, () -> "视频文件删除成功！".equals(ShadowToast.getTextOfLatestToast()));
        idle(300);
        assertFalse(new File(c.getFilePath()).exists());
        assertFalse(new File(b.getFilePath()).exists());
        assertTrue(new File(a.getFilePath()).exists());
        assertEquals(1, VideoRecordUtils.queryAll().size());
        assertEquals(Arrays.asList("a"), titles());
        // After the bulk delete the list leaves edit mode and the header reads 编辑 again.
        assertEquals("编辑", edit.getText().toString());
    }

    /** The list the rows show changes only on the main thread, where the adapter is told. */
    @Test
    public void deleteChangesListOnlyOnMainThread() throws Exception {
        record("kept", 1);
        laterSecond();
        SavedRecording rec = record("gone", 1);
        idle(300);
        menu(0, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        // A task posted to the tab's worker handler runs after work queued there earlier, so the
        // latch opening means the deletion has run on that thread.
        CountDownLatch worked = new CountDownLatch(1);
        Handler worker = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "videoFragment"), "workerHandler");
        worker.post(worked::countDown);
        assertTrue(worked.await(10, TimeUnit.SECONDS));
        assertFalse(new File(rec.getFilePath()).exists());
        // The file is gone, yet the adapter still counts two rows: its list changes only once the
        // main looper runs.
        assertEquals(2, list.getAdapter().getItemCount());
        // Running the main looper applies the change, leaving only "kept".
        idle(300);
        assertEquals(Arrays.asList("kept"), titles());
    }

    /** A deletion after the tab's view was taken down and built again still runs. */
    @Test
    public void deleteWorksAfterTabViewIsRebuilt() throws Exception {
        SavedRecording first = record("first", 1);
        laterSecond();
        SavedRecording second = record("second", 1);
        idle(300);
        menu(0, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        Host.waitFor(10, () -> "视频文件删除成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(second.getFilePath()).exists());

        Fragment tab = ReflectionHelpers.getField(main, "videoFragment");
        // Detach then attach takes the tab's view down and builds it again; the old RecyclerView
        // is gone, hence the fresh lookup below.
        main.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        idle(300);
        list = main.findViewById(R.id.rv_recView);
        // Cleared so the wait below does not match the toast of the first deletion.
        ShadowToast.reset();
        menu(0, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        Host.waitFor(10, () -> "视频文件删除成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(first.getFilePath()).exists());
    }

    @Test
    public void shareStartsChooserWithContentUriAndRefusesOverFiveMinutes() throws Exception {
        SavedRecording rec = record("share", 1);
        idle(300);
        // The share button on row 0 is the target of the tap.
        touch(row(0).findViewById(R.id.item_video_share), 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The SEND intent sits wrapped inside a chooser; its stream is a content URI from the
        // app's FileProvider, not a file path.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.galsavan.superrecord.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/video/share.mp4"));

        // 300001 ms is five minutes plus 1 ms, the smallest stored length over the limit, and
        // sharing must then start nothing.
        rec.setDuration(300001);
        VideoRecordUtils.saveRecord(rec);
        idle(300);
        touch(row(0).findViewById(R.id.item_video_share), 0);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void importAddsChosenMediaStoreVideoAsRow() throws Exception {
        // "listed" is already a recording. Of the three media rows the importer must end with a
        // single item, and importFresh expects it to be "fresh".
        SavedRecording listed = record("listed", 4);
        File fresh = Host.video(new File(main.getExternalFilesDir(null), "Movies/fresh.mp4"), 4, true);
        File brief = Host.video(new File(main.getExternalFilesDir(null), "Movies/brief.mp4"), 2, false);
        mediaRow(listed.getFilePath(), "listed", Host.durationMs(new File(listed.getFilePath())), 3);
        mediaRow(fresh.getPath(), "fresh", Host.durationMs(fresh), 2);
        mediaRow(brief.getPath(), "brief", Host.durationMs(brief), 1);
        // Granted so the importer may read the media store's videos.
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        idle(300);

        // A zone away from UTC: the stored duration must not move with the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        importFresh(fresh);
    }

    @Test
    public void importedTimeIsTheLengthWhereTheZoneHadAnotherOffsetIn1970() throws Exception {
        record("listed", 1);
        File fresh = Host.video(new File(main.getExternalFilesDir(null), "Movies/fresh.mp4"), 4, true);
        mediaRow(fresh.getPath(), "fresh", Host.durationMs(fresh), 1);
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        idle(300);

        // London kept summer time all through 1970.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        importFresh(fresh);
    }

    /**
     * Opens the importer from the tab, waits for its loading bar to go, then selects the only grid
     * item and confirms. It checks the resulting record's path, its length in milliseconds and its
     * displayed time, and that the list grows to two rows.
     */
    private void importFresh(File fresh) throws Exception {
        main.findViewById(R.id.import_linear).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportVideoActivity.class.getName(), next.getComponent().getClassName());
        ImportVideoActivity importer = Robolectric.buildActivity(ImportVideoActivity.class, next).setup().get();
        RecyclerView grid = importer.findViewById(R.id.recyclerView);
        // The progress bar hides once loading ends, after which the grid can be counted.
        Host.waitFor(10, () -> importer.findViewById(R.id.pb_progress).getVisibility() == View.GONE);
        idle(300);
        assertEquals(1, grid.getAdapter().getItemCount());
        // The touch goes through the importer's grid, not the main list, so the three-argument
        // touch is used.
        touch(grid, grid.getChildAt(0), 0);
        assertEquals("已添加1个视频", ((TextView) importer.findViewById(R.id.video_num)).getText().toString());
        importer.findViewById(R.id.add_video).performClick();
        idle(300);
        assertTrue(importer.isFinishing());
        assertEquals("已成功导入1个视频文件！", ShadowToast.getTextOfLatestToast());
        assertEquals(fresh.getPath(), VideoRecordUtils.findByTitle("fresh").getFilePath());
        assertEquals(Host.durationMs(fresh), VideoRecordUtils.findByTitle("fresh").getDuration());
        // A 4 s video must read 00:00:04 whatever the default zone. Formatted as a clock time in
        // the zone, it would read 08:00:04 in GMT+08:00, or 01:00:04 in London during 1970.
        assertEquals("00:00:04", VideoRecordUtils.findByTitle("fresh").getRecordTime());
        // The earlier recording plus the imported one.
        assertEquals(2, titles().size());
    }

    @Test
    public void editOpensEditorOnTheRecording() throws Exception {
        SavedRecording rec = record("cut", 1);
        idle(300);
        touch(row(0).findViewById(R.id.item_video_edit), 0);
        // The editor is opened for a result, so it is read from the for-result queue.
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditPreViewVideoActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(rec.getFilePath(), edit.intent.getStringExtra("path"));
        assertEquals(rec.getId(), ((SavedRecording) edit.intent.getParcelableExtra("model")).getId());
    }

    // --- the user's part: taps on the list ---

    private SavedRecording record(String name, double seconds) throws Exception {
        // A real file is written first, because the record's duration and the player need a
        // decodable video.
        File file = Host.video(new File(dir, name + ".mp4"), seconds, false);
        return VideoRecordUtils.createRecord(file.getPath(), false, 0);
    }

    private View row(int position) {
        // Gives the row currently bound at that position; callers idle first so the list has laid
        // it out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = row(i).findViewById(R.id.item_title);
            // Rows without a title view add nothing to the list.
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** Taps the row's 更多 and picks the menu entry (0 rename, 1 delete). */
    private void menu(int position, int entry) {
        touch(row(position).findViewById(R.id.item_video_more), 0);
        // The menu is the latest popup window the app showed; its children are the entries, in
        // order.
        ViewGroup menu = (ViewGroup) shadowOf((Application) RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        menu.getChildAt(entry).performClick();
        idle(300);
    }

    private View openRename(int position) {
        menu(position, 0);
        // The rename dialog is found by its fragment tag; its view holds the name field and
        // buttons.
        android.support.v4.app.DialogFragment rename = (android.support.v4.app.DialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("rename");
        assertNotNull(rename);
        return rename.getView();
    }

    private void touch(View target, long holdMs) {
        touch(list, target, holdMs);
    }

    /** A finger down on the middle of the view and up again after holdMs, sent to the list. */
    private static void touch(RecyclerView rv, View target, long holdMs) {
        int[] origin = new int[2];
        int[] at = new int[2];
        rv.getLocationInWindow(origin);
        target.getLocationInWindow(at);
        float x = at[0] - origin[0] + target.getWidth() / 2f;
        float y = at[1] - origin[1] + target.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMs);
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    /** Save times are whole seconds of the wall clock: the next row must come a second later. */
    private static void laterSecond() throws InterruptedException {
        idle(1500);
        Thread.sleep(1100);
    }

    /** A video row of the device's media store, as its scanner would add it. */
    private void mediaRow(String path, String title, long durationMs, long dateAdded) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, path);
        row.put(MediaStore.Video.Media.TITLE, title);
        row.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        row.put(MediaStore.Video.Media.DURATION, durationMs);
        row.put(MediaStore.Video.Media.SIZE, new File(path).length());
        row.put(MediaStore.Video.Media.WIDTH, 320);
        row.put(MediaStore.Video.Media.HEIGHT, 240);
        row.put(MediaStore.Video.Media.DATE_ADDED, dateAdded);
        media.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
    }
}
