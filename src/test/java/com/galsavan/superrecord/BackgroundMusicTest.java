/*
 * Drives the background-music screen end to end under Robolectric. Setup grants audio and storage,
 * makes a 4 s video in a temporary folder, taps the editor's 音乐 tool and opens
 * BackgroundMusicActivity from the intent it started. The tone helper writes real mp3 files with
 * ffmpeg and adds matching rows to the media provider so the picker lists them. pick drives
 * SelectMusicActivity and hands its result back to the music screen, and save works the rename
 * dialog. The fields video, music and media are set before every test and read by all the helpers.
 */
package com.galsavan.superrecord;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galsavan.superrecord.activity.BackgroundMusicActivity;
import com.galsavan.superrecord.activity.SelectMusicActivity;
import com.galsavan.superrecord.data.VideoRecordUtils;
import com.galsavan.superrecord.util.FileUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Background music, opened from the editor's 音乐. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicTest {
    /**
     * Gives each test a fresh root for its video and tones, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File video;
    private BackgroundMusicActivity music;
    private Host.MediaProvider media;

    @Before
    public void openMusicScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        media = Host.mediaStore();
        // This 4 s video is what the mixing tests probe at 3 s and what saved durations are
        // compared against.
        video = Host.video(new File(tmp.getRoot(), "trip.mp4"), 4, true);
        ShadowActivity.IntentForResult started = MediaHost.tapTool(MediaHost.editor(video), "音乐");
        // 2340 pins that the editor started the music screen for a result, not some other tool.
        assertEquals(2340, started.requestCode);
        music = MediaHost.open(BackgroundMusicActivity.class, started.intent);
    }

    /** A stereo tone made by ffmpeg, as a music file the device knows. */
    private File tone(String name, double seconds, int frequency) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // The lavfi sine source gives a pure tone, "-ac 2" makes it stereo and "-b:a 64k" sets the
        // bit rate that the repeated-music test later reads back from BGM.mp3.
        Host.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=" + frequency + ":duration=" + seconds,
                "-ac", "2", "-c:a", "libmp3lame", "-b:a", "64k", file.getPath());
        Host.register(file);
        ContentValues row = new ContentValues();
        // The title drops ".mp3" and adds "-title", so "song.mp3" becomes "song-title", the text
        // pick searches for.
        row.put(MediaStore.Audio.Media.TITLE, name.replace(".mp3", "") + "-title");
        row.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Audio.Media.DATA, file.getPath());
        // The duration is stored in ms, so a 1.5 s tone gives about 1500, short enough for the
        // picker to refuse.
        row.put(MediaStore.Audio.Media.DURATION, Host.durationMs(file));
        row.put(MediaStore.Audio.Media.SIZE, file.length());
        media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    /** Picks music on SelectMusicActivity as the user would and hands the result back. */
    private SelectMusicActivity pick(String title) throws Exception {
        music.findViewById(R.id.select_music).performClick();
        ShadowActivity.IntentForResult select = shadowOf(music).getNextStartedActivityForResult();
        // 291 is the request code the music screen uses for its picker; the result is later
        // delivered under the same intent.
        assertEquals(291, select.requestCode);
        SelectMusicActivity list = MediaHost.open(SelectMusicActivity.class, select.intent);
        RecyclerView rows = list.findViewById(R.id.music_recycleView);
        // Waits until every provider row has a list row, so the search below cannot miss a tone
        // that is still loading.
        Host.waitFor(50, () -> rows.getChildCount() == media.rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).size());
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.item_music_name)).getText())) {
                row.findViewById(R.id.item_use_music).performClick();
                // Only an accepted choice finishes the picker; then its result code and intent are
                // fed to the music screen as onActivityResult would. A refused choice leaves the
                // picker open and delivers nothing.
                if (list.isFinishing()) {
                    shadowOf(music).receiveResult(select.intent, shadowOf(list).getResultCode(),
                            shadowOf(list).getResultIntent());
                }
                // The picker is returned so callers can check whether the choice was refused.
                return list;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps 保存 and confirms name in the name dialog. */
    private void save(String name) {
        music.findViewById(R.id.video_save).performClick();
        // Lets the screen run before the dialog is looked up by its "rename" tag.
        MediaHost.play(100);
        DialogFragment dialog = (DialogFragment) music.getSupportFragmentManager().findFragmentByTag("rename");
        View view = dialog.getDialog().findViewById(R.id.et_name);
        ((EditText) view).setText(name);
        dialog.getDialog().findViewById(R.id.right_btn).performClick();
    }

    /**
     * A name like "withlong.mp4" must give a record titled "withlong", and the output must stay
     * within 150 ms of the source video's length.
     */
    private void assertSavedAndClosed(File out) throws Exception {
        Host.waitFor(50, music::isFinishing);
        assertEquals("制作成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(music).getResultCode());
        assertTrue(out.exists());
        assertNotNull(VideoRecordUtils.findByTitle(out.getName().replace(".mp4", "")));
        assertEquals(Host.durationMs(video), Host.durationMs(out), 150);
    }

    @Test
    public void musicListShowsTheDevicesMusicAndHandsBackTheChoice() throws Exception {
        File song = tone("song.mp3", 6, 880);
        // At 1.5 s this tone is refused below, while the 6 s one is accepted.
        tone("beep.mp3", 1.5, 660);
        SelectMusicActivity list = pick("beep-title");
        assertEquals("音乐时长过短", ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());

        RecyclerView rows = list.findViewById(R.id.music_recycleView);
        View first = rows.getChildAt(0);
        assertEquals("song-title", ((TextView) first.findViewById(R.id.item_music_name)).getText().toString());
        // 6000 ms is shown as minutes and seconds, "00:06".
        assertEquals("00:06", ((TextView) first.findViewById(R.id.item_music_duration)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.item_music_size)).getText().toString().endsWith("KB"));

        list = pick("song-title");
        assertTrue(list.isFinishing());
        assertEquals(song.getPath(), shadowOf(list).getResultIntent().getStringExtra("path"));
        assertEquals(View.VISIBLE, music.findViewById(R.id.music_container).getVisibility());
        assertTrue(music.findViewById(R.id.video_play_view).isShown());
        assertEquals("song-title", ((TextView) music.findViewById(R.id.music_name)).getText().toString());

        // Deleting the music restores the play container and hides the music one.
        music.findViewById(R.id.music_delete).performClick();
        assertEquals(View.VISIBLE, music.findViewById(R.id.play_container).getVisibility());
        assertEquals(View.GONE, music.findViewById(R.id.music_container).getVisibility());
    }

    /** Picks music of the given length, saves and checks the 4 s video's tone and the music are both heard at 3 s. */
    private void mixMusicOf(double seconds, String name) throws Exception {
        // The music is 880 Hz and the video's own tone 440 Hz, so each can be picked out with a
        // 100 Hz wide bandpass.
        tone(name + ".mp3", seconds, 880);
        pick(name + "-title");
        // Lets the screen settle after the picker result before saving.
        MediaHost.play(500);
        save(name);
        File out = new File(FileUtils.getSaveDir(), name + ".mp4");
        assertSavedAndClosed(out);
        // Both mean volumes are taken over 0.8 s from 3 s; above -40 dB means the sound is heard
        // there.
        assertTrue(MediaHost.meanVolume(out, 3, 0.8, "bandpass=f=880:width_type=h:w=100") > -40);
        assertTrue(MediaHost.meanVolume(out, 3, 0.8, "bandpass=f=440:width_type=h:w=100") > -40);
    }

    @Test
    public void musicAsLongAsTheVideoIsMixedIn() throws Exception {
        // At 6 s the music outlasts the 4 s video, so it has to be cut to keep the length check
        // passing.
        mixMusicOf(6, "withlong");
    }

    @Test
    public void shorterMusicIsRepeatedOverTheVideo() throws Exception {
        // 2.5 s of music reaches 3 s only if it is played again, so the 880 Hz check proves the
        // repeat.
        mixMusicOf(2.5, "withshort");
        // The repeated music was made from an mp3 at 64 kbit/s.
        assertEquals("64000", Host.run("ffprobe", "-v", "error", "-show_entries", "stream=bit_rate", "-of", "csv=p=0",
                FileUtils.MUSIC_DIR + "BGM.mp3").trim());
    }

    @Test
    public void savingWithoutMusicCopiesTheVideoAndKeepsTheOriginal() throws Exception {
        // With no music picked, equal byte lengths show the output is a plain copy, and the source
        // still exists.
        save("copy");
        File out = new File(FileUtils.getSaveDir(), "copy.mp4");
        assertSavedAndClosed(out);
        assertTrue(video.exists());
        assertEquals(video.length(), out.length());
    }

    @Test
    public void aNameInUseIsRefused() throws Exception {
        File listed = new File(FileUtils.getSaveDir(), "taken.mp4");
        Host.run("cp", video.getPath(), listed.getPath());
        Host.register(listed);
        // The record keeps the name after the file is deleted, so only the database knows "taken".
        VideoRecordUtils.createRecord(listed.getPath(), false, 0);
        assertTrue(listed.delete());
        save("taken");
        assertEquals("重复文件名，请重命名！", ShadowToast.getTextOfLatestToast());

        // "onDisk" exists only as a file with no record, which gives the second, different
        // refusal.
        Host.run("cp", video.getPath(), new File(FileUtils.getSaveDir(), "onDisk.mp4").getPath());
        save("onDisk");
        assertEquals("本地存在相同文件名，请重命名！", ShadowToast.getTextOfLatestToast());
        // After time to run, the screen must still be open with no result set.
        MediaHost.play(300);
        assertFalse(music.isFinishing());
        assertNull(shadowOf(music).getResultIntent());
    }
}
