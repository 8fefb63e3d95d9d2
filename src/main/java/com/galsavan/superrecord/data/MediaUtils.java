/*
 * Helpers that format dates, durations and file sizes, plus a MediaStore update that keeps a video
 * row's path and title in step with a renamed file. Each call builds a fresh SimpleDateFormat or
 * DecimalFormat, so the calls share no state.
 */
package com.galsavan.superrecord.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.MediaStore;

import com.galsavan.superrecord.bean.SavedRecording;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

/* 应用内媒体库 工具类 */
public class MediaUtils {


    /**
     * 将 毫秒时间 格式化
     *
     * @param millis 时间 (毫秒)
     * @return 格式化后的日期字符窜
     */
    public static String formatDateTime(long millis) {
        // Uses the device's default time zone, unlike formatTime.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(millis);
        return format.format(date);
    }


    /* 根据 id 更新媒体库中的路径和标题数据 */
    public static void updateMediaTitle(ContentResolver contentResolver, SavedRecording savedRecording) {
        // Only ids made of digits are treated as MediaStore _ID values, because the id goes
        // unquoted into the where clause. Ids such as the random UUIDs set by VideoRecordUtils
        // contain letters, so the method returns early for them.
        boolean isDigit = Pattern.compile("[0-9]*").matcher(savedRecording.getId()).matches();
        if (!isDigit)
            return;

        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Video.Media.DATA, savedRecording.getFilePath());
        cv.put(MediaStore.Video.Media.TITLE, savedRecording.getTitle());

        String where = MediaStore.Video.Media._ID + "=" + savedRecording.getId();//条件

        contentResolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv, where, null);
    }

    public static String formatTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        // Formatting in UTC makes the formatter show elapsed time in any zone: 3725000 ms gives
        // 01:02:05. Durations of 24 hours or more wrap around.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(time);
    }

    public static String formatFileSize(long size) {
        if (size == 0)
            return "0B";

        // The pattern #.00 keeps two decimals and drops a leading zero. The size steps up to the
        // next unit at each 1024: 1536 bytes gives 1.50KB, and 512 bytes gives 512.00B.
        DecimalFormat format = new DecimalFormat("#.00");
        String resultStr = null;
        if (size < 1024) {
            resultStr = format.format((double) size) + "B";
        } else if (size < 1024 * 1024) {
            resultStr = format.format((double) size / 1024) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            resultStr = format.format((double) size / (1024 * 1024)) + "MB";
        } else {
            resultStr = format.format((double) size / (1024 * 1024 * 1024)) + "GB";
        }
        return resultStr;
    }
}
