package com.galsavan.superrecord.view.thumbnail;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Loads one preview frame: getFrameAtTime decodes and caches it on a worker thread, then
 * onFrameLoaded shows it on the main thread if the view still waits for that frame.
 */
public class VideoThumbnailTask {
    private final String videoPath;
    private final int width;
    private final int height;
    private final long time;
    private final ImageView view;
    private BitmapDrawable drawable;

    public VideoThumbnailTask(String videoPath, int width, int height, long time, ImageView view) {
        this.videoPath = videoPath;
        this.width = width;
        this.height = height;
        this.time = time;
        this.view = view;
    }

    /**
     * Takes the sync frame nearest to time, scaled to width x height, and adds it to the cache
     * under the key VideoPreviewCache looks it up by.
     */
    public void getFrameAtTime(VideoPreviewCache cache) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            Bitmap frame = retriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (!VideoPreviewCache.isBitmapValid(frame)) {
                return;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
            if (scaled != frame) {
                frame.recycle();
            }
            drawable = new BitmapDrawable(view.getResources(), scaled);
            cache.addBitmapToCache(videoPath + "/" + time, drawable);
        } finally {
            retriever.release();
        }
    }

    public void onFrameLoaded(VideoPreviewCache cache) {
        if (drawable == null) {
            return;
        }
        Object tag = view.getTag();
        if (tag instanceof ThumbnailModel) {
            ThumbnailModel model = (ThumbnailModel) tag;
            if (videoPath.equals(model.getPath()) && time == model.getPosition()) {
                view.setImageDrawable(drawable);
            }
        }
    }
}
