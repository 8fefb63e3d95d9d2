/*
 * Pulls thumbnailsCount frames, spaced evenly between startPosition and endPosition in
 * milliseconds, from a video file on its own thread. Each frame is scaled to extractW wide, saved
 * as a JPEG in a cache directory for that video, and its path and time are posted to the Handler.
 * Files that already exist are reused without decoding. Setting exit from another thread stops the
 * loop before the next frame.
 */
package com.galsavan.superrecord.view.thumbnail;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;

import com.galsavan.superrecord.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 提取视频缩略图线程
 */
public class ExtractThumbThread extends Thread {
    private String videoPath;
    private long startPosition;
    private long endPosition;
    private int thumbnailsCount;
    private int extractW;
    private int extractH;
    private Handler handler;

    public static final int MSG_SAVE_A_THUMB_SUCCESS = 0;

    /**
     * Volatile so that a write from another thread reaches the loop, which checks it before each
     * frame; a frame already being extracted is finished first.
     */
    public volatile boolean exit = false;

    public ExtractThumbThread(int extractW,
                              int extractH,
                              Handler handler,
                              String videoPath,
                              long start,
                              long end,
                              int thumbnailsCount) {
        this.videoPath = videoPath;
        this.startPosition = start;
        this.endPosition = end;
        this.thumbnailsCount = thumbnailsCount;
        this.extractW = extractW;
        this.extractH = extractH;
        this.handler = handler;
    }

    /**
     * Returns quietly when the file is missing or cannot be opened; the retriever is released on
     * both the failure path and the normal path.
     */
    @Override
    public void run() {
        super.run();
        File videoFile = new File(videoPath);
        if (!videoFile.exists()) {
            return;
        }
        File dir = new File(FileUtils.cacheRoot + FileUtils.cacheSubDir(videoFile.getName()) + "/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String path = dir.getAbsolutePath() + "/";
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(videoPath);
        } catch (Exception e) {
            e.printStackTrace();
            try { mmr.release(); } catch (IOException ex) { ex.printStackTrace(); }
            return;
        }
        // Integer division truncates. Start 0, end 10000 and 6 thumbnails give an interval of
        // 2000, so frames fall at 0, 2000, 4000, 6000 and 8000, plus the last one set below.
        long frameInterval = (endPosition - startPosition) / (thumbnailsCount - 1);
        for (int index = 0; index < thumbnailsCount && !exit; index++) {
            long curPosition = startPosition + index * frameInterval;
            // For the last frame, an interval over 1000 ms moves it to 800 ms before endPosition
            // (9200 in the example above); shorter intervals use endPosition itself.
            if (index == thumbnailsCount - 1) {
                if (frameInterval > 1 * 1000) {
                    curPosition = endPosition - 8 * 100;
                } else {
                    curPosition = endPosition;
                }
            }

            // The name holds the size and the time, so the same position extracted at another size
            // gets its own file.
            String fileName = extractW+"-"+extractH+"-"+curPosition + ".jpg";
            if (!new File(path + fileName).exists()) {
                extractFrame(mmr, curPosition, path, fileName);
            }

            // Posted for every position, whether the file was already cached or has just been
            // written.
            sendAPic(path + fileName, curPosition);
        }
        try { mmr.release(); } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Posts a MSG_SAVE_A_THUMB_SUCCESS message whose obj is a VideoFrameModel with the path and
     * time; nothing is sent without a handler.
     */
    private void sendAPic(String path, long curPosition) {
        if (handler == null) {
            return;
        }
        VideoFrameModel model = new VideoFrameModel();
        model.path = path;
        model.time = curPosition;
        Message message = handler.obtainMessage(MSG_SAVE_A_THUMB_SUCCESS);
        message.obj = model;
        handler.sendMessage(message);
    }

    private boolean extractFrame(MediaMetadataRetriever mmr, long curPosition, String path, String fileName) {
        // getFrameAtTime takes microseconds, hence the factor of 1000; OPTION_CLOSEST_SYNC returns
        // the sync frame nearest that time.
        Bitmap bitmap = mmr.getFrameAtTime(curPosition * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return false;
        }
        bitmap = scaleImage(bitmap);
        saveImageToSDForEdit(bitmap, path, fileName);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return true;
    }

    private String saveImageToSDForEdit(Bitmap bitmap, String path, String fileName) {
        if (bitmap == null) {
            return "";
        }

        File dirFile = new File(path);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        File myCaptureFile = new File(dirFile, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(myCaptureFile);
            // JPEG at quality 80; the file is written in full before run posts its path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file would be reused by later runs, so it is closed and removed.
            try { if (fos != null) fos.close(); } catch (IOException ex) { ex.printStackTrace(); }
            myCaptureFile.delete();
        }

        return myCaptureFile.getAbsolutePath();
    }

    private Bitmap scaleImage(Bitmap src) {
        if (src == null) {
            return null;
        }
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        if (srcWidth <= 0 || srcHeight <= 0) {
            return null;
        }
        // Only extractW sets the scale, and it is applied to both axes to keep the aspect ratio: a
        // 1280x720 frame with extractW 120 scales by 0.09375 to about 120x68. extractH appears
        // only in the file name.
        float scaleWidth = (float) extractW * 1.0f / (float) srcWidth;
        Bitmap dstBmp = null;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);
        dstBmp = Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix, true);
        if (!src.isRecycled()) {
            src.recycle();
        }
        return dstBmp;
    }
}
