/*
 * Keeps the system media database in step with files the app writes or deletes. insertImage builds
 * an image row from the file's name, timestamps, path, size and an extension-based MIME type, then
 * inserts it into the external images table. deleteFromMediaStore removes the rows whose DATA
 * column matches each model's path, from the image or the video table by model type. It then has
 * the media scanner rescan those paths, or before KitKat broadcasts a media-mounted intent.
 * deleteModel wraps one model in a list for that method.
 */
package com.galsavan.superrecord.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.galsavan.superrecord.bean.WorkModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreUtil {

    public static void deleteModel(Context context, WorkModel model) {
        if (context == null || model == null) {
            return;
        }

        List<WorkModel> models = new ArrayList<>();
        models.add(model);

        deleteFromMediaStore(context, models);
    }

    /**
     * Zero or negative input is replaced by the current time, so a caller can pass 0 for "now".
     */
    private static long validOrNow(long timeMillis) {
        if (timeMillis > 0) {
            return timeMillis;
        }
        return System.currentTimeMillis();
    }

    /**
     * DATE_ADDED and DATE_MODIFIED get the same value, in seconds. SIZE is 0 when the file does
     * not exist.
     */
    private static ContentValues buildImageValues(String path, long dateTakenMillis) {
        ContentValues values = new ContentValues();
        File file = new File(path);
        long now = validOrNow(dateTakenMillis);
        values.put(MediaStore.Images.Media.TITLE, file.getName());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        //录制时间
        values.put(MediaStore.Images.Media.DATE_MODIFIED, now / 1000);
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.SIZE, file.length());
        return values;
    }

    private static String getImageMimeType(String filePath) {
        String lowerPath = filePath.toLowerCase();
        // Only the lower-cased ending is checked, so "photo.JPG" gives image/jpeg; unknown endings
        // also give image/jpeg.
        if (lowerPath.endsWith("jpg") || lowerPath.endsWith("jpeg")) {
            return "image/jpeg";
        }
        if (lowerPath.endsWith("png")) {
            return "image/png";
        }
        if (lowerPath.endsWith("gif")) {
            return "image/gif";
        }
        return "image/jpeg";
    }

    public static void insertImage(Context context, String filePath, long dateTakenMillis) {
        insertImage(context, filePath, dateTakenMillis, 0, 0);
    }

    public static void insertImage(Context context, String filePath, long dateTakenMillis, int width, int height) {
        // Paths that FileUtils.isImageFile rejects are ignored without any error.
        if (!FileUtils.isImageFile(filePath)){
            return;
        }
        // The time is resolved once and passed on, so buildImageValues keeps it; DATE_TAKEN in
        // milliseconds and the two dates in seconds therefore describe the same instant.
        long now = validOrNow(dateTakenMillis);
        ContentValues values = buildImageValues(filePath, now);
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        // Width and height are added only above Jelly Bean and only when positive; the shorter
        // overload passes 0 and 0, so they are left out.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            if (width > 0) {
                values.put(MediaStore.Images.Media.WIDTH, width);
            }
            if (height > 0) {
                values.put(MediaStore.Images.Media.HEIGHT, height);
            }
        }
        values.put(MediaStore.Images.Media.MIME_TYPE, getImageMimeType(filePath));

        // The Uri returned by insert is not used.
        context.getApplicationContext().getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static void deleteFromMediaStore(Context context, List<WorkModel> models) {
        if (context == null || models == null || models.isEmpty()) {
            return;
        }

        try {
            ContentResolver resolver = context.getContentResolver();
            for (WorkModel model : models) {
                // Type 1 selects the images table and any other type the video table; rows are
                // matched on the exact path.
                Uri uri = model.getType() == 1 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                resolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{model.getPath()});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String[] deletePaths = new String[models.size()];
            String[] deleteTypes = new String[models.size()];
            for (int i = 0; i < models.size(); i++) {
                WorkModel model = models.get(i);
                deletePaths[i] = model.getPath();
                // Each path is paired with a MIME type chosen by the same type test as the table;
                // the scan callback, onScanCompleted, does nothing.
                deleteTypes[i] = model.getType() == 1 ? getImageMimeType(model.getPath()) : getVideoMimeType(model.getPath());
            }
            MediaScannerConnection.scanFile(context, deletePaths, deleteTypes, (path, uri) -> onScanCompleted(path, uri));
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }

    private static void onScanCompleted(String path, Uri uri) {
    }

    /**
     * "clip.3GP" gives video/3gpp; every other ending gives video/mp4.
     */
    private static String getVideoMimeType(String filePath) {
        String lowerPath = filePath.toLowerCase();
        if (lowerPath.endsWith("mp4") || lowerPath.endsWith("mpeg4")) {
            return "video/mp4";
        }
        if (lowerPath.endsWith("3gp")) {
            return "video/3gpp";
        }
        return "video/mp4";
    }
}
