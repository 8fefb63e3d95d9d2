package com.galsavan.superrecord.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.galsavan.superrecord.bean.MusicModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件与目录工具类。
 * Every directory lives under the app's external files dir (the internal files dir when there is
 * no external storage), is created when asked for, and ends with '/', so callers append the file
 * name directly. The fields are filled on first use of the class, which needs AppContextHolder
 * to be set (SuperRecordApplication.onCreate does that first).
 */
public class FileUtils {

    private static final String FILE_PROVIDER_AUTHORITY = "com.galsavan.superrecord.fileprovider";

    //录屏视频，也是剪辑结果
    public static final String VIDEO_DIR;
    //倒放等处理结果
    public static final String OUTPUT_DIR;
    //临时文件
    public static final String TEMP_DIR;
    //背景音乐中间文件
    public static final String MUSIC_DIR;
    //变速等编辑中间文件
    public static final String editDir;
    //配音录音
    public static final String cacheDir;
    //GIF 调色板等
    public static final String diskCacheDir;
    //缩略图缓存根目录，每个视频一个子目录
    public static final String cacheRoot;

    static {
        VIDEO_DIR = getVideoDir();
        OUTPUT_DIR = makeDir("output");
        TEMP_DIR = makeDir("temp");
        MUSIC_DIR = makeDir("music");
        editDir = makeDir("edit");
        cacheDir = makeDir("cache");
        diskCacheDir = makeDir("cache/disk");
        cacheRoot = makeDir("cache/thumbnail");
    }

    private static String getRootDir() {
        Context context = AppContextHolder.getAppContext();
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return root.getAbsolutePath() + File.separator;
    }

    /**
     * Creates the directory if needed and returns its path with a trailing '/'.
     */
    private static String makeDir(String name) {
        String path = getRootDir() + name + File.separator;
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    /**
     * 录屏视频目录
     */
    public static String getVideoDir() {
        return makeDir("video");
    }

    /**
     * 截图目录
     */
    public static String getImageDir() {
        return makeDir("image");
    }

    /**
     * 保存的视频目录。Saved edits sit beside the recordings, so a name is checked once for both.
     */
    public static String getSaveDir() {
        return getVideoDir();
    }

    public static String getOutputDir() {
        return makeDir("output");
    }

    public static String getGifDir() {
        return makeDir("gif");
    }

    /**
     * 剪辑界面的帧图片目录
     */
    public static String getFrameOutputDir() {
        return makeDir("frame");
    }

    /**
     * Folder name for one video's thumbnails: the MD5 of the name in hex, so any name gives a
     * safe, fixed-length folder.
     */
    public static String cacheSubDir(String name) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(name.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(name.hashCode());
        }
    }

    /**
     * 复制文件。The target's folder is created if missing and an existing target is overwritten.
     *
     * @return true when the whole file was copied
     */
    public static boolean copyFile(File src, File dst) {
        if (src == null || !src.exists() || dst == null) {
            return false;
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isFileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.delete();
    }

    /**
     * 去掉扩展名："song.mp3" gives "song". A name without a dot is returned as it is.
     */
    public static String getDisplayName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot <= 0) {
            return fileName;
        }
        return fileName.substring(0, dot);
    }

    /**
     * 查询系统媒体库中的音乐。
     * Name is the track title, or the file name without extension when there is no title;
     * duration in ms, size in bytes. An empty list when the media store gives nothing.
     */
    public static List<MusicModel> getMusicList(Context context) {
        List<MusicModel> musicList = new ArrayList<>();
        String[] projection = {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE
        };
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
        if (cursor == null) {
            return musicList;
        }
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                if (TextUtils.isEmpty(name)) {
                    name = getDisplayName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
                }
                MusicModel music = new MusicModel();
                music.setName(name);
                music.setPath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                music.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
                music.setSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)));
                musicList.add(music);
            }
        } finally {
            cursor.close();
        }
        return musicList;
    }

    /**
     * A path ffmpeg can take as one argument. Same as copyToSafePath.
     */
    public static String formatPath(String path) {
        return copyToSafePath(path);
    }

    /**
     * ffmpeg commands are split on spaces, so a path with a space is first copied into TEMP_DIR
     * under its name with '_' for each space. Paths without spaces come back unchanged; if the
     * copy fails the original path is returned.
     */
    public static String copyToSafePath(String path) {
        if (TextUtils.isEmpty(path) || !path.contains(" ")) {
            return path;
        }
        File src = new File(path);
        File dst = new File(TEMP_DIR, src.getName().replace(" ", "_"));
        if (copyFile(src, dst)) {
            return dst.getAbsolutePath();
        }
        return path;
    }

    /**
     * Content URI through the app's FileProvider from Android 7.0 on, a file URI before.
     */
    public static Uri getFileUri(Context context, String path) {
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        }
        return Uri.fromFile(file);
    }

    /**
     * Judged by the extension only, ignoring case.
     */
    public static boolean isImageFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String lowerPath = path.toLowerCase();
        return lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg") || lowerPath.endsWith(".png")
                || lowerPath.endsWith(".gif") || lowerPath.endsWith(".bmp") || lowerPath.endsWith(".webp");
    }
}
