/*
 * Drives the dubbing screen under Robolectric. Each test opens it from the editor's tool list for
 * a generated 5 s clip, has the shadowed microphone play a sine tone made by ffmpeg, and presses
 * the dub button to record takes that appear as blocks on the preview strip. The helpers must run
 * in the order open, microphone, record: record uses the button and strip fields that open sets,
 * and the tone source must be installed before the recorder's first read. Saved output is checked
 * with ffmpeg probes of duration and band-filtered volume. The After hook removes the tone source
 * and restores the default locale that one test changes.
 */
package com.galsavan.superrecord;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import com.galsavan.superrecord.activity.DubbingActivity;
import com.galsavan.superrecord.bean.DubbingAudioModel;
import com.galsavan.superrecord.callback.MessageListener;
import com.galsavan.superrecord.ffmpeg.VideoEditor;
import com.galsavan.superrecord.media.IjkVideoView;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.view.VideoPreviewImageView;
import com.galsavan.superrecord.view.VoiceTimelineView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dubbing, opened from the editor's 配音. */
@RunWith(RobolectricTestRunner.class)
public class DubbingTest {
    /**
     * Gives each test a fresh directory for the clip and the raw tone files, removed after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These four fields are null until open runs, so every test that uses them calls open first.
     */
    private File video;
    private DubbingActivity dubbing;
    private View button;
    private VideoPreviewImageView strip;
    /**
     * Captured when the test instance is built, so clearMicrophone can restore it after a test
     * switches to Locale.GERMANY.
     */
    private final Locale locale = Locale.getDefault();

    /** Opens 配音 in the editor of a 5 s video, with or without sound. */
    private void open(boolean sound) throws Exception {
        // The permission is granted before the editor is built, so it is already held when the
        // dubbing screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        video = Host.video(new File(tmp.getRoot(), "clip.mp4"), 5, sound);
        ShadowActivity.IntentForResult started = MediaHost.tapTool(MediaHost.editor(video), "配音");
        // The editor must start dubbing for a result, and with exactly this request code.
        assertEquals(2341, started.requestCode);
        dubbing = MediaHost.open(DubbingActivity.class, started.intent);
        button = dubbing.findViewById(R.id.btn_start_dubbing);
        strip = dubbing.findViewById(R.id.video_preview);
    }

    @After
    public void clearMicrophone() {
        // Without this, the next test's recorder would still read this test's tone source.
        ShadowAudioRecord.clearSource();
        Locale.setDefault(locale);
    }

    /** The device's microphone hears a tone made by ffmpeg, as fast as the device's clock runs from each start. */
    private void microphone(int frequency) throws Exception {
        // The frequency in the name keeps the two tones of savingMixesEveryDubIntoTheVideosSound
        // in separate files.
        File raw = new File(tmp.getRoot(), "mic-" + frequency + ".raw");
        // 10 s of sine as signed 16-bit little-endian mono at 44100 Hz, so one second is 44100 × 2
        // = 88200 bytes, the byte rate used in the read loop below.
        Host.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=" + frequency + ":duration=10",
                "-f", "s16le", "-ac", "1", "-ar", "44100", raw.getPath());
        byte[] pcm = Files.readAllBytes(raw.toPath());
        // The lambda makes a new source for every AudioRecord, so each recorder gets its own start
        // and pos.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // -1 means nothing has been read yet; the clock starts at the first read, not when the
            // source is made.
            private long start = -1;
            private int pos;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                if (start < 0) start = SystemClock.uptimeMillis();
                // A real-time limit: if the uptime clock has not advanced far enough within 2 s,
                // the read stops waiting and returns the data anyway.
                long giveUp = System.currentTimeMillis() + 2000;
                // Waits until elapsed uptime covers the end of this read: after 500 ms, 500 ×
                // 88200 / 1000 = 44100 bytes are due, so a 4096-byte read at pos 40960 (ending at
                // 45056) keeps waiting.
                while ((SystemClock.uptimeMillis() - start) * 88200 / 1000 < pos + sizeInBytes
                        && System.currentTimeMillis() < giveUp) {
                    LockSupport.parkNanos(5_000_000);
                }
                // pos keeps growing across reads, and the modulo loops the tone once reads pass
                // its 10 s.
                for (int i = 0; i < sizeInBytes; i++, pos++) {
                    audioData[offsetInBytes + i] = pcm[pos % pcm.length];
                }
                // Every read reports the full size requested, never a short read or an error.
                return sizeInBytes;
            }
        });
    }

    /** Presses the dub button, lets the video play ms, presses it again and waits for the block. */
    private DubbingAudioModel record(long ms) throws Exception {
        // The block count before the take lets the wait below detect the new block.
        int before = strip.getDubbings().size();
        button.performClick();
        MediaHost.play(ms);
        button.performClick();
        // The second click stops the take; the block appears only after the recorder finishes, so
        // the helper waits for the count to grow.
        Host.waitFor(50, () -> strip.getDubbings().size() > before);
        List<DubbingAudioModel> dubs = strip.getDubbings();
        DubbingAudioModel last = dubs.get(0);
        // Picks the block with the greatest start; with >= a tie goes to the later one in the
        // list. get(0) cannot fail because the wait above made the list non-empty.
        for (DubbingAudioModel d : dubs) if (d.getStartPosition() >= last.getStartPosition()) last = d;
        return last;
    }

    @Test
    public void recordedDubIsAWavWithABlockOfItsLength() throws Exception {
        open(true);
        microphone(1000);
        DubbingAudioModel dub = record(1500);
        // The recorder's completion toast.
        assertEquals("录音完成", ShadowToast.getTextOfLatestToast());

        File wav = new File(dub.getPath());
        assertTrue(dub.getPath().startsWith(FileUtils.cacheDir));
        // A standard 44-byte PCM WAV header, whose fields are little-endian.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            in.readFully(header.array());
        }
        long data = wav.length() - 44;
        // Chunk tags at offsets 0, 8 and 36, joined by spaces; "WAVEfmt " ends in a space, which
        // is why two spaces come before "data".
        assertEquals("RIFF WAVEfmt  data", new String(header.array(), 0, 4) + " "
                + new String(header.array(), 8, 8) + " " + new String(header.array(), 36, 4));
        // The RIFF size at offset 4 counts everything after the first 8 bytes: 36 header bytes
        // plus the data.
        assertEquals(36 + data, header.getInt(4));
        // Format 1 at offset 20 is uncompressed PCM; the sample rate sits at offset 24 and the
        // data size at offset 40.
        assertEquals(1, header.getShort(20));
        assertEquals(44100, header.getInt(24));
        assertEquals(data, header.getInt(40));

        // Duration follows from 88200 bytes a second, in integer arithmetic: 132300 data bytes
        // give 132300 × 1000 / 88200 = 1500 ms, with no tolerance.
        assertEquals(data * 1000 / 88200, dub.getDuration(), 0);
        assertEquals(dub.getDuration(), Host.durationMs(wav), 2);
        // Takes under 1 s are dropped, as
        // savingIsRefusedWhileRecordingOrWithoutDubAndShortTakesAreDropped shows, so a kept take
        // is at least 1000 ms.
        assertTrue(dub.getDuration() >= 1000);
        assertEquals(dub.getStartPosition() + dub.getDuration(), dub.getEndPosition(), 1);
        // The button's tag is back to 0 once the take is done.
        assertEquals(Integer.valueOf(0), button.getTag());
    }

    @Test
    public void savingMixesEveryDubIntoTheVideosSound() throws Exception {
        open(true);
        microphone(1000);
        DubbingAudioModel first = record(1300);
        // The second take hears 2000 Hz, so band filters can tell the two dubs apart in the mix.
        microphone(2000);
        DubbingAudioModel second = record(1300);
        // The second block starts where the first ended, with 300 ms of slack for overlap.
        assertTrue(second.getStartPosition() >= first.getEndPosition() - 300);

        dubbing.findViewById(R.id.video_save).performClick();
        Host.waitFor(50, dubbing::isFinishing);
        assertEquals("视频配音成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(dubbing).getResultCode());
        Intent result = shadowOf(dubbing).getResultIntent();
        File out = new File(result.getStringExtra("path"));
        assertTrue(out.exists());
        // The output keeps the source clip's length within 100 ms.
        assertEquals(Host.durationMs(video), Host.durationMs(out), 100);

        // A band filter 100 Hz wide around %d. The 440 Hz band is the one the test expects to
        // carry the video's own sound.
        String tone = "bandpass=f=%d:width_type=h:w=100";
        // Windows in seconds, 0.1 s inside each dub's edges: inside the first dub, inside the
        // second, and from 0.3 s after the second to 4.8 s, short of the 5 s end. For takes at
        // 0–1300 and 1300–2600 ms they are 0.1–1.2, 1.4–2.5 and 2.9–4.8. min and max keep the
        // windows clear of any overlap between the blocks.
        double[][] windows = {
                {first.getStartPosition() / 1000.0 + 0.1, Math.min(first.getEndPosition(), second.getStartPosition()) / 1000.0 - 0.1},
                {Math.max(first.getEndPosition(), second.getStartPosition()) / 1000.0 + 0.1, second.getEndPosition() / 1000.0 - 0.1},
                {second.getEndPosition() / 1000.0 + 0.3, 4.8}};
        for (int w = 0; w < 3; w++) {
            double from = windows[w][0], len = windows[w][1] - from;
            double voice = MediaHost.meanVolume(out, from, len, String.format(tone, 440));
            double low = MediaHost.meanVolume(out, from, len, String.format(tone, 1000));
            double high = MediaHost.meanVolume(out, from, len, String.format(tone, 2000));
            // The video's sound must stay audible in every window, so the dubs are mixed in rather
            // than replacing it.
            assertTrue("video's sound in window " + w, voice > -40);
            // A tone counts as present when it is within 10 dB of the video's sound; 1000 Hz must
            // be present only in window 0, and 2000 Hz only in window 1.
            assertEquals("first dub in window " + w, w == 0, low > voice - 10);
            assertEquals("second dub in window " + w, w == 1, high > voice - 10);
        }
    }

    @Test
    public void aVideoWithoutSoundGetsASilentTrackUnderTheDub() throws Exception {
        open(false);
        microphone(1000);
        DubbingAudioModel dub = record(1300);
        dubbing.findViewById(R.id.video_save).performClick();
        Host.waitFor(50, dubbing::isFinishing);
        File out = new File(shadowOf(dubbing).getResultIntent().getStringExtra("path"));
        assertEquals(Host.durationMs(video), Host.durationMs(out), 100);
        // 0.1 s in from each edge of the dub: a 1300 ms take starting at 500 ms gives from = 0.6 s
        // and len = 1.1 s.
        double from = dub.getStartPosition() / 1000.0 + 0.1, len = dub.getDuration() / 1000.0 - 0.2;
        assertTrue(MediaHost.meanVolume(out, from, len, "bandpass=f=1000:width_type=h:w=100") > -40);
        // No filter, from 3.5 s to 4.5 s, after the take (started near 0 and about 1.3 s long) has
        // ended. Below -80 dB means the track added under the dub is silent there.
        assertTrue(MediaHost.meanVolume(out, 3.5, 1, "") < -80);
    }

    /** Taps the strip where the time atMs lies, as far from the indicator as the strip shows it (15 dp a second). */
    private void tapStripAt(long atMs) throws Exception {
        Rect rect = new Rect();
        strip.getGlobalVisibleRect(rect);
        IjkVideoView player = dubbing.findViewById(R.id.video_play_view);
        // The horizontal offset from the strip's centre is the time difference in seconds × 15 dp
        // × density. For example, a target of 2500 ms with the player at 1000 ms and density 2
        // gives 1.5 × 15 × 2 = 45 px right of centre.
        float x = rect.exactCenterX() + (atMs - player.getCurrentPosition()) / 1000f
                * 15 * dubbing.getResources().getDisplayMetrics().density;
        // Both events share the same down time, as the two halves of one tap must.
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, rect.exactCenterY(), 0);
            // Sent through the decor view, so normal hit testing decides which child receives it.
            dubbing.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        // Gives the screen 300 ms of playback to react before the caller goes on.
        MediaHost.play(300);
    }

    @Test
    public void aTakeStopsAtTheNextBlockAndATappedBlockIsDeleted() throws Exception {
        open(true);
        microphone(1000);
        // The later block is recorded first, from 2.5 s.
        tapStripAt(2500);
        DubbingAudioModel later = record(1300);
        tapStripAt(1000);
        // Starts a take from 1 s with no second click: it must end by itself when it reaches the
        // later block.
        button.performClick();
        Host.waitFor(50, () -> strip.getDubbings().size() == 2);
        DubbingAudioModel earlier = strip.getDubbings().get(0);
        // get(0) is the earlier block, as this assertion confirms.
        assertTrue(earlier.getStartPosition() < later.getStartPosition());
        // The player reports progress every 300 ms and the recorder ends its last read after the stop.
        assertTrue(earlier.getEndPosition() <= later.getStartPosition() + 500);
        assertEquals(Integer.valueOf(0), button.getTag());

        // A tap on the middle of the later block sets the tag to 3, and the button then asks to
        // delete that block.
        tapStripAt((later.getStartPosition() + later.getEndPosition()) / 2);
        assertEquals(Integer.valueOf(3), button.getTag());
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定需要删除该段录音文件？", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        // The right button confirms the deletion.
        dialog.findViewById(R.id.right_btn).performClick();
        assertEquals(1, strip.getDubbings().size());
        assertEquals(earlier, strip.getDubbings().get(0));
        // Deleting a block also removes its WAV file from disk.
        assertFalse(new File(later.getPath()).exists());
    }

    @Test
    public void savingIsRefusedWhileRecordingOrWithoutDubAndShortTakesAreDropped() throws Exception {
        open(true);
        microphone(1000);
        View save = dubbing.findViewById(R.id.video_save);
        // Starts a take and lets it run about 300 ms, so the save below comes in while recording.
        button.performClick();
        MediaHost.play(300);
        save.performClick();
        assertEquals("正在配音，请先停止录音！", ShadowToast.getTextOfLatestToast());

        // Stops the take at about 300 ms; being under 1 s it is dropped with a toast, and no block
        // is left.
        button.performClick();
        Host.waitFor(50, () -> "录音时长不能小于1秒".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(strip.hasDubbing());

        // With no dub left, save is refused and the screen stays open.
        save.performClick();
        assertEquals("请您先为视频配音！", ShadowToast.getTextOfLatestToast());
        assertFalse(dubbing.isFinishing());
    }

    @Test
    public void savingFailsWhileFfmpegIsBusyAndWorksWhereCommasMarkDecimals() throws Exception {
        open(true);
        microphone(1000);
        record(1300);
        // A one-element array so the anonymous listener can set the flag from inside.
        boolean[] busyDone = {false};
        // An unrelated speed change keeps ffmpeg busy, so the save below must fail with its
        // failure toast. The wait then lets that job end, whether with a message or an error.
        VideoEditor.changeSpeed(video.getPath(), new File(tmp.getRoot(), "busy.mp4").getPath(), 2f, true, new MessageListener() {
            @Override public void onProgress(int code, String str) { }
            @Override public void onMessage(String s) { busyDone[0] = true; }
            @Override public void onError(String s) { busyDone[0] = true; }
        });
        View save = dubbing.findViewById(R.id.video_save);
        save.performClick();
        assertEquals("生成视频配音失败！", ShadowToast.getTextOfLatestToast());
        Host.waitFor(50, () -> busyDone[0]);

        // German formats decimals with commas; the save must still succeed under that locale.
        Locale.setDefault(Locale.GERMANY);
        // Cleared so the wait below sees only this save's toast.
        ShadowToast.reset();
        save.performClick();
        Host.waitFor(50, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("视频配音成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapAheadOnTheThumbnailsWhileRecordingWidensTheTakeOnce() throws Exception {
        open(true);
        microphone(1000);
        button.performClick();
        MediaHost.play(1300);
        // The take still being recorded; its width is compared below.
        DubbingAudioModel take = strip.getCurrentDubbing();
        int before = take.getWidth();
        // A tap on the thumbnails themselves, 1 s (15 dp) ahead of the indicator; it also ends the take.
        int ahead = Math.round(15 * dubbing.getResources().getDisplayMetrics().density);
        // The strip's first child receives the tap directly, not the strip's own touch handling.
        View thumbnails = ((ViewGroup) strip).getChildAt(0);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    strip.getWidth() / 2f + ahead, thumbnails.getHeight() / 2f, 0);
            thumbnails.dispatchTouchEvent(event);
            event.recycle();
        }
        // The tap also ends the take, so this waits for the completion toast.
        Host.waitFor(50, () -> "录音完成".equals(ShadowToast.getTextOfLatestToast()));
        // The same take is the only block, and it grew by exactly ahead pixels, not by ahead
        // counted twice.
        assertEquals(Collections.singletonList(take), strip.getDubbings());
        assertEquals(before + ahead, take.getWidth());
    }

    @Test
    public void aTapAwayFromTheHighlightedBlockShadesItAgain() {
        // Built on its own from the application, with no activity.
        VoiceTimelineView timeline = new VoiceTimelineView(RuntimeEnvironment.getApplication());
        timeline.startDubbing(0, 1000);
        timeline.stopDubbing(true, 1500, "dub.wav");
        View block = timeline.getChildAt(0);
        // Kept so the test can check that the very same drawable is restored.
        Drawable normal = block.getBackground();
        // A call that finds a block (at 2000) swaps its background; a call that finds none (at
        // 4000) puts the first drawable back.
        assertTrue(timeline.hasDubbingAt(2000));
        assertNotSame(normal, block.getBackground());
        assertFalse(timeline.hasDubbingAt(4000));
        assertSame(normal, block.getBackground());
    }

    @Test
    public void closingTheScreenReleasesTheDubPlayer() throws Exception {
        open(true);
        // A second screen built from the same intent through a controller, so its lifecycle can be
        // driven to destroy.
        ActivityController<DubbingActivity> screen = Robolectric.buildActivity(DubbingActivity.class, dubbing.getIntent()).setup();
        // Reads private fields by their names: the dub player held by the screen's
        // audioPreviewCenter.
        MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(screen.get(), "audioPreviewCenter"), "mAudioPlayer");
        screen.pause().stop().destroy();
        // A MediaPlayer reaches END only after release(), so destroying the screen must release
        // it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
