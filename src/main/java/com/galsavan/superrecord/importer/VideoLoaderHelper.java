/*
 * Loads local MP4 videos from MediaStore through a LoaderManager cursor loader and turns each new
 * file into a SavedRecording for the caller. The loader queries videos longer than three seconds,
 * newest first. When the cursor arrives, rows whose path is empty, missing on disk or already
 * known to VideoRecordUtils are skipped, and missing size or duration is filled in by probing the
 * file with MediaPlayer. The list is delivered through VideosCallback each time the loader
 * finishes, and destroyVideoLoader tears the loader down.
 */
package com.galsavan.superrecord.importer;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galsavan.superrecord.bean.SavedRecording;
import com.galsavan.superrecord.data.MediaUtils;
import com.galsavan.superrecord.data.VideoRecordUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 *  加载本地其他视频文件
 */
public class VideoLoaderHelper {

    /**
     * A fixed id means loadVideos and destroyVideoLoader address the same loader; a second
     * loadVideos call while it still exists reuses it instead of creating a new one.
     */
    private static final int LOADER_ID = 102;


    public static void loadVideos(final Activity activity, final VideosCallback callback) {
        // With no callback, nothing is queried at all.
        if (callback == null) return;

        LoaderManager.LoaderCallbacks loaderCallbacks = new LoaderManager.LoaderCallbacks() {
            @Override
            public Loader onCreateLoader(int id, Bundle args) {
                return new VideoCursorLoader(activity);
            }

            public void onCursorLoaded(Loader loader, Cursor cursor) {
                if (cursor == null) {
                    // A null cursor still reports back, with an empty list.
                    callback.onVideosLoaded(new ArrayList<>());

                } else {
                    List<SavedRecording> videoFiles = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        String absolutePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

                        // Rows pointing at deleted files are dropped, as are paths already stored
                        // by VideoRecordUtils, so files already imported are not offered again.
                        if (!TextUtils.isEmpty(absolutePath) && new File(absolutePath).exists()) {
                            if (!VideoRecordUtils.existsByFilePath(absolutePath)) {
                                SavedRecording recording = new SavedRecording();
                                // A random UUID per load means the same file gets a different id
                                // each time it is offered.
                                recording.setId(UUID.randomUUID().toString());
                                long saveTime = System.currentTimeMillis();
                                // The save time is the moment of loading, not the file's own date.
                                recording.setSaveTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(saveTime));
                                recording.setPlayPosition(saveTime);
                                recording.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)));
                                // Read as HH:mm:ss in any zone, e.g. 65000 gives 00:01:05.
                                // Durations of a day or more wrap around.
                                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                                recording.setRecordTime(MediaUtils.formatTime(duration));
                                recording.setFilePath(absolutePath);
                                recording.setSelected(false);
                                recording.setFavorite(false);
                                recording.setFileSize(MediaUtils.formatFileSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE))));
                                recording.setDuration(duration);
                                int width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                                recording.setVideoWidth(width);
                                int height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
                                recording.setVideoHeight(height);
                                recording.setLocked(false);
                                boolean pinned = false;
                                // The query already requires a duration above 3000, so in practice
                                // a zero width or height leads here; prepare reads the real values
                                // from the file.
                                if (recording.getVideoWidth() == 0 || recording.getVideoHeight() == 0
                                    || recording.getDuration() == 0) {
                                    MediaPlayer mediaPlayer = new MediaPlayer();
                                    try {
                                        mediaPlayer.setDataSource(recording.getFilePath());
                                        mediaPlayer.prepare();
                                        recording.setDuration(mediaPlayer.getDuration());
                                        recording.setVideoWidth(mediaPlayer.getVideoWidth());
                                        recording.setVideoHeight(mediaPlayer.getVideoHeight());
                                        recording.setRecordTime(MediaUtils.formatTime(mediaPlayer.getDuration()));
                                        mediaPlayer.release();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        mediaPlayer.release();
                                        continue;
                                    }
                                }

                                // Taller-than-wide videos are marked pinned, e.g. 1080x1920 gives
                                // true while 1920x1080 or a square 1080x1080 gives false.
                                if (recording.getVideoHeight() > recording.getVideoWidth()) {
                                    pinned = true;
                                }
                                recording.setPinned(pinned);
                                videoFiles.add(recording);
                            }
                        }
                    }
                    callback.onVideosLoaded(videoFiles);
                }
            }

            @Override
            public void onLoadFinished(Loader loader, Object data) {
                // onLoadFinished runs on the main thread, so the row loop and any MediaPlayer
                // probe run there as well.
                onCursorLoaded(loader, (Cursor) data);
            }

            @Override
            public void onLoaderReset(Loader loader) {

            }
        };
        activity.getLoaderManager().initLoader(LOADER_ID, null, loaderCallbacks);
    }

    public static void destroyVideoLoader(Activity activity) {
        activity.getLoaderManager().destroyLoader(LOADER_ID);
    }

    public interface VideosCallback {
        void onVideosLoaded(List<SavedRecording> videoFiles);
    }

    private static class VideoCursorLoader extends CursorLoader {

        public VideoCursorLoader(Context context) {
            super(context);
            setUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            // DATE_ADDED comes from the shared MediaStore columns, so the Images constant names
            // the same column for videos.
            setSortOrder(MediaStore.Images.Media.DATE_ADDED + " DESC");
            // Matches only video/mp4 rows whose duration exceeds 3000 ms, so a 2.5 s clip is
            // excluded.
            setSelection(MediaStore.Video.Media.MIME_TYPE + "=? and "+MediaStore.Video.Media.DURATION+ ">? ");
            setSelectionArgs(new String[]{"video/mp4", String.valueOf(3 * 1000)});
        }
    }

}
