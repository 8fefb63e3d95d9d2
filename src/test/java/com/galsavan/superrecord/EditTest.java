/*
 * Walks the video editor end to end under Robolectric on a 360×800 dp screen. A clip made by
 * ffmpeg is registered as a recording, the main screen's videos tab is shown, and a row's edit
 * button starts the editor, whose tool list starts the cut, speed and reverse screens. Each tool
 * screen is built from the intent the editor started and driven by taps and drags. Its result goes
 * back to the editor through receiveResult, after which the editor's player and time label must
 * match the returned file. The save tests cover login, the rename dialog, name clashes and the
 * move into the save directory.
 */
package com.galsavan.superrecord;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galsavan.superrecord.activity.BackRunActivity;
import com.galsavan.superrecord.activity.ChangeSpeedActivity;
import com.galsavan.superrecord.activity.CutVideoActivity;
import com.galsavan.superrecord.activity.EditPreViewVideoActivity;
import com.galsavan.superrecord.activity.LoginActivity;
import com.galsavan.superrecord.activity.MainActivity;
import com.galsavan.superrecord.bean.SavedRecording;
import com.galsavan.superrecord.bean.User;
import com.galsavan.superrecord.data.UserPrefs;
import com.galsavan.superrecord.data.VideoRecordUtils;
import com.galsavan.superrecord.media.IjkVideoView;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.util.TimeUtils;
import com.galsavan.superrecord.view.thumbnail.VideoThumbnailView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.galsavan.superrecord.MediaHost.await;
import static com.galsavan.superrecord.MediaHost.drag;
import static com.galsavan.superrecord.MediaHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor opened from the videos tab, its cut / speed / reverse tools, save and close. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = Host.DeviceRetriever.class)
public class EditTest {
    /**
     * The Robolectric application, used for the stored preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for every test, so main starts null; openEditor builds it once
     * and reuses it for later editors in the same test.
     */
    private MainActivity main;
    /**
     * Set by openTool and read by backToEditor, so the result must belong to the tool opened last.
     */
    private Intent toolIntent;

    @Before
    public void setUp() {
        // Resets shared Host state, marks first launch as done and clears any stored user, so each
        // test starts logged out.
        Host.reset();
        Host.knowFiles();
        UserPrefs.saveFirstLaunch(app, false);
        UserPrefs.saveUser(app, null);
    }

    /**
     * Save tests need a stored user with a token; without one, save starts login instead.
     */
    private void logIn() {
        User user = new User();
        user.setPhone("13800000000");
        user.setToken("token-1");
        UserPrefs.saveUser(app, user);
    }

    /** A recording in the list (made by ffmpeg, as a recording would be), shown on the videos tab. */
    private File record(String name, double seconds) throws Exception {
        File video = Host.video(new File(FileUtils.getVideoDir(), name + ".mp4"), seconds, true);
        // Registers the file as a row in the list shown on the videos tab.
        VideoRecordUtils.createRecord(video.getPath(), false, 0);
        return video;
    }

    /** Videos tab -> the row titled title -> its edit button; builds the editor the tap started. */
    private EditPreViewVideoActivity openEditor(String title) {
        if (main == null) {
            // Services are bound before the first MainActivity is built.
            Host.bindServices();
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            tap(main.findViewById(R.id.rb_video));
            Host.idle(1000);
        }
        RecyclerView list = main.findViewById(R.id.rv_recView);
        // Only rows currently laid out are searched, so the wanted row must be on screen. The loop
        // does not stop, so every matching row is tapped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.item_title)).getText().toString().equals(title)) {
                tap(row.findViewById(R.id.item_video_edit));
            }
        }
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // When a support fragment starts an activity for result, FragmentActivity puts the
        // fragment's index in the upper 16 bits, so the mask leaves the fragment's own code.
        assertEquals(123, started.requestCode & 0xffff);           // the fragment's own request code
        EditPreViewVideoActivity editor = Robolectric.buildActivity(EditPreViewVideoActivity.class, started.intent).setup().get();
        Host.idle(500);
        return editor;
    }

    /** Taps the editor's tool at index and builds the screen it started. */
    private <T extends Activity> T openTool(EditPreViewVideoActivity editor, int index, Class<T> cls) {
        // Tools are found by child position: the tests use 0 for cut, 1 for speed and 2 for
        // reverse.
        tap(((RecyclerView) editor.findViewById(R.id.function_recycle)).getChildAt(index));
        toolIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Checks that the tap started the expected class before building it.
        assertEquals(cls.getName(), toolIntent.getComponent().getClassName());
        T tool = Robolectric.buildActivity(cls, toolIntent).setup().get();
        Host.idle(500);
        return tool;
    }

    /** Waits for the tool to close, hands its result to the editor and returns the file it gave back. */
    private File backToEditor(EditPreViewVideoActivity editor, Activity tool) throws Exception {
        await(tool::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tool).getResultCode());
        Intent data = shadowOf(tool).getResultIntent();
        // The result goes back with the stored tool intent, as if the tool had returned to the
        // editor.
        shadowOf(editor).receiveResult(toolIntent, Activity.RESULT_OK, data);
        // Lets the editor load the returned file before its label and player are checked.
        MediaHost.settle();
        File out = new File(data.getStringExtra("path"));
        IjkVideoView player = editor.findViewById(R.id.video_play_view);
        // The editor's duration label shows the new file's probed length, formatted by TimeUtils.
        assertEquals(TimeUtils.formatTime(Host.durationMs(out)), text(editor, R.id.long_time));
        assertEquals(Host.durationMs(out), player.getDuration());          // its player holds the new file
        return out;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void awaitToast(String text) {
        // The wait ends on the expected toast or on any toast ending in the failure suffix, so a
        // failing tool stops it early and the next assertion reports the failure text. && binds
        // tighter than ||.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()) || ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().endsWith("失败！"));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cutGivesClipOfChosenRange() throws Exception {
        File video = record("clip", 4);
        EditPreViewVideoActivity editor = openEditor("clip");
        assertEquals(Host.durationMs(video), ((IjkVideoView) editor.findViewById(R.id.video_play_view)).getDuration());
        RecyclerView frames = (RecyclerView) ((ViewGroup) editor.findViewById(R.id.video_preview)).getChildAt(0);
        // The strip holds frames between two blanks, so more than two items means at least one
        // frame.
        assertTrue(frames.getAdapter().getItemCount() > 2);           // the strip: frames between two blanks
        CutVideoActivity cut = openTool(editor, 0, CutVideoActivity.class);
        VideoThumbnailView strip = cut.findViewById(R.id.thumb_video_view);
        drag(strip, strip.getWidth() - 12, strip.getWidth() / 2f, 28);   // right handle to the middle
        // Start and end of the chosen range in ms; moving the right handle must bring the end
        // below 4000.
        long[] range = strip.getCutInterval();
        assertTrue(range[1] < 4000);

        tap(cut.findViewById(R.id.save_btn));
        awaitToast("剪辑成功！");
        tap(cut.findViewById(R.id.video_save));
        File out = backToEditor(editor, cut);
        // The expected length rounds the range to whole seconds: a range of 0–2040 ms gives
        // round(2.04) = 2, so 2000 ms, with 100 ms of tolerance.
        assertEquals(Math.round((range[1] - range[0]) / 1000f) * 1000, Host.durationMs(out), 100);
    }

    @Test
    public void speedTwoHalvesTheVideo() throws Exception {
        File video = record("clip", 4);
        EditPreViewVideoActivity editor = openEditor("clip");
        ChangeSpeedActivity speed = openTool(editor, 1, ChangeSpeedActivity.class);
        View bar = speed.findViewById(R.id.speed_seek_bar);
        tap(bar, bar.getWidth() - 1, bar.getHeight() / 3f);        // the last tick, 2.0x

        tap(speed.findViewById(R.id.save_btn));
        awaitToast("变速成功！");
        tap(speed.findViewById(R.id.video_save));
        File out = backToEditor(editor, speed);
        // At 2.0x the 4 s clip should come out near 2 s, within 150 ms.
        assertEquals(Host.durationMs(video) / 2, Host.durationMs(out), 150);
    }

    /** A second speed change takes the whole of the first one's result, here a longer one. */
    @Test
    public void secondSpeedChangeTakesWholeSlowedVideo() throws Exception {
        File video = record("clip", 2);
        EditPreViewVideoActivity editor = openEditor("clip");
        ChangeSpeedActivity speed = openTool(editor, 1, ChangeSpeedActivity.class);
        View bar = speed.findViewById(R.id.speed_seek_bar);
        tap(bar, 1, bar.getHeight() / 3f);                          // the first tick, 0.5x
        tap(speed.findViewById(R.id.save_btn));
        awaitToast("变速成功！");
        // Cleared so the second await cannot match the first change's toast.
        ShadowToast.reset();
        tap(bar, bar.getWidth() - 1, bar.getHeight() / 3f);        // the last tick, 2.0x
        tap(speed.findViewById(R.id.save_btn));
        awaitToast("变速成功！");
        tap(speed.findViewById(R.id.video_save));
        File out = backToEditor(editor, speed);
        // 0.5x turns the 2 s clip into about 4 s, and 2.0x applied to that whole result gives
        // about 2 s again. The output matches the original length only if the second change took
        // the full slowed video.
        assertEquals(Host.durationMs(video), Host.durationMs(out), 150);
    }

    @Test
    public void reverseRunsTheVideoBackwards() throws Exception {
        // Black fading to white over 3 s, with a tone.
        File video = new File(FileUtils.getVideoDir(), "fade.mp4");
        // The fade-in lasts 75 frames, which at 25 fps is the whole 3 s, so the clip starts black
        // and ends fully white.
        Host.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "color=white:s=64x48:r=25:d=3", "-f", "lavfi",
                "-i", "sine=duration=3", "-vf", "fade=in:0:75", "-pix_fmt", "yuv420p", "-c:v", "libx264", "-preset",
                "ultrafast", "-c:a", "aac", video.getPath());
        VideoRecordUtils.createRecord(Host.register(video).getPath(), false, 0);
        EditPreViewVideoActivity editor = openEditor("fade");
        BackRunActivity reverse = openTool(editor, 2, BackRunActivity.class);

        tap(reverse.findViewById(R.id.preview_btn));
        awaitToast("倒放成功");
        tap(reverse.findViewById(R.id.video_save));
        File out = backToEditor(editor, reverse);
        assertEquals(Host.durationMs(video), Host.durationMs(out), 150);
        // Luma runs 0–255: the source must start dark (under 40) and the reversed output must
        // start bright (over 200).
        assertTrue(firstFrameLuma(video) < 40);
        assertTrue(firstFrameLuma(out) > 200);
    }

    private static int firstFrameLuma(File video) throws Exception {
        File px = File.createTempFile("luma", ".gray");
        // Scales the first frame to one gray pixel, so a single byte stands for the frame's
        // brightness.
        Host.run("ffmpeg", "-y", "-v", "error", "-i", video.getPath(), "-frames:v", "1", "-vf", "scale=1:1,format=gray",
                "-f", "rawvideo", px.getPath());
        // & 0xFF reads the signed byte as 0–255.
        return Files.readAllBytes(px.toPath())[0] & 0xFF;
    }

    @Test
    public void toolsRefuseWholeShortAndLongVideos() throws Exception {
        record("short", 0.8);
        record("long", 11);
        EditPreViewVideoActivity shortEditor = openEditor("short");
        // The 0.8 s clip is under the speed tool's 1 s minimum, so the change is refused and a
        // later save finds no edit.
        ChangeSpeedActivity speed = openTool(shortEditor, 1, ChangeSpeedActivity.class);
        tap(speed.findViewById(R.id.save_btn));
        assertEquals("不支持变速时长小于1s的视频", ShadowToast.getTextOfLatestToast());
        tap(speed.findViewById(R.id.video_save));
        assertEquals("视频未进行变速编辑！", ShadowToast.getTextOfLatestToast());

        EditPreViewVideoActivity longEditor = openEditor("long");
        CutVideoActivity cut = openTool(longEditor, 0, CutVideoActivity.class);
        // The 11 s clip is opened for cut, where saving with nothing trimmed is refused; reverse
        // is then refused outright because it is over 10 s.
        tap(cut.findViewById(R.id.save_btn));                       // nothing trimmed off
        assertEquals("未选择视频需要剪辑区间", ShadowToast.getTextOfLatestToast());
        tap(cut.findViewById(R.id.video_save));
        assertEquals("您还未开始剪辑视频！", ShadowToast.getTextOfLatestToast());
        BackRunActivity reverse = openTool(longEditor, 2, BackRunActivity.class);
        tap(reverse.findViewById(R.id.preview_btn));
        assertEquals("仅支持倒放10秒以内的视频片段", ShadowToast.getTextOfLatestToast());
        tap(reverse.findViewById(R.id.video_save));
        assertEquals("视频未进行倒放处理", ShadowToast.getTextOfLatestToast());

        MediaHost.settle();
        // No refused tool may close its screen, even after the scheduler settles.
        assertFalse(speed.isFinishing() || cut.isFinishing() || reverse.isFinishing());
    }

    /** The editor after a tool handed back an edited file (made here by ffmpeg). */
    private File edited(EditPreViewVideoActivity editor) throws Exception {
        // Stands in for a tool's output: a 2 s clip written to the output directory.
        File out = Host.video(new File(FileUtils.getOutputDir(), "edit-1.mp4"), 2, true);
        tap(((RecyclerView) editor.findViewById(R.id.function_recycle)).getChildAt(0));
        Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Feeds the editor the result directly, without building the tool screen.
        shadowOf(editor).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("path", out.getPath()));
        Host.idle(300);
        return out;
    }

    private static void saveAs(EditPreViewVideoActivity editor, String name) {
        tap(editor.findViewById(R.id.save_btn));
        // The rename fragment exists only once save passes its checks, which needs a logged-in
        // user and an edit; otherwise this lookup finds nothing.
        DialogFragment rename = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("rename");
        Dialog dialog = rename.getDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        tap(dialog.findViewById(R.id.right_btn));
    }

    @Test
    public void saveMovesTheEditIntoTheListAndCloses() throws Exception {
        logIn();
        record("clip", 2);
        EditPreViewVideoActivity editor = openEditor("clip");
        File edit = edited(editor);

        saveAs(editor, "trip");
        await(editor::isFinishing);
        // Saving moves the edit: the file appears under the new name plus .mp4 in the save
        // directory, and the edit's own file is gone.
        File saved = new File(FileUtils.getSaveDir(), "trip.mp4");
        assertTrue(saved.exists());
        assertFalse(edit.exists());
        // The list row for the new title points at the saved file's absolute path.
        SavedRecording row = VideoRecordUtils.findByTitle("trip");
        assertEquals(saved.getAbsolutePath(), row.getFilePath());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    /** A save that fails (the edit's file is gone) says so and takes its loading overlay away. */
    @Test
    public void failedSaveClosesItsLoading() throws Exception {
        logIn();
        record("clip", 2);
        EditPreViewVideoActivity editor = openEditor("clip");
        // Deleting the edit's file makes the save fail after the rename dialog has been confirmed.
        edited(editor).delete();
        saveAs(editor, "trip");
        await(() -> "保存视频失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(editor.isLoadingShowing());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void saveWithoutUserOpensLogin() throws Exception {
        record("clip", 2);
        EditPreViewVideoActivity editor = openEditor("clip");
        edited(editor);
        tap(editor.findViewById(R.id.save_btn));
        ShadowActivity.IntentForResult login = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Login is started for a result with this request code, and no rename dialog is shown.
        assertEquals(0x68, login.requestCode);
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("rename"));
    }

    @Test
    public void saveRefusesUneditedVideoAndTakenNames() throws Exception {
        logIn();
        record("clip", 2);
        // A one-byte file is enough to make the name count as taken.
        Files.write(new File(FileUtils.getSaveDir(), "taken.mp4").toPath(), new byte[1]);
        EditPreViewVideoActivity editor = openEditor("clip");
        tap(editor.findViewById(R.id.save_btn));
        assertEquals("您尚未编辑视频！", ShadowToast.getTextOfLatestToast());
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("rename"));

        File edit = edited(editor);
        saveAs(editor, "clip");                                     // a row has this title
        assertEquals("文件名重复，请重命名！", ShadowToast.getTextOfLatestToast());
        saveAs(editor, "taken");                                    // a file has this name
        assertEquals("本地已存在该文件名，请重命名！", ShadowToast.getTextOfLatestToast());
        MediaHost.settle();
        assertFalse(editor.isFinishing());
        // Both refusals leave the edit's file in place and add no row.
        assertTrue(edit.exists());
        assertNull(VideoRecordUtils.findByTitle("taken"));
    }

    @Test
    public void closeAsksBeforeLeaving() throws Exception {
        record("clip", 2);
        EditPreViewVideoActivity editor = openEditor("clip");
        // Closing asks first: the left button cancels and keeps the editor open, and the right
        // button leaves.
        tap(editor.findViewById(R.id.close_image));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("当前文件尚未保存，是否退出？", ((TextView) ask.findViewById(R.id.content)).getText().toString());
        tap(ask.findViewById(R.id.left_btn));                       // 取消
        assertFalse(ask.isShowing());
        assertFalse(editor.isFinishing());

        tap(editor.findViewById(R.id.close_image));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.right_btn));   // 退出
        assertTrue(editor.isFinishing());
    }
}
