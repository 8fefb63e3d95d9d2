/*
 * Runs off the main thread to take count evenly spaced frames between startPosition and
 * endPosition (ms) from a video with MediaMetadataRetriever. Each frame is scaled to extractW
 * wide, saved as a JPEG in outDir, and its path and time are posted to the handler as message
 * what=0. Frames that fail to decode or write are skipped, so fewer than count messages may
 * arrive, and no message marks the end.
 */
package com.galsavan.superrecord.thread;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;

import com.galsavan.superrecord.bean.VideoEditModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Extracts count frames spread over [start, end] of a video into jpg files in outDir and posts
 * each one to the handler as Message what=0 with a VideoEditModel.
 */
public class ClipThread extends Thread {
    private int extractW;
    /**
     * Used only in the frame file name; the saved height follows from the frame's aspect ratio.
     */
    private int extractH;
    private Handler handler;
    private String videoPath;
    private String outDir;
    private long startPosition;
    private long endPosition;
    private int count;

    public ClipThread(int extractW, int extractH, Handler handler, String videoPath, String outDir,
                      long start, long end, int count) {
        this.extractW = extractW;
        this.extractH = extractH;
        this.handler = handler;
        this.videoPath = videoPath;
        this.outDir = outDir;
        this.startPosition = start;
        this.endPosition = end;
        this.count = count;
    }

    @Override
    public void run() {
        File videoFile = new File(videoPath);
        // A missing file or a count of zero or less ends the thread without posting anything.
        if (!videoFile.exists() || count <= 0) {
            return;
        }
        File dir = new File(outDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(videoPath);
            // With 10 frames over 0..20000 ms the step is 2000: frames at 0, 2000, ..., 18000.
            long interval = (endPosition - startPosition) / count;
            for (int index = 0; index < count; index++) {
                long position = startPosition + index * interval;
                // The name holds the video name, size and position, so a rerun with the same
                // values overwrites the same files.
                File frameFile = new File(dir, videoFile.getName() + "-" + extractW + "-" + extractH + "-" + position + ".jpg");
                if (extractFrame(mmr, position, frameFile)) {
                    VideoEditModel model = new VideoEditModel();
                    model.path = frameFile.getAbsolutePath();
                    model.time = position;
                    Message message = handler.obtainMessage(0);
                    message.obj = model;
                    handler.sendMessage(message);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs whether or not extraction failed, so the retriever is always released.
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scales the frame to extractW wide, keeping its aspect ratio, and saves it as a jpg.
     */
    private boolean extractFrame(MediaMetadataRetriever mmr, long position, File frameFile) {
        // position is in ms but getFrameAtTime takes microseconds. OPTION_CLOSEST_SYNC returns the
        // nearest key frame, so the image may differ from the requested time that model.time
        // keeps.
        Bitmap frame = mmr.getFrameAtTime(position * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (frame == null || frame.getWidth() <= 0 || frame.getHeight() <= 0) {
            return false;
        }
        Matrix matrix = new Matrix();
        // Example: extractW 120 on a 1080x1920 frame gives scale about 0.111, so a bitmap of about
        // 120x213.
        float scale = extractW / (float) frame.getWidth();
        matrix.postScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        try (FileOutputStream fos = new FileOutputStream(frameFile)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // createBitmap can return the source itself, so recycle that bitmap only once.
            if (scaled != frame) {
                scaled.recycle();
            }
            frame.recycle();
        }
    }
}
