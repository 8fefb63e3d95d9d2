/*
 * Exercises the trimmer panel VideoCutView, placed alone on a plain Activity at 360x800 dp. Each
 * test makes a 12 s mp4 and decodes it with ffmpeg into one frame per 100 ms. The frames are
 * registered with ShadowMediaMetadataRetriever so the panel's frame extraction returns real
 * bitmaps. The listener turns every callback into a string in `heard`, and tests drag the seek
 * bar's handles and tap the tab and action buttons. They then assert which callbacks arrived, in
 * what order and with which millisecond values.
 */
package com.galsavan.superrecord;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsavan.superrecord.callback.TrimVideoListener;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.util.RecordState;
import com.galsavan.superrecord.view.VideoCutView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.galsavan.superrecord.MediaHost.await;
import static com.galsavan.superrecord.MediaHost.drag;
import static com.galsavan.superrecord.MediaHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The trimmer panel (view.VideoCutView) placed on a screen, reporting to its TrimVideoListener. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class TrimmerTest {
    /**
     * One entry per listener call in call order, values space-separated so tests can split them
     * back into numbers.
     */
    private final List<String> heard = new ArrayList<>();
    private final TrimVideoListener listener = new TrimVideoListener() {
        // onCancel is recorded as "start", which is the string tabsRefuseOrReportTheirChoice
        // expects last.
        @Override public void onCancel() { heard.add("start"); }
        @Override public void onCoverSelected(long l) { heard.add("cover " + l); }
        @Override public void onCut(long l, long l2) { heard.add("cut " + l + " " + l2); }
        @Override public void onFullscreen(long l, long l2, int i) { heard.add("full " + l + " " + l2 + " " + i); }
        @Override public void onGif(long l, long l2) { heard.add("gif " + l + " " + l2); }
    };
    /**
     * Set by place(); bar() and the tests read it, so place() must run first in every test.
     */
    private VideoCutView trimmer;

    @Before
    public void setUp() {
        // RecordState's static fields survive from one test to the next in the same process, so
        // they are cleared here.
        Host.reset();
        RecordState.isEditing = false;
        RecordState.filePath = null;
    }

    /** A screen holding the panel, given a 12 s mp4 whose frames the device can decode (one every 100 ms). */
    private VideoCutView place(boolean fromList) throws Exception {
        // A 12 s video in the app's video directory; the same path keys the registered frames
        // below.
        File video = Host.video(new File(FileUtils.getVideoDir(), "trim.mp4"), 12, false);
        File frames = Files.createTempDirectory("frames").toFile();
        // fps=10 yields one PNG per 100 ms, about 120 for 12 s; scale=80:-1 makes them 80 px wide
        // with the height keeping the aspect ratio.
        Host.run("ffmpeg", "-v", "error", "-i", video.getPath(), "-vf", "fps=10,scale=80:-1", frames + "/%04d.png");
        // Counts from 0001, as ffmpeg's %04d numbering does, and stops at the first missing file.
        for (int n = 1; new File(frames, String.format("%04d.png", n)).exists(); n++) {
            // Times are in microseconds, so frame n sits at (n-1)*100000: frame 1 at 0, frame 11
            // at 1000000 µs = 1 s.
            ShadowMediaMetadataRetriever.addFrame(video.getPath(), (n - 1) * 100_000L,
                    BitmapFactory.decodeFile(new File(frames, String.format("%04d.png", n)).getPath()));
        }
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        trimmer = new VideoCutView(screen, null);
        screen.setContentView(trimmer);
        trimmer.setOnTrimVideoListener(listener);
        // fromList is passed through; with true, the cover tab's save button starts disabled, as
        // the second test checks.
        assertEquals(0, trimmer.setVideo(video.getPath(), 0, fromList));
        return trimmer;
    }

    /**
     * Looked up fresh on every call, so after switching tabs it returns whatever child is first in
     * the seek bar layout at that moment.
     */
    private View bar() {
        return ((ViewGroup) trimmer.findViewById(R.id.id_seekBarLayout)).getChildAt(0);
    }

    @Test
    public void showsFramesAndReportsPickedRange() throws Exception {
        place(false);
        RecyclerView strip = trimmer.findViewById(R.id.id_rv_id);
        List<Integer> inserted = new ArrayList<>();
        // Registered before the strip fills, so every insertion's start position is caught in
        // order.
        strip.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int start, int count) { inserted.add(start); }
        });
        // The strip shows 10 thumbnails for this 12 s video; the wait ends once the adapter holds
        // all of them.
        await(() -> strip.getAdapter().getItemCount() == 10);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), inserted);  // each frame where it was added
        // One frame file per thumbnail, named with the video's file name as prefix, in the frame
        // output directory.
        assertEquals(10, new File(FileUtils.getFrameOutputDir()).list((d, n) -> n.startsWith("trim.mp4-")).length);
        assertTrue(strip.getChildCount() > 0);

        View bar = bar();
        drag(bar, 6, bar.getWidth() / 2f, bar.getHeight() / 2f);   // start handle far right: stops 10 s before the end
        assertEquals("剪 辑", ((TextView) trimmer.findViewById(R.id.btn_create)).getText().toString());
        tap(trimmer.findViewById(R.id.btn_create));
        // Exactly one callback: the tap on the cut button reports once.
        assertEquals(1, heard.size());
        String[] cut = heard.get(0).split(" ");
        assertEquals("cut", cut[0]);
        // 12000 − 10000 = 2000: the start lands where 10 s remain before the end.
        assertEquals(2000, Long.parseLong(cut[1]));
        assertEquals(12000, Long.parseLong(cut[2]));
    }

    @Test
    public void tabsRefuseOrReportTheirChoice() throws Exception {
        place(true);
        // Lets the panel finish its loading before any button is tapped.
        MediaHost.settle();
        tap(trimmer.findViewById(R.id.btn_create));                 // the whole video: nothing to cut
        assertEquals("您尚未选择剪辑区域！", ShadowToast.getTextOfLatestToast());

        tap(trimmer.findViewById(R.id.btn_to_gif));
        tap(trimmer.findViewById(R.id.btn_create));                 // 12 s is too long for a GIF
        assertEquals("请选择10秒以内视频转GIF", ShadowToast.getTextOfLatestToast());
        View bar = bar();
        // Pulls the end handle from its right edge to 70% of the bar's width, shortening the range
        // under the GIF limit before retrying.
        drag(bar, bar.getWidth() - 6, bar.getWidth() * 0.7f, bar.getHeight() / 2f);
        tap(trimmer.findViewById(R.id.btn_create));

        tap(trimmer.findViewById(R.id.btn_cover));
        View save = trimmer.findViewById(R.id.tv_save);
        assertFalse(save.isEnabled());                              // from the list: the cover is unchanged
        View cover = bar();
        // Moves the cover handle from the middle to a quarter of the width; the position reported
        // must be above 0.
        drag(cover, cover.getWidth() / 2f, cover.getWidth() / 4f, cover.getHeight() / 2f);
        tap(save);
        tap(trimmer.findViewById(R.id.iv_allscreen));
        tap(trimmer.findViewById(R.id.tv_cancel));

        // The list is the failure message, so a wrong count shows every callback heard. Four are
        // expected (gif, cover, full, start); the two refused taps add none.
        assertEquals(heard.toString(), 4, heard.size());
        String[] gif = heard.get(0).split(" ");
        assertEquals("gif", gif[0]);
        assertEquals(0, Long.parseLong(gif[1]));
        assertTrue(Long.parseLong(gif[2]) <= 10000);
        assertTrue(heard.get(1).startsWith("cover "));
        assertTrue(Long.parseLong(heard.get(1).substring(6)) > 0);
        // " 12000 " with spaces on both sides matches the end field exactly, the whole video in
        // milliseconds.
        assertTrue(heard.get(2).startsWith("full ") && heard.get(2).contains(" 12000 "));
        assertEquals("start", heard.get(3));
    }
}
