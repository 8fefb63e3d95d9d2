/*
 * Tests the GIF screen opened from the video editor's tool, using a 14 s video made in a temporary
 * folder. The setup builds that video, taps the tool in the editor, opens the activity from the
 * intent it started and keeps its coarse thumbnail strip. Each test then drags the strip's right
 * pointer with dragEndTo and reads a strip's cut interval. A 3 s range must produce one GIF file
 * checked with ffprobe, a Realm row and a MediaStore image insert; a 12 s range must be refused; a
 * disabled strip must keep its range; and a padded standalone strip must end where its pointer is
 * let go.
 */
package com.galsavan.superrecord;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galsavan.superrecord.activity.VideoToGifActivity;
import com.galsavan.superrecord.bean.RecordingSummary;
import com.galsavan.superrecord.media.IjkVideoView;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.view.thumbnail.VideoThumbnailView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Video to GIF, opened from the editor's 转GIF. */
@RunWith(RobolectricTestRunner.class)
public class VideoToGifTest {
    /**
     * Each test gets a fresh root, so the video and the folder it sits in are per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File video;
    private VideoToGifActivity gif;
    private VideoThumbnailView coarse;

    @Before
    public void openGifScreen() throws Exception {
        Host.mediaStore();
        video = Host.video(new File(tmp.getRoot(), "long.mp4"), 14, true);
        // The intent the editor started carries what the GIF activity needs, so it is reused
        // unchanged to open it.
        ShadowActivity.IntentForResult started = MediaHost.tapTool(MediaHost.editor(video), "转GIF");
        gif = MediaHost.open(VideoToGifActivity.class, started.intent);
        coarse = gif.findViewById(R.id.video_thumbnail_view);
        MediaHost.play(300);
    }

    /** Drags the coarse strip's right pointer (its last child) to the time endMs of the 14 s video. */
    private void dragEndTo(long endMs) throws Exception {
        Rect strip = new Rect();
        Rect pointer = new Rect();
        coarse.getGlobalVisibleRect(strip);
        ((ViewGroup) coarse).getChildAt(coarse.getChildCount() - 1).getGlobalVisibleRect(pointer);
        float y = pointer.exactCenterY();
        // Starting one pixel inside the pointer's right edge makes the down event land on the
        // pointer rather than beside it.
        float from = pointer.right - 1;
        // Time maps linearly onto the track between the paddings: with strip.left 0, padding 20 on
        // each side, width 1040 and endMs 3000, the target is 20 + 1000 * 3000 / 14000, about
        // 234.3.
        float to = strip.left + coarse.getPaddingLeft()
                + (strip.width() - coarse.getPaddingLeft() - coarse.getPaddingRight()) * endMs / 14000f;
        long down = SystemClock.uptimeMillis();
        // This sends twelve events: a down at i 0, moves for i 1 to 10, and an up at i 11.
        // Math.min holds the up at the i 10 position, so the pointer is released exactly on the
        // target.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = from + (to - from) * Math.min(i, 10) / 10;
            // Every event of the gesture shares the same down time, so the views treat them as one
            // drag.
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            // Dispatching through the decor view makes the hierarchy's own hit testing route each
            // event.
            gif.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
            MediaHost.play(50);
        }
        MediaHost.play(500);
    }

    @Test
    public void aThreeSecondRangeBecomesAGifAndItsRow() throws Exception {
        dragEndTo(3000);
        long[] range = ((VideoThumbnailView) gif.findViewById(R.id.detail_thumbnail_view)).getCutInterval();
        // Rounding to whole seconds absorbs pixel error, so 2950 ms still counts as 3.
        assertEquals(3, Math.round((range[1] - range[0]) / 1000f));
        IjkVideoView player = gif.findViewById(R.id.video_play_view);
        MediaHost.play(4000);
        assertFalse(player.isPlaying());
        // Once playback has run past the range, the player must have stopped within 350 ms of the
        // range's end.
        assertEquals(range[1], player.getCurrentPosition(), 350);
        gif.findViewById(R.id.video_to_gif).performClick();
        Host.waitFor(50, gif::isFinishing);
        assertEquals("转GIF动图成功，可前往相册查看！", ShadowToast.getTextOfLatestToast());

        File[] gifs = new File(FileUtils.getGifDir()).listFiles((dir, name) -> name.endsWith(".gif"));
        assertEquals(1, gifs.length);
        File out = gifs[0];
        assertEquals("GIF89a", new String(Arrays.copyOf(Files.readAllBytes(out.toPath()), 6)));
        // ffprobe prints width, frame rate and counted frames separated by commas, and csv=p=0
        // drops the section name; 3 s at 10 fps is about 30 frames.
        String[] info = Host.run("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=width,r_frame_rate,nb_read_frames", "-of", "csv=p=0", out.getPath()).trim().split(",");
        assertEquals("320", info[0]);
        assertEquals("10/1", info[1]);
        assertEquals(30, Integer.parseInt(info[2]), 2);

        Realm realm = Realm.getDefaultInstance();
        // copyFromRealm detaches the rows, so they stay readable after the Realm is closed.
        List<RecordingSummary> rows = realm.copyFromRealm(realm.where(RecordingSummary.class).equalTo("filePath", out.getPath()).findAll());
        realm.close();
        assertEquals(1, rows.size());

        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
        // The GIF's MediaStore entry must be the latest insert.
        ShadowContentResolver.InsertStatement image = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image.getUri());
        assertEquals("image/gif", image.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
    }

    @Test
    public void aTwelveSecondRangeIsRefused() throws Exception {
        dragEndTo(12000);
        long[] range = ((VideoThumbnailView) gif.findViewById(R.id.detail_thumbnail_view)).getCutInterval();
        assertEquals(12, Math.round((range[1] - range[0]) / 1000f));
        gif.findViewById(R.id.video_to_gif).performClick();
        assertEquals("请选择10秒以内的视频片段", ShadowToast.getTextOfLatestToast());
        MediaHost.play(300);
        assertFalse(gif.isFinishing());
        // A refused range must write no GIF file at all.
        assertEquals(0, new File(FileUtils.getGifDir()).listFiles((dir, name) -> name.endsWith(".gif")).length);
    }

    @Test
    public void aDisabledStripKeepsItsRange() throws Exception {
        long[] whole = coarse.getCutInterval();
        coarse.setEnabled(false);
        dragEndTo(3000);
        assertArrayEquals(whole, coarse.getCutInterval());
    }

    @Test
    public void aPaddedStripThatZoomsInEndsWhereTheRightPointerIsLetGo() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        VideoThumbnailView strip = new VideoThumbnailView(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.frameCount, "10").addAttribute(R.attr.frameHeight, "56dp")
                .addAttribute(R.attr.resetAfterOut, "true").build());
        strip.setPadding(40, 0, 40, 0);
        screen.setContentView(strip, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 96));
        MediaHost.play(300);
        strip.setVideoInfo(video.getPath(), 0, 14000);
        // The padding is 40 on each side, so the track is 80 px narrower than the view.
        int available = strip.getWidth() - 80;
        float from = strip.getWidth() - 40 - 12, to = 40 + available / 2f;
        MediaHost.drag(strip, from, to, 28);
        MediaHost.play(500);                                        // the pointers open to both ends, then it zooms in
        // to - from is negative, so the end moves left by that fraction of the track: with a width
        // of 480, available is 400, from is 428 and to is 240, giving 14000 * 212 / 400 = 7420 ms.
        assertEquals(14000 * (available + to - from) / available, strip.getCutInterval()[1], 200);
    }
}
