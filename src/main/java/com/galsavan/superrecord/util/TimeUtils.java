package com.galsavan.superrecord.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.galsavan.superrecord.activity.MainActivity;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

public class TimeUtils {

    // 两次点击间隔不能少于500ms
    private static final int MIN_CLICK_DELAY_TIME = 500;
    // Starts one interval back, so the very first click is never taken as a fast one.
    private static long lastClickTime = -MIN_CLICK_DELAY_TIME;

    //国内手机号：1开头，第二位3-9，共11位
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * True when called again within 500 ms of the last accepted call. A rejected call does not
     * move the window, so steady tapping gets through every 500 ms.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_DELAY_TIME) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static boolean isPhoneNumber(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        return PHONE_PATTERN.matcher(phone).matches();
    }

    /**
     * 回到应用首页。
     * Stores the page in RecordState.launchPage, as RecordVideoService does, then brings
     * MainActivity forward. NEW_TASK lets services and float windows call this too.
     *
     * @param page pager index: 0 record tab, 1 video tab
     */
    public static void onReturnToApp(Context context, int page) {
        RecordState.launchPage = page;
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Milliseconds as HH:mm:ss. For example, 3725000 gives "01:02:05".
     */
    public static String formatTime(long ms) {
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds / 60 % 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Milliseconds as MM:SS, or HH:MM:SS from one hour on. Both forms are valid ffmpeg times
     * (for -t); the fraction of a second is dropped. For example, 65500 gives "01:05".
     */
    public static String formatDuration(long ms) {
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds / 60 % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Parses an ffmpeg progress time such as "00:01:02.50 " into ms (62500). Surrounding spaces
     * are ignored. Text that is not a time, such as "N/A", gives 0.
     */
    public static long parseTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        String[] parts = time.trim().split(":");
        double seconds = 0;
        try {
            for (String part : parts) {
                seconds = seconds * 60 + Double.parseDouble(part);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return Math.round(seconds * 1000);
    }

    /**
     * 获取音视频时长，单位毫秒。
     * 0 when the file cannot be read or has no duration.
     */
    public static long getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (TextUtils.isEmpty(duration)) {
                return 0;
            }
            return Long.parseLong(duration);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            releaseRetriever(retriever);
        }
    }

    /**
     * 是否有音轨。
     * False when the file cannot be read.
     */
    public static boolean hasAudioStream(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            releaseRetriever(retriever);
        }
    }

    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 用系统播放器打开文件。
     * The file goes out as a content URI (see FileUtils.getFileUri) with read permission granted.
     */
    public static void openFile(Context context, File file, boolean isVideo) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileUtils.getFileUri(context, file.getAbsolutePath()), isVideo ? "video/*" : "audio/*");
        context.startActivity(intent);
    }
}
